/*
 * A compact help button: the Label text of its key serves as its tooltip and, on a click, appears
 * in a read-only wrapped message dialog placed by the owner component.
 */
package com.dranotia.util;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JTextArea;

/**
 * A small "?" button beside a field; a click shows the help text (the label of the help key)
 * next to the field it belongs to.
 */
public class ChicletHelpButton extends JButton implements ActionListener {
    Component _owner;
    String _helpKey;

    public ChicletHelpButton(Component owner, String helpKey) {
        super("?");
        _owner = owner;
        _helpKey = helpKey;
        setMargin(new Insets(0, 4, 0, 4));
        setFocusable(false);
        // When the bundle has no text for the key, getString gives the key itself, so the tooltip
        // then shows the key.
        setToolTipText(getHelpText());
        getAccessibleContext().setAccessibleName(helpKey);
        addActionListener(this);
    }

    /**
     * Capped at the preferred size so box layouts don't stretch the button.
     */
    public Dimension getMaximumSize() {
        return getPreferredSize();
    }

    String getHelpText() {
        return LabelResourceManager.getLabelResource("Label").getString(_helpKey);
    }

    public void actionPerformed(ActionEvent e) {
        JTextArea text = new JTextArea(getHelpText(), 4, 30);
        text.setLineWrap(true);
        text.setWrapStyleWord(true);
        text.setEditable(false);
        text.setOpaque(false);
        // Without an owner the dialog is placed by the button.
        JOptionPane.showMessageDialog(_owner != null ? _owner : this, text,
            LabelResourceManager.getLabelResource("Label").getString("Help"), JOptionPane.INFORMATION_MESSAGE);
    }
}
