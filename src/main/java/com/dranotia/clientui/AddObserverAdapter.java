package com.dranotia.clientui;

/** Listener of an asynchronous addObserver; ignores the outcome unless overridden. */
public class AddObserverAdapter {
    public void addObserverFailed(AddObserverException exception) {
    }
}
