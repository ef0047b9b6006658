package core;

import java.io.Serializable;
import java.util.Enumeration;

/**
 * A value exchanged with the server: a string, number, boolean, object, list or map. The
 * accessors a kind of value doesn't support throw an ObjectStoreException, and a missing child
 * throws a NoSuchElementException.
 */
public abstract class Element implements Serializable {
    private static final long serialVersionUID = 1L;

    public String stringValue() {
        throw new ObjectStoreException(getClass().getSimpleName() + " has no string value");
    }

    public int intValue() {
        return numberValue().intValue();
    }

    public boolean booleanValue() {
        return Boolean.valueOf(stringValue().trim()).booleanValue();
    }

    public Number numberValue() {
        try {
            return Double.valueOf(stringValue().trim());
        } catch (NumberFormatException e) {
            throw new ObjectStoreException("not a number: " + stringValue());
        }
    }

    public Object objectValue() {
        return stringValue();
    }

    public Element getChild(String name) {
        throw new NoSuchElementException(name);
    }

    public Element getChild(int index) {
        throw new NoSuchElementException(Integer.toString(index));
    }

    public boolean hasChild(String name) {
        return false;
    }

    public Enumeration getChildNames() {
        return new java.util.Vector().elements();
    }

    public int getNumChildren() {
        return 0;
    }

    public ElementIterator iterator() {
        return new ElementIterator(new java.util.ArrayList<Element>());
    }

    public void addChild(String name, Element child) {
        throw new ObjectStoreException(getClass().getSimpleName() + " has no children");
    }

    /** The same as addChild(name, child), with the arguments the other way round. */
    public void addChild(Element child, String name) {
        addChild(name, child);
    }

    public void setChild(String name, Element child) {
        addChild(name, child);
    }

    public String toString() {
        return stringValue();
    }
}
