/*
 * Holds a text field and one of three operation keys, and turns the two into newline-ended filter
 * terms for the condition and back again. getFilter writes the terms after the property; setFilter
 * reads them from a piece list. A document listener on the field reports each edit, and setFilter
 * detaches it while it loads text.
 */
package com.dranotia.clientui.filter;

import com.dranotia.clientui.OutputConduit;

import java.awt.BorderLayout;
import java.awt.Font;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * The value of an advanced filter condition typed as text. The condition compares the device's
 * property (the characteristic's key without its device-type part, e.g. "Device.getName" gives
 * "getName") with the text: "property\nvalue\nEQUAL\n", "...EQUAL\nNOT\n" for NOTEQUAL, or
 * "...GT\n". Every change of the text is reported as event 2.
 */
public class AdvancedFilterStandardValue extends AdvancedFilterValue implements DocumentListener {
    /**
     * The first entry is the default operation, set by the constructor.
     */
    static final List OPERATIONS = Arrays.asList(new String[] { "EQUAL", "NOTEQUAL", "GT" });

    String _property;
    JTextField _value = new JTextField(10);

    public List getOperations() {
        return OPERATIONS;
    }

    public void setOperation(String operation) {
        // the combo box passes null while it is being emptied
        if (operation != null)
            _operation = operation;
    }

    public String getFilter() {
        String value = _value.getText().trim();
        // Blank or all-space text means the condition is incomplete, so it adds no terms.
        if (value.length() == 0)
            return "";
        StringBuffer filter = new StringBuffer(_property).append("\n").append(value).append("\n");
        // NOTEQUAL is written as EQUAL followed by NOT: property "getName", text " abc " gives
        // "getName\nabc\nEQUAL\nNOT\n".
        if (_operation.equals("NOTEQUAL"))
            filter.append("EQUAL\nNOT\n");
        else
            filter.append(_operation).append("\n");
        return filter.toString();
    }

    public int setFilter(LinkedList pieces, int index) {
        // The listener is detached so that loading the text does not report it as a user change
        // (event 2).
        _value.getDocument().removeDocumentListener(this);
        _value.setText((String) pieces.get(index++));
        _value.getDocument().addDocumentListener(this);
        _operation = (String) pieces.get(index++);
        // A NOT right after EQUAL folds back into NOTEQUAL. The size check stops the lookahead at
        // the end of the list. From pieces "x","EQUAL","NOT" at 0, it returns 3.
        if (_operation.equals("EQUAL") && index < pieces.size() && pieces.get(index).equals("NOT")) {
            _operation = "NOTEQUAL";
            index++;
        }
        return index;
    }

    public void setAccessibleIndex(int index) {
        super.setAccessibleIndex(index);
        _value.getAccessibleContext().setAccessibleName("ValueText " + index);
    }

    public void setFont(Font font) {
        super.setFont(font);
        // This also covers a call made before the field initializers run, such as one from a
        // superclass constructor, when _value is still null.
        if (_value != null)
            _value.setFont(font);
    }

    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        _value.setEnabled(enabled);
    }

    public void insertUpdate(DocumentEvent e) {
        eventOccurred(this, new String(), 2);
    }

    public void removeUpdate(DocumentEvent e) {
        eventOccurred(this, new String(), 2);
    }

    public void changedUpdate(DocumentEvent e) {
        eventOccurred(this, new String(), 2);
    }

    public AdvancedFilterStandardValue(OutputConduit conduit, String characteristic) {
        super(conduit);
        // With no dot, indexOf gives -1, so the whole characteristic is kept.
        _property = characteristic.substring(characteristic.indexOf('.') + 1);
        _operation = (String) OPERATIONS.get(0);
        setLayout(new BorderLayout());
        _value.getDocument().addDocumentListener(this);
        add(_value, BorderLayout.CENTER);
    }
}
