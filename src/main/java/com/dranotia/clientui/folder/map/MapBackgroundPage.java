/*
 * Displays and changes one folder's map background. The constructor takes the folder id from the
 * "Target" parameter and leaves the Change button disabled. initialize reads the current value on
 * the calling thread, then on the event thread shows it and enables the button only if the panel
 * is enabled. onChange runs the selection dialog, writes the chosen value with setData and updates
 * the label at once.
 */
package com.dranotia.clientui.folder.map;

import com.dranotia.clientui.GetDataException;
import com.dranotia.clientui.MVPanel;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.SynchronizationMonitor;

import core.StringElem;

import java.awt.FlowLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Hashtable;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

/**
 * The map background of the target folder (a folder-target page): it shows the folder's
 * background (data path &lt;folder&gt;.background, "Maps/&lt;file&gt;" or "" for none) and opens the
 * BackgroundSelectionDialog, whose choice becomes the folder's background on the server.
 *
 *  Outbounds:	<code>5, 7, 11, 12</code>: the dialog's messages; <code>5</code> when the background
 *		can't be read or kept.
 */
public class MapBackgroundPage extends MVPanel {
    String _folder;
    String _background = "";
    JLabel _backgroundLabel = new JLabel();
    JButton _changeButton;

    public void initialize() {
        try {
            // On a GetDataException the label stays empty and the button stays disabled, and the
            // error is reported as event 5.
            final String background = _conduit.getData(_folder + ".background").stringValue();
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    showBackground(background);
                    _changeButton.setEnabled(isEnabled());
                }
            });
        } catch (GetDataException e) {
            eventOccurred(this, _labels.getString("ErrorReadingBackground") + ": " + e.getMessage(), 5);
        }
    }

    void showBackground(String background) {
        _background = background;
        _backgroundLabel.setText(background.length() > 0
            ? background.substring(BackgroundSelectionDialog.MAP_LOCATION.length() + 1)
            : BackgroundSelectionDialog.BACKGROUND_NONE);
    }

    /** Lets the user choose the background and keeps the choice on the server. */
    void onChange() {
        Window window = SwingUtilities.getWindowAncestor(this);
        BackgroundSelectionDialog dialog = new BackgroundSelectionDialog(window instanceof JFrame ? (JFrame) window : null,
            _conduit, _folder, _background);
        // The panel registers for the dialog's events 5, 7, 11 and 12, the same message events
        // listed as this page's outbounds.
        dialog.registerForEvent(5, this);
        dialog.registerForEvent(7, this);
        dialog.registerForEvent(11, this);
        dialog.registerForEvent(12, this);
        dialog.setVisible(true);
        // okPressed is read as soon as setVisible returns; when it is false nothing is written and
        // the label keeps the old value.
        if (dialog.okPressed()) {
            String background = dialog.getBackgroundGraphic();
            Hashtable data = new Hashtable(1);
            data.put(_folder + ".background", new StringElem(background));
            SynchronizationMonitor monitor = new SynchronizationMonitor(this, null, null, null, _labels.getString("ErrorSettingBackground"));
            // One call is counted before setData, and finalCall marks that no more follow, so the
            // monitor can report ErrorSettingBackground if the write fails.
            monitor.incrementCalls();
            _conduit.setData(data, monitor);
            monitor.finalCall();
            // The label changes immediately, without waiting for the server to confirm the write.
            showBackground(background);
        }
    }

    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        _changeButton.setEnabled(enabled);
    }

    public MapBackgroundPage(OutputConduit conduit, Hashtable params) {
        super(conduit);
        _folder = (String) params.get("Target");
        setLayout(new FlowLayout(FlowLayout.LEFT));
        setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        add(new JLabel(_labels.getString("Background")));
        _backgroundLabel.getAccessibleContext().setAccessibleName("Background");
        add(_backgroundLabel);
        _changeButton = new JButton(_labels.getString("ChangeBackground..."));
        _changeButton.setEnabled(false);
        _changeButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                onChange();
            }
        });
        add(_changeButton);
    }
}
