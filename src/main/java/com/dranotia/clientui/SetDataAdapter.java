package com.dranotia.clientui;

import core.Element;

/** A setData listener that ignores the outcome. */
public class SetDataAdapter implements SetDataListener {
    public void setDataSucceeded(String path, Element value) {
    }

    public void setDataFailed(String path, OutputConduitException exception) {
    }
}
