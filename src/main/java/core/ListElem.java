/*
 * Holds children in insertion order and treats decimal names as positions, so the name-based
 * Element methods work on indexes: "2" is child 2, and a non-numeric name counts as missing. add
 * wraps plain Java values and returns this for chaining, the way server-call arguments are built.
 * addChild appends and ignores the name. Equality and hash follow the children list.
 */
package core;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Vector;

/** An ordered list of Elements; the argument list of every server call. */
public class ListElem extends Element {
    private final List<Element> _children = new ArrayList<Element>();

    /**
     * Adds a value: an Element as it is, a String, Integer, Boolean or Number wrapped in its
     * Elem, anything else in an ObjectElem.
     */
    public ListElem add(Object value) {
        _children.add(wrap(value));
        return this;
    }

    static Element wrap(Object value) {
        // Null becomes the shared NullElem, so add never stores a Java null.
        if (value == null)
            return NullElem.getInstance();
        // Elements are tested first, so an existing ListElem is nested as it is and not wrapped in
        // an ObjectElem.
        if (value instanceof Element)
            return (Element) value;
        if (value instanceof String)
            return new StringElem((String) value);
        if (value instanceof Boolean)
            return new BooleanElem(((Boolean) value).booleanValue());
        // Tested before Number, so Integer gets an IntegerElem while Long, Double and other
        // Numbers get a plain NumberElem.
        if (value instanceof Integer)
            return new IntegerElem(((Integer) value).intValue());
        if (value instanceof Number)
            return new NumberElem((Number) value);
        return new ObjectElem(value);
    }

    public void setChild(int index, Element child) {
        // An out-of-range index throws the list's IndexOutOfBoundsException, not
        // NoSuchElementException.
        _children.set(index, child);
    }

    public Element getChild(int index) {
        if (index < 0 || index >= _children.size())
            throw new NoSuchElementException(Integer.toString(index));
        return _children.get(index);
    }

    public Element getChild(String name) {
        try {
            // "1" gives child 1, "x" fails to parse, and "-1" parses but is rejected by
            // getChild(int); both failures throw NoSuchElementException.
            return getChild(Integer.parseInt(name));
        } catch (NumberFormatException e) {
            throw new NoSuchElementException(name);
        }
    }

    public boolean hasChild(String name) {
        try {
            int i = Integer.parseInt(name);
            return i >= 0 && i < _children.size();
        } catch (NumberFormatException e) {
            return false;
        }
    }

    public Enumeration getChildNames() {
        Vector names = new Vector();
        for (int i = 0; i < _children.size(); i++)
            names.add(Integer.toString(i));
        return names.elements();
    }

    public int getNumChildren() {
        return _children.size();
    }

    public ElementIterator iterator() {
        return new ElementIterator(_children);
    }

    public void addChild(String name, Element child) {
        _children.add(child);
    }

    public void setChild(String name, Element child) {
        // A non-numeric name throws NumberFormatException from parseInt.
        setChild(Integer.parseInt(name), child);
    }

    public Element remove(int index) {
        return _children.remove(index);
    }

    public String stringValue() {
        // The text is the list's toString, for example "[a, b]", since each child's toString is
        // its string value.
        return _children.toString();
    }

    public boolean equals(Object o) {
        return o instanceof ListElem && _children.equals(((ListElem) o)._children);
    }

    public int hashCode() {
        return _children.hashCode();
    }
}
