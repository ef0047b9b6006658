/*
 * Abstract Swing panel that stacks a connection-settings grid (database type, URL, user id and
 * password, each with a help button) above a printer-selection proxy obtained from the conduit,
 * and keeps the proxy's chosen printers as a string. The constructor requests the selection proxy
 * and subscribes this panel to several of its event codes. Those events arrive in eventOccurred,
 * which stores the parameter as the selection when the superclass accepts an event with code 0.
 * Enabling and shutdown are passed to the superclass and then to the proxy, and synchronization
 * wraps the caller's listener in a monitor with localized messages before raising a follow-up
 * event, so subclasses supply only the service name and capability.
 */
package com.dranotia.clientui.database;

import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.SynchronizationListener;
import com.dranotia.clientui.SynchronizationMonitor;
import com.dranotia.clientui.VisualProxy;
import com.dranotia.util.ChicletHelpButton;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.text.MessageFormat;
import java.util.HashMap;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 *
 *         This class provides the interface consisting of a section containing
 *         information to connect to database and a section for selecting
 *         printers.
 */

abstract class DatabasePanelWithPS extends DatabasePanel {

    /**
     * Selection proxy requested in the constructor; it is cast to JComponent wherever it is added,
     * coloured or enabled, so the proxy the conduit returns must be a Swing component.
     */
    VisualProxy _printerPanel;

    /**
     * Printer selection last reported through event 0; it starts empty, and subclasses read it to
     * decide what to act on.
     */
    String _selectedPrinters = "";

    public void actionPerformed(ActionEvent e) {
        // Any action event is raised again through eventOccurred as code 2, with this panel as
        // source and an empty string as parameter.
        eventOccurred(this, new String(), 2);
    }

    public boolean eventOccurred(Object source, Object param, int event) {
        // An event counts as handled only when the superclass accepts it; for code 0 the parameter
        // must then be a String, or the cast throws ClassCastException.
        if (super.eventOccurred(source, param, event)) {
            if (event == 0)
                _selectedPrinters = (String) param;
            return true;
        }
        return false;
    }

    public void setEnabled(boolean enabled) {
        // The proxy follows the requested state except while the database type equals
        // DISPLAY_NONE, when it stays disabled even if enabled is true.
        super.setEnabled(enabled);
        ((JComponent) _printerPanel).setEnabled(enabled
                && !_databaseType.equals(DatabasePanel.DISPLAY_NONE));
    }

    public void shutDown() {
        super.shutDown();
        _printerPanel.shutDown();
    }

    public void synchronize(SynchronizationListener listener) {
        // Apply database changes
        Object[] args = { VisualProxy._labels.getString(_service) };
        // Each of the three status messages fills argument {0} of a label pattern with the
        // localized service name, and the monitor wraps the caller's listener together with them.
        super.synchronize(new SynchronizationMonitor(this, listener,
                MessageFormat.format(VisualProxy._labels
                        .getString("ApplyingXChanges"), args), MessageFormat
                        .format(VisualProxy._labels
                                .getString("FinishedApplyingXChanges"), args),
                MessageFormat.format(VisualProxy._labels
                        .getString("ErrorApplyingXChanges"), args)));

        // Event 3 is raised as soon as super.synchronize returns, without waiting for the listener
        // to be told the outcome.
        eventOccurred(this, new String(), 3);
    }

