package com.dranotia.util;

import java.awt.Font;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * A text field for a value of several devices. It is indeterminate (the devices' values are not
 * known, shown in italics) from the time it gets a document until the user types into it or
 * clearState() is called.
 */
public class MDTextField extends JTextField implements PropertyChangeListener, DocumentListener {
    private boolean _indeterminate = false;

    public MDTextField(int columns) {
        super(columns);
        getDocument().addDocumentListener(this);
        addPropertyChangeListener("document", this);
        setIndeterminate(true);
    }

    /** Removes the indeterminate state. */
    public void clearState() {
        setIndeterminate(false);
    }

    private void setIndeterminate(boolean indeterminate) {
        _indeterminate = indeterminate;
        Font font = getFont();
        if (font != null)
            super.setFont(font.deriveFont(indeterminate ? Font.ITALIC : Font.PLAIN));
    }

    /** A new document holds none of the devices' values: the field becomes indeterminate. */
    public void propertyChange(PropertyChangeEvent ev) {
        if (ev.getOldValue() != null)
            ((javax.swing.text.Document) ev.getOldValue()).removeDocumentListener(this);
        if (ev.getNewValue() != null)
            ((javax.swing.text.Document) ev.getNewValue()).addDocumentListener(this);
        setIndeterminate(true);
    }

    public void insertUpdate(DocumentEvent ev) {
        clearState();
    }

    public void removeUpdate(DocumentEvent ev) {
        clearState();
    }

    public void changedUpdate(DocumentEvent ev) {
        clearState();
    }
}
