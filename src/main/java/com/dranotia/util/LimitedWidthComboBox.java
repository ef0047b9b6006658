package com.dranotia.util;

import java.awt.Dimension;

import javax.swing.ComboBoxModel;
import javax.swing.JComboBox;

/**
 * A combo box whose preferred width is capped, so long items don't widen the table or panel it
 * sits in.
 */
public class LimitedWidthComboBox extends JComboBox {
    static final int MAXIMUM_WIDTH = 200;

    public Dimension getPreferredSize() {
        Dimension d = super.getPreferredSize();
        if (d.width > MAXIMUM_WIDTH)
            d.width = MAXIMUM_WIDTH;
        return d;
    }

    public LimitedWidthComboBox() {
        super();
    }

    public LimitedWidthComboBox(ComboBoxModel model) {
        super(model);
    }
}
