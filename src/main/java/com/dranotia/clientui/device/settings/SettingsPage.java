package com.dranotia.clientui.device.settings;

import com.dranotia.clientui.MVPanel;
import com.dranotia.clientui.MethodException;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.SynchronizationListener;
import com.dranotia.clientui.VisualProxy;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.MissingResourceException;
import java.util.StringTokenizer;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

/**
 * The settings of the selected devices (param "Target", ids joined by ";"): the settings page
 * named by param "Settings" in Core.properties, shown by a ComponentSettingsPage, with Apply and
 * Undo. The page's Core keys: "&lt;Settings&gt;.resetOnSynchronization" (after a successful apply
 * the devices are refreshed and the page is built again) and "&lt;Settings&gt;.params.&lt;name&gt;"
 * (parameters handed to the panels, "true"/"false" as Booleans; "ReadOnly" is false unless given).
 */
public class SettingsPage extends MVPanel {
	boolean _resetOnSynchronization;
	Hashtable _params;
	VisualProxy _page;
	JScrollPane _scrollPane;
	JButton _applyButton;
	JButton _undoButton;
	boolean _dirty = false;

	public SettingsPage(OutputConduit conduit, Hashtable params) {
		super(conduit);
		_params = (Hashtable)params.clone();
		String settings = (String)_params.get("Settings");
		try {
			for (Enumeration e = VisualProxy._core.getKeys(settings + ".params"); e.hasMoreElements();) {
				String name = (String)e.nextElement();
				String value = VisualProxy._core.getValue(settings + ".params." + name);
				if (!_params.containsKey(name))
					_params.put(name, value.equals("true") || value.equals("false") ? (Object)Boolean.valueOf(value) : value);
			}
		} catch (MissingResourceException mre) {
			// the page hands its panels no parameters of its own
		}
		if (!_params.containsKey("ReadOnly"))
			_params.put("ReadOnly", Boolean.FALSE);
		try {
			_resetOnSynchronization = Boolean.valueOf(VisualProxy._core.getValue(settings + ".resetOnSynchronization")).booleanValue();
		} catch (MissingResourceException mre) {
			_resetOnSynchronization = false;
		}

		setLayout(new BorderLayout());
		setBackground(Color.white);
		_scrollPane = new JScrollPane();
		_scrollPane.setBorder(BorderFactory.createEmptyBorder());
		_scrollPane.getViewport().setBackground(Color.white);
		add(_scrollPane, BorderLayout.CENTER);

		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		ButtonListener listener = new ButtonListener();
		_applyButton = new JButton(VisualProxy._labels.getString("Apply"));
		_applyButton.addActionListener(listener);
		_undoButton = new JButton(VisualProxy._labels.getString("Undo"));
		_undoButton.addActionListener(listener);
		buttons.add(_applyButton);
		buttons.add(_undoButton);
		add(buttons, BorderLayout.SOUTH);
		setButtonsEnabled(false);

		setPage(createPage());
	}

	/** The ComponentSettingsPage of the settings, registered for its events. */
	VisualProxy createPage() {
		VisualProxy page = _conduit.requestVisualProxy("clientui.device.settings.ComponentSettingsPage", _params.clone());
		for (int i = 1; i <= 8; i++)
			page.registerForEvent(i, this);
		page.registerForEvent(11, this);
		page.registerForEvent(12, this);
		return page;
	}

	void setPage(VisualProxy page) {
		_page = page;
		_scrollPane.setViewportView((JComponent)page);
		revalidate();
		repaint();
	}

	void setButtonsEnabled(boolean enabled) {
		_applyButton.setEnabled(enabled && isEnabled());
		_undoButton.setEnabled(enabled && isEnabled());
	}

	/** Event 2: the user changed a setting; event 3: the page holds no unapplied change. */
	public boolean eventOccurred(Object source, Object data, int type) {
		if (type == 2) {
			_dirty = true;
			setButtonsEnabled(true);
		} else if (type == 3) {
			_dirty = false;
			setButtonsEnabled(false);
		}
		return super.eventOccurred(source, data, type);
	}

	/** Applies the changes of the page's panels. */
	public void synchronize(SynchronizationListener listener) {
		setButtonsEnabled(false);
		setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		_page.synchronize(new SettingsPageSyncListener(this, listener != null ? listener : new ApplyListener()));
	}

	/** Called by SettingsPageSyncListener.Applied: the apply succeeded. */
	void onApplied() {
		setCursor(Cursor.getDefaultCursor());
		eventOccurred(this, new String(), 3);
	}

	/** Called by SettingsPageSyncListener.ApplyFailed: the apply failed, the changes are still there. */
	void onApplyFailed() {
		setCursor(Cursor.getDefaultCursor());
		eventOccurred(this, new String(), 2);
	}

	/**
	 * Called by SettingsPageSyncListener.PageReset on a conduit worker: the devices are refreshed,
	 * then the page is built again from their settings.
	 */
	void reset() {
		for (StringTokenizer st = new StringTokenizer((String)_params.get("Target"), ";"); st.hasMoreTokens();) {
			try {
				_conduit.callMethod(st.nextToken(), "refresh");
			} catch (MethodException me) {
				// the page shows what the server has
			}
		}
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				_page.shutDown();
				setPage(createPage());
				onApplied();
			}
		});
	}

	/** Drops the changes: the panels are built again and read the devices' settings. */
	void undo() {
		_page.refresh();
	}

	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		((JComponent)_page).setEnabled(enabled);
		setButtonsEnabled(enabled && _dirty);
	}

	public void shutDown() {
		super.shutDown();
		_page.shutDown();
	}

	/** The Apply and Undo buttons. */
	class ButtonListener implements ActionListener {
		public void actionPerformed(ActionEvent e) {
			if (e.getSource() == _applyButton)
				synchronize(null);
			else
				undo();
		}
	}

	/** Told the outcome of an apply that nobody else listens to: restores the cursor. */
	class ApplyListener implements SynchronizationListener {
		public void synchronizationFailed(VisualProxy proxy) {
			setCursor(Cursor.getDefaultCursor());
		}

		public void synchronizationSucceeded(VisualProxy proxy) {
			setCursor(Cursor.getDefaultCursor());
		}
	}
}
