package com.dranotia.clientui;

import javax.swing.JOptionPane;

/**
 * Asks whether the unapplied changes of a page are to be applied before its window closes; Yes
 * applies them (synchronize), No drops them.
 */
public class ApplyDialog {
    public ApplyDialog(OutputConduit conduit, VisualProxy proxy) {
        String title = proxy.getTitle();
        int answer = JOptionPane.showConfirmDialog(proxy instanceof java.awt.Component ? (java.awt.Component) proxy : null,
            VisualProxy._labels.getString("ApplyChanges"),
            title == null || title.length() == 0 ? VisualProxy._labels.getString("Apply") : title,
            JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
        if (answer == JOptionPane.YES_OPTION)
            proxy.synchronize();
    }
}
