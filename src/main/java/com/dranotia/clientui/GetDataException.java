/*
 * Thrown when a path can't be read; batched getData then maps its object to null.
 */
package com.dranotia.clientui;

public class GetDataException extends OutputConduitException {
    public GetDataException(String message) {
        super(message);
    }

    public GetDataException(String message, Throwable cause) {
        super(message, cause);
    }
}
