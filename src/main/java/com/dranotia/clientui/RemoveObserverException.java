/*
 * The failure that removeObserver throws or hands to removeObserverFailed, with a message and
 * optional cause.
 */
package com.dranotia.clientui;

public class RemoveObserverException extends OutputConduitException {
    public RemoveObserverException(String message) {
        super(message);
    }

    public RemoveObserverException(String message, Throwable cause) {
        super(message, cause);
    }
}
