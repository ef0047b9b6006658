package core;

/** An error of the data store: a value of the wrong kind, or a child that isn't there. */
public class ObjectStoreException extends RuntimeException {
    public ObjectStoreException(String message) {
        super(message);
    }
}
