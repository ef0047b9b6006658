package com.dranotia.clientui;

/** Any failure of a conduit call. */
public class OutputConduitException extends Exception {
    public OutputConduitException(String message) {
        super(message);
    }

    public OutputConduitException(String message, Throwable cause) {
        super(message, cause);
    }
}
