/*
 * Builds a label, a single-selection list and OK and Cancel buttons, then packs the dialog,
 * centres it on the parent and shows it modally, so the constructor returns only after the dialog
 * is disposed. OK, Enter and a double click all end in onOk, the only place _okPressed becomes
 * true; Cancel and the window's close box just dispose.
 */
package com.dranotia.util;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * A modal dialog that lets the user pick one item of a list. It is shown by the constructor;
 * okPressed() and getSelectedItem() tell the choice once it has closed.
 */
public class ListSelectionDialog extends JDialog {
    JList _list;
    JButton _okButton;
    boolean _okPressed = false;

    public boolean okPressed() {
        return _okPressed;
    }

    /**
     * The list keeps its selection after dispose, so this works once the constructor has returned;
     * it gives null when nothing is selected.
     */
    public Object getSelectedItem() {
        return _list.getSelectedValue();
    }

    void onOk() {
        _okPressed = true;
        dispose();
    }

    public ListSelectionDialog(Component parent, String label, String title, Object[] items, String ok, String cancel) {
        // The dialog is owned by the window holding the parent; with no parent it has no owner.
        super(parent == null ? null : SwingUtilities.getWindowAncestor(parent), title, ModalityType.APPLICATION_MODAL);

        JPanel content = (JPanel) getContentPane();
        content.setLayout(new BorderLayout(5, 5));
        content.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        content.add(new JLabel(label), BorderLayout.NORTH);

        _list = new JList(items);
        _list.getAccessibleContext().setAccessibleName("SelectionList");
        _list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        _list.setVisibleRowCount(8);
        _list.addListSelectionListener(new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent e) {
                // OK is enabled only while an item is selected, so neither OK nor Enter can finish
                // the dialog without a choice.
                _okButton.setEnabled(_list.getSelectedIndex() != -1);
            }
        });
        _list.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
                // a double click on an item chooses it
                if (e.getClickCount() > 1 && _list.getSelectedIndex() != -1)
                    onOk();
            }
        });
        content.add(new JScrollPane(_list), BorderLayout.CENTER);

        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        _okButton = new JButton(ok);
        _okButton.setEnabled(false);
        _okButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                onOk();
            }
        });
        buttons.add(_okButton);
        JButton cancelButton = new JButton(cancel);
        cancelButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                dispose();
            }
        });
        buttons.add(cancelButton);
        content.add(buttons, BorderLayout.SOUTH);
        // Enter presses OK, which does nothing while OK is disabled.
        getRootPane().setDefaultButton(_okButton);

        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        pack();
        setLocationRelativeTo(parent);
        // Because the dialog is modal, this call blocks until it is disposed, so every setup step
        // has to come before it.
        setVisible(true);
    }
}
