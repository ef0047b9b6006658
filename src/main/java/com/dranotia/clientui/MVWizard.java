/*
 * Wraps one visual proxy page in a modal dialog titled by the page, with the page in the center
 * and a right-aligned row of Finish and Cancel below it. Every way out (Finish, Cancel or the
 * window's close box) ends in close(), which shuts the page down before disposing the dialog.
 */
package com.dranotia.clientui;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;

/**
 * A modal dialog around one page: Finish applies the page (synchronize) and closes, Cancel closes
 * and changes nothing. Listeners registered with the wizard hear the page's events.
 */
public class MVWizard extends JDialog {
    final VisualProxy _page;

    public MVWizard(JFrame parent, OutputConduit conduit, VisualProxy firstPage) {
        super(parent, firstPage.getTitle(), true);
        _page = firstPage;
        JPanel content = (JPanel) getContentPane();
        content.setLayout(new BorderLayout());
        // The page must also be a Swing component, or this cast throws ClassCastException.
        content.add((JComponent) _page, BorderLayout.CENTER);

        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        JButton finish = new JButton(VisualProxy._labels.getString("Finish"));
        finish.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // synchronize() gets no listener here, and close() runs as soon as it returns.
                _page.synchronize();
                close();
            }
        });
        JButton cancel = new JButton(VisualProxy._labels.getString("Cancel"));
        cancel.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                close();
            }
        });
        buttons.add(finish);
        buttons.add(cancel);
        content.add(buttons, BorderLayout.SOUTH);

        // Without this, the close box would dispose the dialog without shutting the page down; the
        // listener below sends it through close() instead.
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        addWindowListener(new java.awt.event.WindowAdapter() {
            public void windowClosing(java.awt.event.WindowEvent e) {
                close();
            }
        });
        // Sizes the dialog to the page and buttons before centering it on the parent.
        pack();
        setLocationRelativeTo(parent);
    }

    public void registerForEvent(int type, MVEventListener listener) {
        _page.registerForEvent(type, listener);
    }

    void close() {
        _page.shutDown();
        dispose();
    }
}
