/*
 * Picks a server and logs in to it, all inside the constructor. The first modal dialog offers the
 * remembered servers in an editable combo box; once it closes with a name, SingleServerLoginDialog
 * runs its own modal login, and its result and connection are copied here. Only a successful login
 * moves the server to the front of the stored list.
 */
package com.dranotia.markvision;

import com.dranotia.clientui.GetDataException;
import com.dranotia.clientui.OutputConduitException;
import com.dranotia.clientui.conduit.Conduit;
import com.dranotia.clientui.conduit.LocalConduit;
import com.dranotia.util.LabelResource;
import com.dranotia.util.LabelResourceManager;

import core.ElementIterator;
import core.ListElem;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Lets the user type a server or pick one used before, then logs in to it as
 * SingleServerLoginDialog does. The servers logged in to are kept, most recent first, in the local
 * setting LocalSettings.Servers.
 */
public class MultiServerLoginDialog extends JDialog {
    static final String SERVERS = "LocalSettings.Servers";

    private static final LabelResource _labels = LabelResourceManager.getLabelResource("Label");

    private final List<String> _servers = new ArrayList<String>();
    private final JComboBox _server;
    private String _chosen;
    private Conduit _conduit;
    private boolean _success = false;

    public MultiServerLoginDialog(boolean log, boolean trace) {
        super((java.awt.Frame) null, _labels.getString("Login"), true);
        try {
            // A missing setting throws GetDataException and leaves the list empty.
            for (ElementIterator it = LocalConduit.getInstance().getData(SERVERS).iterator(); it.hasNext();)
                _servers.add(it.next().stringValue());
        } catch (GetDataException e) {
            // No server used yet.
        }

        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        _server = new JComboBox(_servers.toArray());
        _server.setName("Server");
        _server.setEditable(true);
        JPanel choice = new JPanel(new BorderLayout(6, 6));
        choice.setBorder(BorderFactory.createEmptyBorder(12, 12, 6, 12));
        choice.add(new JLabel(_labels.getString("SelectOrTypeAServer")), BorderLayout.NORTH);
        choice.add(new JLabel(_labels.getString("Server")), BorderLayout.WEST);
        choice.add(_server, BorderLayout.CENTER);
        SingleServerLoginDialog.showWithButtons(this, choice, new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // The editor's item is read so a name typed but not yet committed to the combo box
                // counts.
                Object item = _server.getEditor().getItem();
                String host = item == null ? "" : item.toString().trim();
                // Ok with an empty or blank name does nothing and the dialog stays open; Cancel or
                // the close box leaves _chosen null.
                if (!host.isEmpty()) {
                    _chosen = host;
                    dispose();
                }
            }
        });

        // showWithButtons blocks until the modal dialog is disposed, so _chosen is set or null by
        // now; null ends with the login failed and no connection.
        if (_chosen == null)
            return;
        SingleServerLoginDialog login = new SingleServerLoginDialog(_chosen, log, trace);
        _success = login.loginSuccessful();
        _conduit = login.getConduit();
        if (_success)
            remember(_chosen);
    }

    /** Puts the server first in the list of servers used. */
    private void remember(String host) {
        // Removing first keeps each server once: with a, b, c, remembering b gives b, a, c; a new
        // server d gives d, a, b, c.
        _servers.remove(host);
        _servers.add(0, host);
        ListElem list = new ListElem();
        for (String s : _servers)
            list.add(s);
        try {
            LocalConduit.getInstance().setData(SERVERS, list);
        } catch (OutputConduitException e) {
            // The login still counts as successful when the list can't be stored.
            System.err.println("Cannot keep the list of servers: " + e.getMessage());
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
