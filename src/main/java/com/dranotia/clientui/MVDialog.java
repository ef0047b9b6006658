package com.dranotia.clientui;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;

/**
 * Modal dialog around one panel, titled with the panel's title. OK stays off until the panel
 * reports a usable choice (event 2); a new selection (0) or an unusable one (3) turns it off
 * again. okPressed tells, once show has returned, whether the dialog was left through OK. The
 * panel is shut down when the dialog closes.
 */
public class MVDialog extends JDialog implements MVEventListener {
    private final MVPanel _panel;
    private final JButton _okButton;
    private boolean _okPressed = false;
    private boolean _closed = false;

    /**
     * @param buttons 0 gives OK and Cancel; any other value gives OK alone.
     */
    public MVDialog(JFrame parent, OutputConduit conduit, MVPanel panel, int buttons) {
        super(parent, panel.getTitle(), true);
        _panel = panel;
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);

        JPanel content = (JPanel) getContentPane();
        content.setLayout(new BorderLayout());
        content.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        content.add(panel, BorderLayout.CENTER);

        JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        _okButton = new JButton(VisualProxy._labels.getString("Ok"));
        _okButton.setEnabled(false);
        _okButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                _okPressed = true;
                dispose();
            }
        });
        buttonPanel.add(_okButton);
        if (buttons == 0) {
            JButton cancel = new JButton(VisualProxy._labels.getString("Cancel"));
            cancel.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    dispose();
                }
            });
            buttonPanel.add(cancel);
        }
        content.add(buttonPanel, BorderLayout.SOUTH);
        getRootPane().setDefaultButton(_okButton);

        panel.registerForEvent(0, this);
        panel.registerForEvent(2, this);
        panel.registerForEvent(3, this);

        pack();
        setLocationRelativeTo(parent);
    }

    public boolean eventOccurred(Object source, Object data, int type) {
        // 0 is a new selection the panel has yet to judge, 2 a usable one, 3 an unusable one.
        _okButton.setEnabled(type == 2);
        return true;
    }

    public boolean okPressed() {
        return _okPressed;
    }

    public void dispose() {
        super.dispose();
        if (!_closed) {
            _closed = true;
            _panel.shutDown();
        }
    }
}
