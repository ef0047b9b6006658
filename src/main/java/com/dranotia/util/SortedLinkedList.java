package com.dranotia.util;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.ListIterator;

/**
 * A linked list that keeps its items in ascending order: add puts each item in its place.
 * Items whose texts are both numbers compare as numbers, others by their text (ignoring case).
 */
public class SortedLinkedList extends LinkedList {
    public SortedLinkedList() {
    }

    public boolean add(Object item) {
        ListIterator i = listIterator();
        while (i.hasNext()) {
            if (compareItems(i.next(), item) > 0) {
                i.previous();
                break;
            }
        }
        i.add(item);
        return true;
    }

    public boolean addAll(Collection items) {
        for (Iterator i = items.iterator(); i.hasNext();)
            add(i.next());
        return !items.isEmpty();
    }

    /** Numbers by value, other items by their text. */
    public static int compareItems(Object a, Object b) {
        String sa = String.valueOf(a);
        String sb = String.valueOf(b);
        try {
            return Double.compare(Double.parseDouble(sa.trim()), Double.parseDouble(sb.trim()));
        } catch (NumberFormatException e) {
            int c = sa.compareToIgnoreCase(sb);
            return c != 0 ? c : sa.compareTo(sb);
        }
    }
}
