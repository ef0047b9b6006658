package com.dranotia.clientui;

import core.Element;

/** Listener of an asynchronous setData: told once for each path set. */
public interface SetDataListener {
    void setDataSucceeded(String path, Element value);

    void setDataFailed(String path, OutputConduitException exception);
}
