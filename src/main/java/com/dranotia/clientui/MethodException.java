/*
 * The failure that callMethod throws or hands to methodFailed, with a message and optional cause.
 */
package com.dranotia.clientui;

public class MethodException extends OutputConduitException {
    public MethodException(String message) {
        super(message);
    }

    public MethodException(String message, Throwable cause) {
        super(message, cause);
    }
}
