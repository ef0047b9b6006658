package com.dranotia.markvision;

import com.dranotia.clientui.OutputConduitException;
import com.dranotia.clientui.conduit.Conduit;
import com.dranotia.util.LabelResource;
import com.dranotia.util.LabelResourceManager;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.text.MessageFormat;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

/**
 * Connects to one server and, when the server has accounts, asks for a user name and password
 * until the server accepts them or the user cancels. The constructor returns when the login is
 * over; loginSuccessful() tells how it ended and getConduit() gives the logged-in connection.
 * A server that can't be reached is reported in a message, and the login fails.
 */
public class SingleServerLoginDialog extends JDialog {
    private static final LabelResource _labels = LabelResourceManager.getLabelResource("Label");

    private Conduit _conduit;
    private boolean _success = false;
    private final JTextField _user = new JTextField(16);
    private final JPasswordField _password = new JPasswordField(16);

    public SingleServerLoginDialog(String host, boolean log, boolean trace) {
        super((java.awt.Frame) null, _labels.getString("Login") + " - " + host, true);
        boolean needsLogin;
        try {
            _conduit = new Conduit(host, log, trace);
            needsLogin = _conduit.needsLogin();
        } catch (IOException | OutputConduitException e) {
            if (_conduit != null)
                _conduit.close();
            _conduit = null;
            JOptionPane.showMessageDialog(null, MessageFormat.format(_labels.getString("CannotConnectToX"), new Object[] {host, e.getMessage()}),
                                          _labels.getString("Login"), JOptionPane.ERROR_MESSAGE);
            dispose();
            return;
        }
        if (!needsLogin) {
            _success = true;
            dispose();
            return;
        }

        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        _user.setName("UserName");
        _password.setName("Password");
        JPanel fields = new JPanel(new GridLayout(2, 2, 6, 6));
        fields.setBorder(BorderFactory.createEmptyBorder(12, 12, 6, 12));
        fields.add(new JLabel(_labels.getString("UserName")));
        fields.add(_user);
        fields.add(new JLabel(_labels.getString("Password")));
        fields.add(_password);
        ActionListener login = new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                onOk();
            }
        };
        _password.addActionListener(login);
        showWithButtons(this, fields, login);

        // The dialog has closed: by a login, or by Cancel or the window's close box.
        if (!_success) {
            _conduit.close();
            _conduit = null;
        }
    }

    /** Shows the modal dialog: the panel above Ok (runs the action, the default button) and Cancel (closes). */
    static void showWithButtons(final JDialog dialog, JPanel center, ActionListener action) {
        JButton ok = new JButton(_labels.getString("Ok"));
        ok.setName("Ok");
        ok.addActionListener(action);
        JButton cancel = new JButton(_labels.getString("Cancel"));
        cancel.setName("Cancel");
        cancel.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                dialog.dispose();
            }
        });
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(ok);
        buttons.add(cancel);
        dialog.getContentPane().add(center, BorderLayout.CENTER);
        dialog.getContentPane().add(buttons, BorderLayout.SOUTH);
        dialog.getRootPane().setDefaultButton(ok);
        dialog.pack();
        dialog.setLocationRelativeTo(null);
        dialog.setVisible(true);
    }

    /** Logs in with the name and password typed; a refusal is reported and the user asked again. */
    private void onOk() {
        char[] password = _password.getPassword();
        boolean accepted = _conduit.login(_user.getText(), new String(password));
        java.util.Arrays.fill(password, ' ');
        if (accepted) {
            _success = true;
            dispose();
        } else {
            JOptionPane.showMessageDialog(this, _labels.getString("LoginRefused"), _labels.getString("Login"), JOptionPane.ERROR_MESSAGE);
            _password.setText("");
            _password.requestFocusInWindow();
        }
    }

    public boolean loginSuccessful() {
        return _success;
    }

    /** The logged-in connection, or null when the login failed. */
    public Conduit getConduit() {
        return _conduit;
    }
}
