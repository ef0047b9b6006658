/*
 * Thrown when an observer can't be registered; the asynchronous addObserver hands it to the
 * adapter.
 */
package com.dranotia.clientui;

public class AddObserverException extends OutputConduitException {
    public AddObserverException(String message) {
        super(message);
    }

    public AddObserverException(String message, Throwable cause) {
        super(message, cause);
    }
}
