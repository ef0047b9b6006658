package com.dranotia.util;

import java.awt.Component;
import java.awt.Dimension;

import javax.swing.JScrollPane;

/**
 * A scroll pane for a page inside a window. With fitView, it asks for the whole preferred size of
 * its view, so a packed window shows the page without scroll bars while it fits on the screen.
 */
public class InnerScrollPane extends JScrollPane {
    boolean _fitView;

    public InnerScrollPane(Component view, boolean fitView) {
        super(view, VERTICAL_SCROLLBAR_AS_NEEDED, HORIZONTAL_SCROLLBAR_AS_NEEDED);
        _fitView = fitView;
        getVerticalScrollBar().setUnitIncrement(16);
    }

    public Dimension getPreferredSize() {
        if (!_fitView || getViewport().getView() == null)
            return super.getPreferredSize();
        Dimension view = getViewport().getView().getPreferredSize();
        java.awt.Insets insets = getInsets();
        return new Dimension(view.width + insets.left + insets.right, view.height + insets.top + insets.bottom);
    }
}
