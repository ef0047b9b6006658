package com.dranotia.clientui;

/** Listener of an asynchronous removeObserver; ignores the outcome unless overridden. */
public class RemoveObserverAdapter {
    public void removeObserverFailed(RemoveObserverException exception) {
    }
}
