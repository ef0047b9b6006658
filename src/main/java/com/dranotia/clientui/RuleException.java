package com.dranotia.clientui;

public class RuleException extends OutputConduitException {
    public RuleException(String message) {
        super(message);
    }

    public RuleException(String message, Throwable cause) {
        super(message, cause);
    }

    /** The rule, with its parameters, that failed for the given cause. */
    public RuleException(String rule, core.ListElem parms, Exception cause) {
        super(rule + (parms == null ? "" : " " + parms.stringValue())
              + (cause == null ? "" : ": " + cause.getMessage()), cause);
    }
}
