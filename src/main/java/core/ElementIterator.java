/*
 * Walks a copy of the children list taken at construction, so later changes to the Element don't
 * affect it.
 */
package core;

import java.util.Iterator;
import java.util.List;

/** Iterates the children of an Element in order. */
public class ElementIterator {
    private final Iterator<Element> _it;

    public ElementIterator(List<Element> children) {
        _it = new java.util.ArrayList<Element>(children).iterator();
    }

    public boolean hasNext() {
        return _it.hasNext();
    }

    public Element next() {
        return _it.next();
    }
}
