package core;

/** Thrown when an Element has no child of the name or index asked for. */
public class NoSuchElementException extends ObjectStoreException {
    public NoSuchElementException(String name) {
        super("no such element: " + name);
    }
}
