package com.dranotia.clientui.device.settings;

import com.dranotia.clientui.MVPanel;
import com.dranotia.clientui.MethodException;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.SynchronizationListener;
import com.dranotia.clientui.SynchronizationMonitor;
import com.dranotia.clientui.VisualProxy;

import core.Element;
import core.ListElem;
import core.MapElem;
import core.NullElem;
import core.StringElem;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.JLabel;
import javax.swing.SwingUtilities;

/**
 * Rows of settings of the target devices (param "Target", ids joined by ";"), one per Core key
 * "&lt;Settings&gt;.rows.&lt;n&gt;" with ".setting" (the setting name) and ".label" (label key). The
 * settings are read from the settingManager of the devices of type "&lt;Settings&gt;.settingType"
 * (default PrintServer); each row is a label and the control ControlFactory makes for the setting.
 * A setting none of the devices has is left out.
 */
public class SettingsRowPanel extends MVPanel {
	String _target;
	String _settings;
	String _settingType;
	Vector _controls = new Vector();
	static ControlFactory _factory = new ControlFactory();

	public SettingsRowPanel(OutputConduit conduit, Hashtable params) {
		super(conduit);
		_target = (String)params.get("Target");
		_settings = (String)params.get("Settings");
		_settingType = VisualProxy._core.getString(_settings + ".settingType", "PrintServer");
		setLayout(new GridBagLayout());
		setBackground(Color.white);
		putClientProperty("Editable", Boolean.FALSE);
	}

	MapElem typeId() {
		ListElem typeData = new ListElem();
		for (StringTokenizer st = new StringTokenizer(_target, ";"); st.hasMoreTokens();)
			typeData.add(st.nextToken());
		MapElem typeId = new MapElem();
		typeId.addChild("typeData", typeData);
		typeId.addChild("settingType", new StringElem(_settingType));
		typeId.addChild("typeName", new StringElem("deviceIdList"));
		return typeId;
	}

	/** Reads the rows' settings and shows a control for each. */
	public void initialize() {
		final Vector labels = new Vector();
		final Vector controls = new Vector();
		try {
			ListElem names = new ListElem();
			Vector keys = new Vector();
			for (Enumeration e = VisualProxy._core.getKeys(_settings + ".rows"); e.hasMoreElements();) {
				String key = _settings + ".rows." + e.nextElement();
				keys.add(key);
				names.add(VisualProxy._core.getValue(key + ".setting"));
			}
			Element info = _conduit.callMethod("settingManager", "GetSettingInfo", new ListElem().add(typeId()).add(names));
			for (int i = 0; i < keys.size(); i++) {
				String setting = names.getChild(i).stringValue();
				if (!info.hasChild(setting))
					continue;
				Control control = _factory.createControl(setting, (MapElem)info.getChild(setting));
				control._target = _target;
				control.registerForEvent(2, this);
				labels.add(VisualProxy._labels.getString(VisualProxy._core.getValue(keys.get(i) + ".label")));
				controls.add(control);
			}
		} catch (MethodException me) {
			// none of the devices has these settings: no rows
		}

		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				removeAll();
				_controls = controls;
				GridBagConstraints constraints = new GridBagConstraints();
				constraints.anchor = GridBagConstraints.WEST;
				constraints.insets = new Insets(2, 0, 2, 10);
				for (int i = 0; i < controls.size(); i++) {
					constraints.gridy = i;
					constraints.gridx = 0;
					constraints.weightx = 0;
					constraints.fill = GridBagConstraints.NONE;
					add(new JLabel((String)labels.get(i)), constraints);
					constraints.gridx = 1;
					constraints.weightx = 1;
					constraints.fill = GridBagConstraints.HORIZONTAL;
					add((Control)controls.get(i), constraints);
				}
				putClientProperty("Editable", Boolean.valueOf(controls.size() > 0));
				revalidate();
				repaint();
				eventOccurred(SettingsRowPanel.this, new String(), 10);
			}
		});
	}

	/**
	 * Sends the changed settings of the rows to the devices in one SetSetting. The rows of a
	 * FaxSettingsPanel share its monitor, which counts one result of each row; a refusal names the
	 * devices that refused.
	 */
	public void synchronize(SynchronizationListener listener) {
		SynchronizationMonitor monitor = (SynchronizationMonitor)listener;
		HashMap updated = new HashMap(2);
		for (Iterator i = _controls.iterator(); i.hasNext();)
			((Control)i.next()).getUpdatedSettings(null, updated);
		if (updated.containsKey(_target)) {
			try {
				Element results = _conduit.callMethod("settingManager", "SetSetting", new ListElem()
					.add(_conduit.callMethod("settingManager", "GetUniqueId"))
					.add(typeId())
					.add((ListElem)updated.get(_target))
					.add(NullElem.getInstance()));
				String refused = "";
				for (Enumeration e = results.getChildNames(); e.hasMoreElements();) {
					String device = (String)e.nextElement();
					if (results.getChild(device).getChild("state").stringValue().equals("ERROR"))
						refused += (refused.length() > 0 ? ", " : "") + _conduit.callMethod(device, "getName").stringValue();
				}
				if (refused.length() > 0)
					monitor.methodFailed(new MethodException(VisualProxy._labels.getString("ErrorApplyingSettingsChanges") + " - " + refused));
				else
					monitor.methodSucceeded(null, null, null, null);
			} catch (MethodException me) {
				monitor.methodFailed(me);
			}
		} else {
			monitor.synchronizationSucceeded(this);
		}
		eventOccurred(this, new String(), 3);
	}

	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		for (Iterator i = _controls.iterator(); i.hasNext();)
			((Control)i.next()).setEnabled(enabled);
	}
}
