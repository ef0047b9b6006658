package com.dranotia.clientui.device.settings;

import com.dranotia.clientui.AddObserverException;
import com.dranotia.clientui.EventListener;
import com.dranotia.clientui.MVPanel;
import com.dranotia.clientui.MethodException;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.RemoveObserverAdapter;
import com.dranotia.clientui.SynchronizationListener;
import com.dranotia.clientui.SynchronizationMonitor;
import com.dranotia.clientui.VisualProxy;
import com.dranotia.util.SortedTableModel;

import core.Element;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.MissingResourceException;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.AbstractCellEditor;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;

/**
 * A table of settings with one row per target device (param "Target", ids joined by ";") and one
 * column per setting after the device name. The columns are the Core keys
 * "&lt;Settings&gt;.columns.&lt;name&gt;" with ".proxy" (the visual proxy of a cell), ".title" (label key),
 * ".parameter" (the setting name handed to the proxy, default the column name) and ".readonly";
 * "&lt;Settings&gt;.sort" names the column the rows are first sorted by. The cells are built in the
 * background: the sorted column's cell of each row first (ComponentLoader), the others together
 * (ComponentsLoader, which also reads the device's bidi status). A row whose device is inactive
 * ("bidiInactive") shows a Refresh button instead of its cells; with param ObserveBidi the rows
 * follow the devices' "bidiStatus" events.
 */
public class MultipleDeviceSettingsTable extends MVPanel implements SettingsTable {
	JTable _table;
	/** The names of the setting columns. */
	Vector _params = new Vector();
	boolean _shutDown = false;
	Hashtable _proxyParams;
	String _settings;
	String _target;
	boolean _observeBidi;
	int _sortColumn = -1;
	int _calls = 0;
	Vector _rows = new Vector();

