/*
 * A settings panel with three spinners, for ping interval, polling rate and alert re-registration
 * interval, kept in step with rules on the conduit. The constructor builds the spinners disabled.
 * Calling initialize reads the three rule values and then fills and enables the spinners on the
 * Swing event thread. Any spinner action reports an event. Calling synchronize sends the spinner
 * values back through three change rules, all tracked by one SynchronizationMonitor.
 */
package com.dranotia.clientui.conduit;

import com.dranotia.clientui.MVPanel;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.RuleException;
import com.dranotia.clientui.SynchronizationListener;
import com.dranotia.clientui.SynchronizationMonitor;
import com.dranotia.clientui.VisualProxy;
import com.dranotia.util.ChicletHelpButton;
import com.dranotia.util.Spinner;

import core.ListElem;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

public class ConduitAux extends MVPanel
    implements ActionListener {

    /**
     * The ping and polling spinners show their rule values divided by 60, while the alert spinner
     * shows its rule value unscaled.
     */
    Spinner _pingInterval;
    Spinner _pollingRate;
    Spinner _alertRegInterval;

    /**
     * Fires for any spinner action, since the constructor and initialize register this panel on
     * all three spinners.
     */
    public void actionPerformed(ActionEvent e)
    {
        eventOccurred(this, new String(), 2);
    }

    public void initialize()
    {
        try {
            // Integer division truncates, so a rule value of 90 shows as 1 and is written back as
            // 60 by synchronize.
            final int pingInterval = _conduit.callRule("StatusPingInterval").intValue() / 60;
            final int pollingRate = _conduit.callRule("PollingRate").intValue() / 60;
            // If any of the three rule calls throws RuleException, nothing is scheduled, so the
            // spinners keep their old values and enabled state.
            final int alertRegInterval = _conduit.callRule("AlertReregistrationInterval").intValue();
            // Values are read here but applied to the components on the event thread, so the
            // locals are final for the anonymous Runnable.
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    // Detach listeners so setting the values does not fire change events
                    _pingInterval.removeActionListener(ConduitAux.this);
                    _pingInterval.setValue(pingInterval);
                    _pingInterval.addActionListener(ConduitAux.this);
                    _pollingRate.removeActionListener(ConduitAux.this);
                    _pollingRate.setValue(pollingRate);
                    _pollingRate.addActionListener(ConduitAux.this);
                    _alertRegInterval.removeActionListener(ConduitAux.this);
                    _alertRegInterval.setValue(alertRegInterval);
                    _alertRegInterval.addActionListener(ConduitAux.this);
                    // Enabling comes only after every value is set, so the user can't edit a
                    // spinner before its rule value arrives.
                    _pingInterval.setEnabled(true);
                    _pollingRate.setEnabled(true);
                    _alertRegInterval.setEnabled(true);
                }

            });
        }

        catch(RuleException e) { }
    }

    public void refresh()
    {
        // Hands initialize to the conduit's post method instead of calling it directly.
        _conduit.post(new Runnable() {
            public void run() {
                initialize();
            }

        });
    }

    public void synchronize(SynchronizationListener listener)
    {
        // A single monitor tracks all three change calls, and each incrementCalls runs before the
        // call it counts.
        SynchronizationMonitor monitor = new SynchronizationMonitor(this, listener);
        monitor.incrementCalls();
        // Multiplying by 60 reverses the division in initialize, so a spinner showing 5 sends 300.
        _conduit.callRule("ChangeStatusPingInterval", (new ListElem()).add(_pingInterval.getValue() * 60), monitor);
        monitor.incrementCalls();
        _conduit.callRule("ChangePollingRate", (new ListElem()).add(_pollingRate.getValue() * 60), monitor);
        monitor.incrementCalls();
        _conduit.callRule("ChangeAlertReregistrationInterval", (new ListElem()).add(_alertRegInterval.getValue()), monitor);
        // Runs only after all three calls are issued.
        monitor.finalCall();
        eventOccurred(this, new String(), 3);
    }

    public ConduitAux(OutputConduit conduit)
    {
        super(conduit);
        // These are the value ranges the user can pick. The alert spinner allows up to 96.
        _pingInterval = new Spinner(1, 60);
        _pollingRate = new Spinner(1, 60);
        _alertRegInterval = new Spinner(1, 96);
        setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        setBackground(Color.white);
        // Builds three rows of label, spinner and help button. Each row's help column gets weightx
        // 1.0 to take the spare width.
        setLayout(new GridBagLayout());
        GridBagConstraints constraints = new GridBagConstraints();
        constraints.anchor = GridBagConstraints.NORTHWEST;
        constraints.insets = new Insets(0, 0, 5, 5);
        constraints.gridx = 0;
        constraints.gridy = 0;
        constraints.weightx = 0.0;
        constraints.weighty = 0.0;
        JLabel pingIntervalLabel = new JLabel(VisualProxy._labels.getString("PingInterval"));
        add(pingIntervalLabel, constraints);
        _pingInterval.getAccessibleContext().setAccessibleName("PingIntervalSpinner");
        _pingInterval.addActionListener(this);
        // Stays disabled until initialize has loaded the rule value.
        _pingInterval.setEnabled(false);
        constraints.gridx++;
        add(_pingInterval, constraints);
        JComponent pingIntervalHelp = new ChicletHelpButton(_pingInterval, "Help.AdminSettingsPingInterval");
        pingIntervalHelp.setBackground(Color.white);
        constraints.gridx++;
        constraints.weightx = 1.0;
        add(pingIntervalHelp, constraints);
        constraints.gridy++;
        constraints.gridx = 0;
        constraints.weightx = 0.0;
        JLabel pollingRateLabel = new JLabel(VisualProxy._labels.getString("PollingRate"));
        add(pollingRateLabel, constraints);
        _pollingRate.getAccessibleContext().setAccessibleName("PollingRateSpinner");
        _pollingRate.addActionListener(this);
        _pollingRate.setEnabled(false);
        constraints.gridx++;
        add(_pollingRate, constraints);
        JComponent pollingRateHelp = new ChicletHelpButton(_pollingRate, "Help.AdminSettingsPollingRate");
        pollingRateHelp.setBackground(Color.white);
        constraints.gridx++;
        constraints.weightx = 1.0;
        add(pollingRateHelp, constraints);
        constraints.gridy++;
        // Only the last row has weighty 1.0, so extra height goes below it and the rows stay
        // packed at the top.
        constraints.weighty = 1.0;
        constraints.gridx = 0;
        constraints.weightx = 0.0;
        JLabel alertIntervalLabel = new JLabel(VisualProxy._labels.getString("AlertReregistrationInterval"));
        add(alertIntervalLabel, constraints);
        _alertRegInterval.getAccessibleContext().setAccessibleName("AlertIntervalSpinner");
        _alertRegInterval.addActionListener(this);
        _alertRegInterval.setEnabled(false);
        constraints.gridx++;
        add(_alertRegInterval, constraints);
        JComponent alertIntervalHelp = new ChicletHelpButton(_alertRegInterval, "Help.AdminSettingsAlertInterval");
        alertIntervalHelp.setBackground(Color.white);
        constraints.gridx++;
        constraints.weightx = 1.0;
        add(alertIntervalHelp, constraints);
    }
}
