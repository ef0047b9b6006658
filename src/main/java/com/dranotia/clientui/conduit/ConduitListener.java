package com.dranotia.clientui.conduit;

/** Told when the connection to the server drops. */
public interface ConduitListener {
    void conduitDisconnected(Conduit conduit);
}
