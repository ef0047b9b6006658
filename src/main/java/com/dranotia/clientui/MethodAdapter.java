package com.dranotia.clientui;

import core.Element;
import core.ListElem;

/** A method listener that ignores the outcome. */
public class MethodAdapter implements MethodListener {
    public void methodSucceeded(String objName, String method, ListElem parms, Element result) {
    }

    public void methodFailed(MethodException exception) {
    }
}
