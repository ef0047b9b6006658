package com.dranotia.clientui;

import core.Element;
import core.ListElem;

/** Listener of an asynchronous method call. */
public interface MethodListener {
    void methodSucceeded(String objName, String method, ListElem parms, Element result);

    void methodFailed(MethodException exception);
}
