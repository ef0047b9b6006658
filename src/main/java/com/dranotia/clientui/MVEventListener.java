package com.dranotia.clientui;

/** Receiver of numbered UI events. */
public interface MVEventListener {
    boolean eventOccurred(Object source, Object data, int type);
}
