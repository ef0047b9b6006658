/*
 * Children are stored by name in a LinkedHashMap: adding an existing name replaces its value but
 * keeps its first position. Index access follows that order, and each index lookup or iterator
 * copies the values into a new list, so its cost grows with the size.
 */
package core;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Vector;

/** Values under names, kept in the order they were added. */
public class MapElem extends Element {
    private final Map<String, Element> _children = new LinkedHashMap<String, Element>();

    public MapElem add(String name, Element child) {
        addChild(name, child);
        return this;
    }

    public void addChild(String name, Element child) {
        // A null child is stored as NullElem, so a null from the map can only mean an absent name.
        _children.put(name, child == null ? NullElem.getInstance() : child);
    }

    public Element getChild(String name) {
        Element child = _children.get(name);
        if (child == null)
            throw new NoSuchElementException(name);
        return child;
    }

    public Element getChild(int index) {
        if (index < 0 || index >= _children.size())
            throw new NoSuchElementException(Integer.toString(index));
        return new ArrayList<Element>(_children.values()).get(index);
    }

    public boolean hasChild(String name) {
        return _children.containsKey(name);
    }

    public Enumeration getChildNames() {
        return new Vector(_children.keySet()).elements();
    }

    public int getNumChildren() {
        return _children.size();
    }

    public ElementIterator iterator() {
        return new ElementIterator(new ArrayList<Element>(_children.values()));
    }

    public String stringValue() {
        // The text follows the map's toString, for example "{a=1, b=x}".
        return _children.toString();
    }

    public boolean equals(Object o) {
        return o instanceof MapElem && _children.equals(((MapElem) o)._children);
    }

    public int hashCode() {
        return _children.hashCode();
    }
}
