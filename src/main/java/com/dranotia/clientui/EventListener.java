package com.dranotia.clientui;

/** Told of the events of the server objects it observes. */
public interface EventListener {
    void event(String objName, String eventName, core.Element data);
}
