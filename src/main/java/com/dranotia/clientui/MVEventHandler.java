package com.dranotia.clientui;

import java.util.Hashtable;
import java.util.Vector;

/** The registry of event listeners by event number, and the dispatch of an event to them. */
public class MVEventHandler implements MVEventSource {
    private final Hashtable _listeners = new Hashtable();

    public synchronized void registerForEvent(int type, MVEventListener listener) {
        Vector v = (Vector) _listeners.get(Integer.valueOf(type));
        if (v == null)
            _listeners.put(Integer.valueOf(type), v = new Vector());
        if (!v.contains(listener))
            v.add(listener);
    }

    public synchronized void unregisterForEvent(int type, MVEventListener listener) {
        Vector v = (Vector) _listeners.get(Integer.valueOf(type));
        if (v != null)
            v.remove(listener);
    }

    /** Hands the event to every listener of its number; true when there was one at least. */
    public boolean eventOccurred(Object source, Object data, int type) {
        Object[] targets;
        synchronized (this) {
            Vector v = (Vector) _listeners.get(Integer.valueOf(type));
            if (v == null || v.isEmpty())
                return false;
            targets = v.toArray();
        }
        for (int i = 0; i < targets.length; i++)
            if (targets[i] != source)
                ((MVEventListener) targets[i]).eventOccurred(source, data, type);
        return true;
    }
}
