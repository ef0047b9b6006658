package com.dranotia.clientui;

public class RuleException extends OutputConduitException {
    public RuleException(String message) {
        super(message);
    }

    public RuleException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * The rule that failed for the given cause. The parameters are not put in the message, as
     * they may hold a password.
     */
    public RuleException(String rule, core.ListElem parms, Exception cause) {
        super(rule + (cause == null || cause.getMessage() == null ? "" : ": " + cause.getMessage()), cause);
    }
}
