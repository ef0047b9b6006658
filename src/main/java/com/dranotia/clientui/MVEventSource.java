package com.dranotia.clientui;

/** Sends numbered UI events to the listeners registered for each number. */
public interface MVEventSource extends MVEventListener {
    void registerForEvent(int type, MVEventListener listener);

    void unregisterForEvent(int type, MVEventListener listener);
}
