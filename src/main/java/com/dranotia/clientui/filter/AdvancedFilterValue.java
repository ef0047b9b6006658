package com.dranotia.clientui.filter;

import com.dranotia.clientui.MVPanel;
import com.dranotia.clientui.OutputConduit;

import java.util.LinkedList;
import java.util.List;

/**
 * The value part of one condition of the advanced filter: it offers the operations that apply
 * to its characteristic and turns the chosen operation and the entered value into filter terms.
 * This base class stands in the condition's value cell until a parameter is chosen: it has no
 * operations and no filter. Subclasses are requested by name with the characteristic as their
 * parameter (AdvancedFilterStandardValue, or Core's AdvancedFilterPanel.useProxy.<characteristic>).
 */
public class AdvancedFilterValue extends MVPanel {
    /** The current operation (a label key such as EQUAL), or null. */
    String _operation = null;

    /** The operation keys this value offers, in the order shown. */
    public List getOperations() {
        return new LinkedList();
    }

    public Object getOperation() {
        return _operation;
    }

    public void setOperation(String operation) {
        _operation = operation;
    }

    /** The newline-terminated filter terms of the condition after its property; "" when incomplete. */
    public String getFilter() {
        return "";
    }

    /**
     * Reads the condition's value and operation from the pieces, starting at index (just after the
     * property); returns the index of the first piece not read.
     */
    public int setFilter(LinkedList pieces, int index) {
        return index;
    }

    /** Names the value's components for accessibility after the condition's number. */
    public void setAccessibleIndex(int index) {
        getAccessibleContext().setAccessibleName("Value " + index);
    }

    public AdvancedFilterValue(OutputConduit conduit) {
        super(conduit);
        setOpaque(false);
    }

    /** The empty value shown before a parameter is chosen; it has nothing to load. */
    public AdvancedFilterValue() {
        this(null);
    }
}
