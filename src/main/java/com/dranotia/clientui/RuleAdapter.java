package com.dranotia.clientui;

import core.Element;
import core.ListElem;

/** A rule listener that records the outcome and then calls done(). */
public class RuleAdapter implements RuleListener {
    private Element _result;
    private RuleException _failure;

    public void ruleSucceeded(String ruleName, ListElem parms, Element result) {
        _result = result;
        done();
    }

    public void ruleFailed(RuleException exception) {
        _failure = exception;
        done();
    }

    /** Called once the call has ended; overridden to act on the outcome. */
    public void done() {
    }

    public boolean invocationFailed() {
        return _failure != null;
    }

    public Element getResult() {
        return _result;
    }
}
