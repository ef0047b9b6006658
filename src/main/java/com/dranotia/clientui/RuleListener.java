package com.dranotia.clientui;

import core.Element;
import core.ListElem;

/** Listener of an asynchronous rule call. */
public interface RuleListener {
    void ruleSucceeded(String ruleName, ListElem parms, Element result);

    void ruleFailed(RuleException exception);
}