	public MultipleDeviceSettingsTable(OutputConduit conduit, Hashtable params) {
		super(conduit);
		_proxyParams = params;
		_settings = (String)params.get("Settings");
		_target = (String)params.get("Target");
		_observeBidi = Boolean.TRUE.equals(params.get("ObserveBidi"));

		for (java.util.Enumeration e = VisualProxy._core.getKeys(_settings + ".columns"); e.hasMoreElements();)
			_params.add(e.nextElement());
		String[] titles = new String[_params.size() + 1];
		titles[0] = VisualProxy._labels.getString("Device");
		for (int i = 0; i < _params.size(); i++) {
			String title;
			try {
				title = VisualProxy._core.getValue(_settings + ".columns." + _params.get(i) + ".title");
			} catch (MissingResourceException mre) {
				title = (String)_params.get(i);
			}
			titles[i + 1] = VisualProxy._labels.getString(title);
		}
		try {
			_sortColumn = _params.indexOf(VisualProxy._core.getValue(_settings + ".sort"));
		} catch (MissingResourceException mre) {
			_sortColumn = -1;
		}

		SortedTableModel model = new SortedTableModel(titles) {
			protected Object getSortValue(Object row, int column) {
				MultipleTableRowRenderer renderer = (MultipleTableRowRenderer)row;
				if (column == 0)
					return renderer._name;
				JComponent c = renderer._components[column - 1];
				try {
					return c == null ? "" : c.toString();
				} catch (RuntimeException e) {
					// a cell that shows no value (a choice with nothing chosen) sorts first
					return "";
				}
			}

			public boolean isCellEditable(int row, int column) {
				MultipleTableRowRenderer renderer = (MultipleTableRowRenderer)getRow(row);
				if (column == 0)
					return false;
				if (renderer._inactiveEditor != null)
					return true;
				JComponent c = renderer._components[column - 1];
				return c != null && Boolean.TRUE.equals(c.getClientProperty("Editable"));
			}
		};
		if (_sortColumn >= 0)
			model.sortBy(_sortColumn + 1);

		final CellEditor settingEditor = new CellEditor();
		_table = new JTable(model) {
			public TableCellEditor getCellEditor(int row, int column) {
				MultipleTableRowRenderer renderer = (MultipleTableRowRenderer)getValueAt(row, column);
				return renderer._inactiveEditor != null ? (TableCellEditor)renderer._inactiveEditor : settingEditor;
			}
		};
		_table.setDefaultRenderer(Object.class, new CellRenderer());
		_table.setRowHeight(22);
		_table.getTableHeader().setReorderingAllowed(false);
		_table.getTableHeader().addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				int column = _table.columnAtPoint(e.getPoint());
				if (column >= 0) {
					if (_table.isEditing())
						_table.getCellEditor().stopCellEditing();
					((SortedTableModel)_table.getModel()).sortBy(column);
				}
			}
		});

		for (StringTokenizer st = new StringTokenizer(_target, ";"); st.hasMoreTokens();) {
			MultipleTableRowRenderer renderer = new MultipleTableRowRenderer(this, st.nextToken());
			_rows.add(renderer);
			model.addRow(renderer);
		}

		setLayout(new BorderLayout());
		setBackground(Color.white);
		JScrollPane scroll = new JScrollPane(_table);
		scroll.getViewport().setBackground(Color.white);
		add(scroll, BorderLayout.CENTER);
	}

	/**
	 * Runs on a conduit worker when the table is first shown: reads each device's name and
	 * queues the loading of its row.
	 */
	public void initialize() {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				eventOccurred(MultipleDeviceSettingsTable.this, new String(), 9);
			}
		});
		for (Iterator i = _rows.iterator(); i.hasNext() && !_shutDown;) {
			final MultipleTableRowRenderer renderer = (MultipleTableRowRenderer)i.next();
			try {
				renderer._name = _conduit.callMethod(renderer._device, "getName").stringValue();
			} catch (MethodException me) {
				renderer._name = renderer._device;
			}
			if (_observeBidi) {
				try {
					_conduit.addObserver(renderer._device, "bidiStatus", renderer);
				} catch (AddObserverException aoe) {
					// the row keeps the status it was loaded with
				}
			}

			LinkedList others = new LinkedList(_params);
			if (_sortColumn >= 0) {
				others.remove(_sortColumn);
				incrementCalls();
				_conduit.post(new ComponentLoader(renderer, _sortColumn));
			}
			incrementCalls();
			_conduit.post(new ComponentsLoader(renderer, others));
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					((SortedTableModel)_table.getModel()).update(renderer);
				}
			});
		}
	}

	synchronized void incrementCalls() {
		_calls++;
	}

	/** One loader has finished; after the last one the table is complete (event 10). */
	void decrementCalls() {
		boolean done;
		synchronized (this) {
			done = --_calls == 0;
		}
		if (done) {
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					eventOccurred(MultipleDeviceSettingsTable.this, new String(), 10);
				}
			});
		}
	}

	/** The proxy of the setting column param for the device, loading its value in the background. */
	JComponent createComponent(String device, String param, MultipleTableRowRenderer renderer) {
		if (_shutDown)
			return null;
		String key = _settings + ".columns." + param;
		Hashtable params = (Hashtable)_proxyParams.clone();
		params.put("Target", device);
		params.put("Settings", key);
		String parameter;
		try {
			parameter = VisualProxy._core.getValue(key + ".parameter");
		} catch (MissingResourceException mre) {
			parameter = param;
		}
		params.put("Parameter", parameter);
		boolean readonly = Boolean.TRUE.equals(_proxyParams.get("ReadOnly"));
		try {
			readonly |= Boolean.valueOf(VisualProxy._core.getValue(key + ".readonly")).booleanValue();
		} catch (MissingResourceException mre) {
		}
		params.put("ReadOnly", Boolean.valueOf(readonly));

		VisualProxy proxy = _conduit.requestVisualProxy(VisualProxy._core.getValue(key + ".proxy"), params);
		proxy.registerForEvent(2, this);
		for (int i = 4; i <= 8; i++)
			proxy.registerForEvent(i, this);
		proxy.registerForEvent(10, this);
		proxy.registerForEvent(11, this);
		proxy.registerForEvent(12, this);
		proxy.refresh();
		return (JComponent)proxy;
	}

	/** The proxies of the setting columns params for the device, by column name. */
	HashMap createComponents(String device, LinkedList params, MultipleTableRowRenderer renderer) {
		HashMap components = new HashMap(params.size());
		for (Iterator i = params.iterator(); i.hasNext();) {
			String param = (String)i.next();
			JComponent component = createComponent(device, param, renderer);
			if (component != null)
				components.put(param, component);
		}
		return components;
	}

	/** A cell changed: each row gets the height of its tallest cell. */
	public void stateChanged(ChangeEvent e) {
		SortedTableModel model = (SortedTableModel)_table.getModel();
		for (int row = 0; row < model.getRowCount(); row++) {
			MultipleTableRowRenderer renderer = (MultipleTableRowRenderer)model.getRow(row);
			int height = 22;
			for (int i = 0; i < renderer._components.length; i++)
				if (renderer._components[i] != null)
					height = Math.max(height, renderer._components[i].getPreferredSize().height);
			if (_table.getRowHeight(row) != height)
				_table.setRowHeight(row, height);
		}
	}

	/** A cell was loaded (10) and is repainted; the others pass on to this table's listeners. */
	public boolean eventOccurred(Object source, Object data, int type) {
		if (type == 10 && source != this) {
			for (Iterator i = _rows.iterator(); i.hasNext();) {
				MultipleTableRowRenderer renderer = (MultipleTableRowRenderer)i.next();
				for (int c = 0; c < renderer._components.length; c++)
					if (renderer._components[c] == source) {
						((SortedTableModel)_table.getModel()).update(renderer);
						stateChanged(null);
					}
			}
			return true;
		}
		return super.eventOccurred(source, data, type);
	}

	/** Applies the changed cells. */
	public void synchronize(SynchronizationListener listener) {
		if (_table.isEditing())
			_table.getCellEditor().stopCellEditing();
		SynchronizationMonitor monitor = new SynchronizationMonitor(this, listener);
		for (Iterator i = _rows.iterator(); i.hasNext();) {
			MultipleTableRowRenderer renderer = (MultipleTableRowRenderer)i.next();
			for (int c = 0; c < renderer._components.length; c++) {
				if (renderer._components[c] instanceof VisualProxy) {
					monitor.incrementCalls();
					((VisualProxy)renderer._components[c]).synchronize(monitor);
				}
			}
		}
		monitor.finalCall();
		eventOccurred(this, new String(), 3);
	}

	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		_table.setEnabled(enabled);
	}

	public boolean getScrollableTracksViewportHeight() {
		return true;
	}

	public void shutDown() {
		_shutDown = true;
		super.shutDown();
		for (Iterator i = _rows.iterator(); i.hasNext();) {
			MultipleTableRowRenderer renderer = (MultipleTableRowRenderer)i.next();
			if (_observeBidi)
				_conduit.removeObserver(renderer._device, "bidiStatus", renderer, new RemoveObserverAdapter());
			if (renderer._inactiveEditor != null)
				renderer._inactiveEditor.shutDown();
			for (int c = 0; c < renderer._components.length; c++)
				if (renderer._components[c] instanceof VisualProxy)
					((VisualProxy)renderer._components[c]).shutDown();
		}
	}

	/** Paints each cell with its row's component. */
	class CellRenderer implements TableCellRenderer {
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
		                                               int row, int column) {
			return ((MultipleTableRowRenderer)value).getComponent(table, column, isSelected);
		}
	}

	/** Edits a setting cell with the row's component itself. */
	class CellEditor extends AbstractCellEditor implements TableCellEditor {
		public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
			return ((MultipleTableRowRenderer)value)._components[column - 1];
		}

		public Object getCellEditorValue() {
			return null;
		}

		public boolean isCellEditable(EventObject e) {
			return true;
		}
	}

	/**
	 * One row of the table: a device, its name and the components of its settings. It hears the
	 * device's "bidiStatus" events and shows the inactive editor while the device is inactive.
	 */
	public static class MultipleTableRowRenderer implements EventListener {
		final MultipleDeviceSettingsTable _table;
		final String _device;
		String _name;
		final JComponent[] _components;
		InactiveDeviceCellEditor _inactiveEditor;
		final JLabel _nameLabel = new JLabel();
		final JLabel _emptyLabel = new JLabel("--");
		final InactiveDeviceRendererComponent _inactiveRenderer = new InactiveDeviceRendererComponent();

		MultipleTableRowRenderer(MultipleDeviceSettingsTable table, String device) {
			_table = table;
			_device = device;
			_name = device;
			_components = new JComponent[table._params.size()];
			_nameLabel.setOpaque(true);
			_emptyLabel.setOpaque(true);
		}

		/** The device's bidi status changed. */
		public void event(String objName, String eventName, Element data) {
			if (eventName.equals("bidiStatus"))
				SwingUtilities.invokeLater(new InactiveEditorUpdate(this, data));
		}

		Component getComponent(JTable table, int column, boolean selected) {
			JComponent c;
			if (column == 0) {
				_nameLabel.setText(_name);
				c = _nameLabel;
			} else if (_inactiveEditor != null) {
				_inactiveRenderer._offset = InactiveDeviceRendererComponent.offset(table, column);
				c = _inactiveRenderer;
			} else {
				c = _components[column - 1] != null ? _components[column - 1] : _emptyLabel;
			}
			c.setBackground(selected ? table.getSelectionBackground() : Color.white);
			return c;
		}

		public String toString() {
			return _name;
		}
	}

	/**
	 * Paints, across the setting cells of an inactive device's row, that the device is inactive
	 * and a Refresh button; the part in each cell is shifted left by the cells before it.
	 */
	static class InactiveDeviceRendererComponent extends JPanel {
		int _offset = 5;
		final JButton _refreshButton;

		InactiveDeviceRendererComponent() {
			setLayout(new InactiveRendererLayout(this));
			setOpaque(true);
			setBackground(Color.white);
			JLabel label = new JLabel(VisualProxy._labels.getString("DeviceInactive"));
			label.setFont(ControlFactory.INDETERMINATE_FONT);
			add(label);
			_refreshButton = new JButton(VisualProxy._labels.getString("Refresh"));
			_refreshButton.setMargin(new java.awt.Insets(0, 4, 0, 4));
			add(_refreshButton);
		}

		/** The offset of the row's strip in the given setting column. */
		static int offset(JTable table, int column) {
			return 5 - (table.getCellRect(0, column, true).x - table.getCellRect(0, 1, true).x);
		}
	}

	/** The inactive device's strip in a cell being edited: its Refresh button refreshes the device. */
	static class InactiveDeviceEditorComponent extends InactiveDeviceRendererComponent {
		final String _device;
		final MultipleDeviceSettingsTable _table;

		InactiveDeviceEditorComponent(MultipleDeviceSettingsTable table, String device) {
			_table = table;
			_device = device;
			_refreshButton.addActionListener(new RefreshActionListener(this));
		}

		/** Refreshes the device in the background. */
		void onRefresh() {
			_table._conduit.post(new RefreshTask(this));
		}
	}

	/** The editor of an inactive device's row. */
	public static class InactiveDeviceCellEditor extends AbstractCellEditor implements TableCellEditor {
		final MultipleDeviceSettingsTable _table;
		final MultipleTableRowRenderer _renderer;
		final InactiveDeviceEditorComponent _component;

		public InactiveDeviceCellEditor(MultipleDeviceSettingsTable table, String device, MultipleTableRowRenderer renderer) {
			_table = table;
			_renderer = renderer;
			_component = new InactiveDeviceEditorComponent(table, device);
		}

		public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
			_component._offset = InactiveDeviceRendererComponent.offset(table, column);
			return _component;
		}

		public Object getCellEditorValue() {
			return null;
		}

		/** The device is active again: the editor goes away. */
		public void shutDown() {
			if (_table._table.getCellEditor() == this)
				cancelCellEditing();
		}
	}
}