    protected void layoutPanel() {
        setLayout(new BorderLayout());

        setBorder(BorderFactory.createCompoundBorder(BorderFactory
                .createEmptyBorder(10, 10, 10, 10),
                BorderFactory.createLineBorder(Color.darkGray)));

        JPanel urlPanel = new JPanel();
        urlPanel.setLayout(new GridBagLayout());
        urlPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 0, 10));
        urlPanel.setBackground(Color.white);
        GridBagConstraints constraints = new GridBagConstraints();
        constraints.anchor = GridBagConstraints.NORTHWEST;
        constraints.gridx = 0;
        constraints.gridy = 0;
        constraints.weightx = 0.;
        constraints.weighty = 0.;
        constraints.insets = new Insets(0, 0, 5, 5);
        urlPanel
                .add(new JLabel(VisualProxy._labels.getString("Database")),
                        constraints);
        constraints.gridx = 1;
        urlPanel.add(_dbType, constraints);
        JComponent databaseHelp = new ChicletHelpButton(_dbType, "Help.Database");
        databaseHelp.setBackground(Color.white);
        constraints.gridx = 2;
        // From here on weightx is 1, so the help-button column and the URL row share any spare
        // width.
        constraints.weightx = 1.;
        urlPanel.add(databaseHelp, constraints);
        constraints.gridy = 1;
        constraints.gridx = 0;
        // weighty becomes 1 from row 1 on and is never reset, so spare height goes to the lower
        // rows and row 0 stays at the top.
        constraints.weighty = 1.;
        urlPanel.add(_urlLabel, constraints);
        constraints.gridx = 1;
        // The URL field spans columns 1 to 3, which puts its help button in column 4, and the
        // wider right inset of 15 keeps it apart from the credential columns 5 to 7.
        constraints.gridwidth = 3;
        urlPanel.add(_url, constraints);
        JComponent urlHelp = new ChicletHelpButton(_url, "Help.URL");
        urlHelp.setBackground(Color.white);
        constraints.gridx = 4;
        constraints.gridwidth = 1;
        constraints.insets = new Insets(0, 0, 5, 15);
        urlPanel.add(urlHelp, constraints);

        // The credential block goes back to row 0 in columns 5 to 7, with the right inset set back
        // to 5.
        constraints.gridy = 0;
        constraints.gridx = 5;
        constraints.insets = new Insets(0, 0, 5, 5);
        urlPanel.add(_userIdLabel, constraints);
        constraints.gridx = 6;
        constraints.weightx = 1.;
        // Only the user-id and password fields stretch sideways; fill is set back to NONE before
        // each help button.
        constraints.fill = GridBagConstraints.HORIZONTAL;
        urlPanel.add(_userId, constraints);
        JComponent userNameHelp = new ChicletHelpButton(_userId, "Help.UserName");
        userNameHelp.setBackground(Color.white);
        constraints.gridx = 7;
        constraints.fill = GridBagConstraints.NONE;
        urlPanel.add(userNameHelp, constraints);
        constraints.gridy = 1;
        constraints.gridx = 5;
        constraints.weightx = 0;
        urlPanel.add(_passwordLabel, constraints);
        constraints.gridx = 6;
        constraints.weightx = 1.;
        constraints.fill = GridBagConstraints.HORIZONTAL;
        urlPanel.add(_password, constraints);
        JComponent passwordHelp = new ChicletHelpButton(_password, "Help.Password");
        passwordHelp.setBackground(Color.white);
        constraints.gridx = 7;
        constraints.fill = GridBagConstraints.NONE;
        urlPanel.add(passwordHelp, constraints);

        // Set up traversal policy
        _dbType.setNextFocusableComponent(_url);
        // Focus moves through the four inputs first and then through the help buttons in the order
        // database, user name, password, URL, which differs from their order on screen.
        _url.setNextFocusableComponent(_userId);
        _userId.setNextFocusableComponent(_password);
        _password.setNextFocusableComponent(databaseHelp);
        databaseHelp.setNextFocusableComponent(userNameHelp);
        userNameHelp.setNextFocusableComponent(passwordHelp);
        passwordHelp.setNextFocusableComponent(urlHelp);

        add(urlPanel, BorderLayout.NORTH);
    }

    protected DatabasePanelWithPS(OutputConduit conduit, String service,
            String capability) {
        super(conduit, service);
        // The proxy receives the capability under "Capability"; for the JobAccounting service it
        // also gets FolderSelection set to false, since new Boolean("no") is false (only "true",
        // in any case, parses to true).
        HashMap param = new HashMap(1);
        param.put("Capability", capability);

        if (service.equals("JobAccounting"))
            param.put("FolderSelection", new Boolean("no"));
        _printerPanel = _conduit.requestVisualProxy(
                "clientui.database.PrinterSelectionPanel", param);
        ((JComponent) _printerPanel).setBackground(Color.white);
        // Nine codes are routed to eventOccurred: 0, 2, 4 through 8, 11 and 12.
        _printerPanel.registerForEvent(0, this);
        _printerPanel.registerForEvent(2, this);
        for (int i = 4; i <= 8; ++i)
            _printerPanel.registerForEvent(i, this);
        _printerPanel.registerForEvent(11, this);
        _printerPanel.registerForEvent(12, this);
        ((JComponent) _printerPanel).setEnabled(false);
        // CENTER lets the selection proxy take the space left below the settings grid, which
        // layoutPanel adds at NORTH.
        add((JComponent) _printerPanel, BorderLayout.CENTER);
    }

}
