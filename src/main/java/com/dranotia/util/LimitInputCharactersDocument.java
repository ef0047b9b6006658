package com.dranotia.util;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

/**
 * A plain document that holds at most a given number of characters: an insert keeps only the
 * characters that still fit.
 */
public class LimitInputCharactersDocument extends PlainDocument {
    private final int _max;

    public LimitInputCharactersDocument(int max) {
        _max = max;
    }

    public void insertString(int offset, String input, AttributeSet attributes) throws BadLocationException {
        if (input == null)
            return;
        int room = _max - getLength();
        if (room <= 0)
            return;
        super.insertString(offset, input.length() > room ? input.substring(0, room) : input, attributes);
    }
}
