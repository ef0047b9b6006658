package com.dranotia.clientui;

/** Told when a visual proxy shuts down. */
public interface VisualProxyListener {
    void visualProxyShutDown(VisualProxy proxy);
}
