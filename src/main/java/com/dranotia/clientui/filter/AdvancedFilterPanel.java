package com.dranotia.clientui.filter;

import com.dranotia.clientui.MVEventListener;
import com.dranotia.clientui.MVPanel;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.VisualProxy;
import com.dranotia.util.ImageLoader;
import com.dranotia.util.LimitedWidthComboBox;
import com.dranotia.util.SortedComboBoxModel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.MissingResourceException;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.AbstractCellEditor;
import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

/**
 *  AdvancedFilterPanel is the filter composer for the client UI.  It allows the user to build complex filters
 *  consisting of many parameters and values.
 */
 
public class AdvancedFilterPanel extends MVPanel implements ActionListener {

	/**
	 *  The fonts used throughout this panel.
	 */

	static Font NORMAL_FONT = new Font("SansSerif", Font.PLAIN, 11);
	static Font BOLD_FONT = new Font("SansSerif", Font.BOLD, 11);
	
	static int MINIMUM_TABLEHEIGHT = 200;
	
	/**
	 *  The delete button icon.
	 */
	
	static ImageIcon DELETE_ICON;

	/**
	 *  The renderer for the table cells.
	 */
	
	static TableCellRenderer _tableRenderer = new TableCellRenderer() {
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
			Component	component;
			
			if(value != null)
			{
				// Cells hold live Swing components, and the renderer returns them as they are. An
				// empty cell gets a blank label.
				component = (Component)value;
			}
			else
			{
				component = new JLabel();
			}

			// Every cell component follows the table's enabled state each time it is painted.
			component.setEnabled(table.isEnabled());
			
			return component;
		}
	};
	
	/**
	 *  The renderer for the table header cells.
	 */

	static TableCellRenderer _headerRenderer = new DefaultTableCellRenderer() {
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
			setText(value == null ? "" : value.toString());
			setForeground(UIManager.getColor("Button.foreground"));
			setBackground(UIManager.getColor("Button.background"));
			setFont(BOLD_FONT);
			setHorizontalAlignment(SwingConstants.CENTER);
			setEnabled(table.isEnabled());
			
			return this;
		}
	};

	/**
	 *  The parameters which may be selected for filtering in this panel.
	 */
	
	static Hashtable _characteristics = new Hashtable(50);
	
	/**
	 *  Recurses into the current layer of the characteristics tree and adds all of the characteristics contained in it
	 *  and the layers below it.
	 */
	
	private static void loadCharacteristics(String category, String categoryLabel)
	{
		try
		{
			// A MissingResourceException from this lookup is treated as reaching a leaf. The catch
			// below registers the category itself as a selectable parameter.
			Enumeration	characteristics = VisualProxy._charac.getKeys(category);
			
			try
			{
				// Each level adds its label, if one exists, to the prefix handed down. Two levels
				// give "X: Y: ". A missing label adds nothing.
				categoryLabel += VisualProxy._labels.getString(VisualProxy._core.getValue("AdvancedFilterPanel.categories." + category)) + ": ";
			}
			catch(MissingResourceException me)
			{
			}
			
			while(characteristics.hasMoreElements())
			{
				String	characteristic = (String)characteristics.nextElement();
				
				// Skip '-Options' entries
				
				if(!characteristic.endsWith("-Options"))
				{
					loadCharacteristics(category + "." + characteristic, categoryLabel);
				}
			}
		}
		catch(MissingResourceException me)
		{
			try
			{
				categoryLabel += VisualProxy._labels.getString(VisualProxy._core.getValue("AdvancedFilterPanel.categories." + category)) + ": ";
			}
			catch(MissingResourceException me2)
			{
			}
			
			try
			{
				// A leaf is offered only when its include flag parses as true. A missing flag or
				// label skips it. Keys are display labels, so two leaves with the same label keep
				// only the later one.
				if((new Boolean(VisualProxy._core.getValue("AdvancedFilterPanel.include." + category))).booleanValue())
				{
					_characteristics.put(categoryLabel + VisualProxy._labels.getString(VisualProxy._charac.getValue(category)), category);
				}
			}
			catch(MissingResourceException me2)
			{
			}
		}
	}
	
	/**
	 *  Load defaults.
	 */
	
	static {
		// Runs once per class load, so all panels share one _characteristics table.
		Enumeration	i = VisualProxy._charac.getKeys();
		
		while(i.hasMoreElements())
		{
			loadCharacteristics((String)i.nextElement(), "");
		}
		
		// Load the icons
		
		try
		{
			// A failed load is only logged, and DELETE_ICON stays null.
			DELETE_ICON = new ImageIcon(ImageLoader.getImage("/graphics/deleteRow.gif"));
		}
		catch(IOException ie)
		{
			System.err.println("Error loading AdvancedFilterPanel icons: " + ie.getMessage());
		}
	}
	
	/**
	 *  The table where the filter is assembled.
	 */
	
	JTable	_conditionTable;
	
	/**
	 *  The complete list of conditions in this filter.
	 */
	
	LinkedList	_conditions = new LinkedList();
	
	/**
	 *  The list of currently incomplete conditions.  We keep this to prevent the filter from firing prematurely after changes or
	 *  creation of a new condition.
	 */
	
	LinkedList	_incompleteConditions = new LinkedList();
	
	/**
	 *  The top panel of this list contains the 'All'/'Any' combo box and the device and type filters.
	 */
	
	FilterTopPanel	_filterTopPanel = new FilterTopPanel();
	
	/**
	 *  The 'new' button for creating new conditions.
	 */
	
	JButton	_newButton;
	
	/**
	 *  Consumes all of the events coming from the UI components which have been registered with this panel.
	 *
	 *  @param e  the ActionEvent which occurs.
	 */
 
	public void actionPerformed(ActionEvent e) {
		broadcastEvent();
	}
	
	/**
	 *  Refreshes when the panel wakes up.
	 */
	
	public void refresh()
	{
		// A blank condition is added only when there are no conditions and no device/type filter.
		if(_conditions.isEmpty() && (_filterTopPanel.getDeviceTypeFilter().length() == 0))
		{
			// Fresh panel, so fill it up with a condition
			
			onNew();
		}
	}

	/**
	 *  Populates the conditions with the specified filter.
	 */
	
	public void refresh(Object data)
	{
		// Editing stops before rows are removed, so the editor is not left holding a component
		// whose row goes away.
		if(_conditionTable.isEditing())
		{
			_conditionTable.getCellEditor().stopCellEditing();
		}

		Iterator	i = _conditions.iterator();
		
		while(i.hasNext())
		{
			((FilterCondition)i.next()).shutDown();
		}
		
		_conditions.clear();
		_incompleteConditions.clear();
		
		DefaultTableModel	model = (DefaultTableModel)_conditionTable.getModel();
		
		while(model.getRowCount() > 0)
		{
			model.removeRow(0);
		}

		// The listener is detached so repopulating the top panel does not broadcast a half-rebuilt
		// filter.
		_filterTopPanel.removeActionListener(this);
		
		String	filter = _filterTopPanel.refresh((String)data);
		
		_filterTopPanel.addActionListener(this);
		
		// Now we have to get all the individual conditions

		boolean	all = true;
		
		// "false\n" is what getFilters produces when there is nothing to filter, so it means no
		// conditions.
		if(!filter.equals("false\n"))
		{
			// Delimiters are returned as tokens so that each "\n" closes one piece. "a\n\nb\n"
			// gives pieces a, "", b. Text after the last "\n" is never added.
			StringTokenizer	st = new StringTokenizer(filter, "\n", true);
			LinkedList		pieces = new LinkedList();
			String			temp = "";
			int				parts = 0;
			
			while(st.hasMoreTokens())
			{
				String	piece = st.nextToken();
				
				if(piece.equals("\n"))
				{
					pieces.add(temp);
					temp = "";
				}
				else
				{
					temp = piece;
				}
				
				parts++;
			}
			
			// Conjoiners are written after the condition they join. Three conditions read as c1,
			// c2, AND, c3, AND. The first condition has no conjoiner; each later one is followed
			// by one. The last conjoiner read decides the 'All'/'Any' setting.
			for(int part = 0, condition = 0;part < pieces.size();)
			{
				// The FilterCondition constructor appends its own table row, so rows follow the
				// order of _conditions.
				FilterCondition	fc = new FilterCondition(_nextAccessibilityIndex++);
				
				// setFilter consumes this condition's tokens and returns the index of the next
				// unread piece.
				part = fc.setFilter(pieces, part);
				
				// Parsed conditions are never put in _incompleteConditions; they count as
				// complete.
				_conditions.add(fc);
				
				if(condition > 0)
				{
					all = pieces.get(part++).equals("AND");
				}
				
				condition++;
			}
		}
		
		_filterTopPanel.removeActionListener(this);
		_filterTopPanel.setAll(all);
		_filterTopPanel.addActionListener(this);
		_filterTopPanel.setConditions(_conditions.size());
		
		// _incompleteConditions was just cleared, so only the panel's own enabled state matters
		// here.
		_newButton.setEnabled(isEnabled());
		
		revalidate();
		repaint();
	}
	
	/**
	 *  Sets whether or not the user may interact with this panel.
	 *
	 *  @param b  If true, the panel is active.  If false, the panel is disabled.
	 */
	
	public void setEnabled(boolean b)
	{
		super.setEnabled(b);
		
		_conditionTable.setEnabled(b);
		_newButton.setEnabled(b && (_incompleteConditions.size() == 0));
		_filterTopPanel.setEnabled(b);
	}
	
	/**
	 *  Shuts down this panel and all of its conditions.
	 */
	
	public void shutDown()
	{
		super.shutDown();
		
		Iterator	i = _conditions.iterator();
		
		while(i.hasNext())
		{
			((FilterCondition)i.next()).shutDown();
		}
	}
	
	/**
	 *  Broadcasts whether the filter is enabled (10) or disabled (9, while any condition is incomplete), then broadcasts
	 *  the current filter (0).
	 */
	
	protected void broadcastEvent()
	{
		eventOccurred(this, new String(), _incompleteConditions.isEmpty() ? 10 : 9);
		eventOccurred(this, getFilters(), 0);
	}
	
	/**
	 *  Gets the filter string for this panel.
	 *
	 *  @return  The filter for this panel.
	 */

	protected String getFilters()
	{
		String	temp = "";
		String	conjoiner = _filterTopPanel.getConjoiner();
		String	filter = "";
		boolean	first = true;
		
		for(Iterator i = _conditions.iterator();i.hasNext();)
		{
			FilterCondition	fc = (FilterCondition)i.next();
			
			// Incomplete conditions are left out, so a half-built condition never reaches the
			// broadcast filter.
			if(!_incompleteConditions.contains(fc))
			{
				// Completed conditions are concatenated with the conjoiner appended after every
				// one but the first. This matches the layout refresh(Object) parses.
				filter += fc.getFilter() + (first ? "" : conjoiner);
				first = false;
			}
		}
		
		temp = _filterTopPanel.getDeviceTypeFilter();
		
		if(temp.length() > 0)
		{
			// The device/type filter is ANDed onto the conditions when there are any. Otherwise it
			// stands alone.
			return(filter + temp + (filter.length() > 0 ? "AND\n" : ""));
		}
		else
		{
			return(filter.length() > 0 ? filter : new String("false\n"));
		}
	}
	
	/**
	 *  Creates a new condition with no parameters selected.
	 */
	
	protected void onNew()
	{
		// The constructor adds the row to the table; the new condition starts incomplete.
		FilterCondition fc = new FilterCondition(_nextAccessibilityIndex++);
		
		_conditions.add(fc);
		_incompleteConditions.add(fc);
		
		_newButton.setEnabled(false);
		_filterTopPanel.setConditions(_conditions.size());
		
		broadcastEvent();
	}
	
	/**
	 *  The currently used accessibility index.
	 */
	
	int	_nextAccessibilityIndex = 1;
	
	/**
	 *  AdvancedFilterPanel constructor.  Assembles the GUI and populates the panel from the specified filter.
	 *
	 *  @param conduit  This panel's OutputConduit.
	 *  @param data     The filter to which to initialize the panel.
	 */
	
	public AdvancedFilterPanel(OutputConduit conduit, String data)
	{
		super(conduit);
		
		setLayout(new BorderLayout());
		setBackground(Color.white);
		
		JPanel	topPanel = new JPanel();
		
		topPanel.setLayout(new GridBagLayout());
		topPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		topPanel.setBackground(Color.white);
		
		GridBagConstraints	c = new GridBagConstraints();
		
		c.anchor = GridBagConstraints.NORTHWEST;
		c.gridx = 0;
		c.weightx = 1;
		
		_filterTopPanel.addActionListener(this);
		
		c.gridy = 0;
		c.weighty = 0;
		
		topPanel.add(_filterTopPanel, c);
		
		// Foreground is switched only on a real state change, so the text colour follows the
		// enabled state.
		_newButton = new JButton(VisualProxy._labels.getString("New")) {
			public void setEnabled(boolean b)
			{
				if(isEnabled() != b)
				{
					super.setEnabled(b);
					
					if(!b)
					{
						setForeground(UIManager.getColor("Button.disabledText"));
					}
					else
					{
						setForeground(UIManager.getColor("Button.foreground"));
					}
				}
			}
		};
		_newButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) { onNew(); }
		});
		
		c.gridy++;
		c.weighty = 1;

		topPanel.add(_newButton, c);
		
		add(topPanel, BorderLayout.NORTH);

		DefaultTableModel	model = new DefaultTableModel();
		
		_conditionTable = new JTable(model) {
			// The cells hold the condition's own combo boxes and value fields, which take the
			// user's clicks only while their cell is being edited (FilterEditor hands them over).
			public boolean isCellEditable(int row, int column)
			{
				return(true);
			}
		};
		
		_conditionTable.getAccessibleContext().setAccessibleName("ConditionTable");
		_conditionTable.setShowGrid(false);
		// Columns are built by hand below; auto-creation would replace them with columns derived
		// from the model.
		_conditionTable.setAutoCreateColumnsFromModel(false);
		
		FilterEditor	editor = new FilterEditor();
		
		String[]	headers = { VisualProxy._labels.getString("Parameter"), VisualProxy._labels.getString("Operation"), VisualProxy._labels.getString("Value") };
		int[]		widths = { 200, 125, 125};
		
		for(int i = 0;i < 3;i++)
		{
			TableColumn	TC = new TableColumn(i);
			
			TC.setHeaderValue(headers[i]);
			TC.setHeaderRenderer(_headerRenderer);
			TC.setCellRenderer(_tableRenderer);
			TC.setCellEditor(editor);
			TC.setPreferredWidth(widths[i]);
			
			_conditionTable.addColumn(TC);
			// The model needs a matching column for every view column, or addRow would not carry
			// all four components.
			model.addColumn(TC.getIdentifier());
		}
		
		TableColumn	TC = new TableColumn(3);
		
		TC.setHeaderValue("");
		TC.setHeaderRenderer(_headerRenderer);
		TC.setCellRenderer(_tableRenderer);
		TC.setCellEditor(editor);
		// The delete column is capped at the icon width plus 5 pixels of padding.
		TC.setMaxWidth(DELETE_ICON.getIconWidth() + 5);
		
		_conditionTable.addColumn(TC);
		model.addColumn(TC.getIdentifier());
		
		JScrollPane	sp = new JScrollPane(_conditionTable);
		
		sp.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5), BorderFactory.createLineBorder(Color.black)));
		sp.getViewport().setBackground(Color.white);
		sp.setBackground(Color.white);
		
		add(sp, BorderLayout.CENTER);
		
		// Runs last because refresh needs _conditionTable and _newButton to exist.
		refresh(data);
	}
	
	/**
	 *  The editor which manages the contents of this table.
	 */
	
	class FilterEditor extends AbstractCellEditor implements TableCellEditor
	{
		/**
		 *  The current value in this cell.
		 */
		
		Object	_value;
		
		/**
		 *  Gets the cell's editor.
		 *
		 *  @param table The JTable that is asking the editor to edit; can be null
		 *  @param value The value of the cell to be edited; it is up to the specific implementation to handle null values.
		 *  @param isSelected  true if the cell is to be rendered with highlighting
		 *  @param row   the row of the cell being edited
		 *  @param column the column of the cell being edited
		 *  @return  the editor for this row/column
		 */
 
		public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
			// Editing works on the same component stored in the model, so no separate value needs
			// copying back.
			_value = value;
			
			return((Component)value);
		}
		
		/**
		 *  Gets the value from the current cell editor component.
		 *
		 *  @return  the value currently being displayed by the cell editor component.
		 */
		
		public Object getCellEditorValue() {
			return _value;
		}
	}
	
	/**
	 *  Represents a filter condition with a parameter, operation, and parameter value.
	 */
	
	class FilterCondition implements ActionListener, MVEventListener {
		/**
		 *  The parameter combo box; contains all of the parameters which may be filtered.
		 */
		
		LimitedWidthComboBox		_parameter = new LimitedWidthComboBox(new SortedComboBoxModel());
				
		/**
		 *  The panel containing the current operation's value.
		 */
		
		AdvancedFilterValue		_currentValue;
		
		/**
		 *  The panel containing the current value component.
		 */
		
		JPanel					_valuePanel;
		
		/**
		 *  The operations combo box.
		 */
		
		LimitedWidthComboBox		_operation = new LimitedWidthComboBox();
		
		/**
		 *  This condition's accessibility index.
		 */
		
		int						_accessibilityIndex;
	
		/**
		 *  Consumes all of the events coming from the UI components which have been registered with this object.
		 *
		 *  @param e  the ActionEvent which occurs.
		 */
 
		public void actionPerformed(ActionEvent e) {
			eventOccurred(this, new String(), 2);
		}

		/**
		 *  Consumes all of the events coming from the UI components which have been registered with this object.
		 *
		 *  @param source   the source of the event.
		 *  @param data     the data associated with this event.
		 *  @param event    the event identifier.
		 *	@return  true if this event was consumed; false if it should be percolated up to the panels above this one.
		 */
 
		public boolean eventOccurred(Object source, Object data, int event) {
			// A condition is complete only when a parameter is chosen and its value yields a
			// non-empty filter.
			if((_parameter.getSelectedIndex() != -1) && (_currentValue.getFilter().length() > 0))
			{
				_incompleteConditions.remove(FilterCondition.this);
			}
			else if(!_incompleteConditions.contains(FilterCondition.this))
			{
				_incompleteConditions.add(FilterCondition.this);
			}
			
			// New stays disabled while any condition is incomplete, so at most one blank condition
			// is added at a time.
			_newButton.setEnabled(_incompleteConditions.size() == 0);
			
			broadcastEvent();
			
			return(true);
		}
		
		/**
		 *  Gets the filter for this condition.
		 *
		 *  @return  The string representation of this condition, or null if no parameter has been selected.
		 */

		protected String getFilter()
		{
			return((_parameter.getSelectedIndex() != -1) ? _currentValue.getFilter() : null);
		}
		
		/**
		 *  Handles the deletion of this filter.
		 */
		
		protected void onDelete()
		{
			if(_conditionTable.isEditing())
			{
				_conditionTable.getCellEditor().stopCellEditing();
			}
			
			shutDown();
			
			((DefaultTableModel)_conditionTable.getModel()).removeRow(_conditions.indexOf(FilterCondition.this));
			_incompleteConditions.remove(this);
			// removeRow above looked up the row by this condition's position in _conditions, so it
			// must leave _conditions only afterwards. Rows and _conditions stay index-aligned.
			_conditions.remove(FilterCondition.this);
			
			_newButton.setEnabled(_incompleteConditions.size() == 0);
			_filterTopPanel.setConditions(_conditions.size());
			
			broadcastEvent();
		}
		
		/**
		 *  Handles selection of characteristics in the parameter combo box.
		 */
	
		protected void onParameterSelection()
		{
			// The old value proxy is shut down before it is replaced.
			_currentValue.shutDown();
			
			// The combo shows display labels; the map turns the label back into the dotted
			// characteristic key.
			String	characteristic = (String)_characteristics.get((String)_parameter.getSelectedItem());
			
			try
			{
				// A characteristic may name its own value proxy class in the core resources.
				// Otherwise the standard value is used.
				_currentValue = (AdvancedFilterValue)_conduit.requestVisualProxy(VisualProxy._core.getValue("AdvancedFilterPanel.useProxy." + characteristic), characteristic);
			}
			catch(MissingResourceException me)
			{
				_currentValue = (AdvancedFilterValue)_conduit.requestVisualProxy("clientui.filter.AdvancedFilterStandardValue", characteristic);
			}
			
			_currentValue.setAccessibleIndex(_accessibilityIndex);
			// Value changes (event 2) come back to eventOccurred so completeness is recomputed.
			_currentValue.registerForEvent(2, this);
			_currentValue.setFont(NORMAL_FONT);
			
			_valuePanel.removeAll();
			_valuePanel.add(_currentValue, BorderLayout.CENTER);

			// Detached while the items are rebuilt so that clearing and refilling do not broadcast
			// intermediate selections.
			_operation.removeActionListener(this);
			_operation.removeAllItems();
		
			for(Iterator i = _currentValue.getOperations().iterator();i.hasNext();)
			{
				_operation.addItem(i.next());
			}
			
			_operation.setSelectedItem(_currentValue.getOperation());
			_operation.addActionListener(this);
			_operation.setEnabled(true);
			
			_conditionTable.revalidate();
			_conditionTable.repaint();
		}
		
		/**
		 *  Sets up the condition from the specified data.
		 *
		 *  @param pieces  The LinkedList containing the compiled query string.
		 *  @param index    The location in the token list where this condition should begin.
		 *  @return         The location of the next token to parse.
		 */
		
		protected int setFilter(LinkedList pieces, int index)
		{
			String	temp = (String)pieces.get(index);
			
			for(Enumeration e = _characteristics.keys();e.hasMoreElements();)
			{
				String	characteristic = (String)e.nextElement();
				
				// Matches on the ending of the dotted key. The first hit in Hashtable order wins.
				// If nothing matches, index is returned unchanged.
				if(!((String)_characteristics.get(characteristic)).endsWith(temp))
				{
					continue;
				}
				
				// We have the characteristic, now hunt for the operation
				
				_parameter.removeActionListener(FilterCondition.this);
				// Selecting the item still fires the item listener, so onParameterSelection builds
				// the matching value proxy before the next line uses it. Only the action listener
				// is detached, so no event 2 broadcast happens mid-parse.
				_parameter.setSelectedItem(characteristic);
				_parameter.addActionListener(FilterCondition.this);
			
				index = _currentValue.setFilter(pieces, index + 1);
				
				// At this point, we have assembled the value array, so we can now align the operation
				
				_operation.removeActionListener(this);
				_operation.setSelectedItem(_currentValue.getOperation());
				_operation.addActionListener(this);
				
				break;
			}
			
			return(index);
		}
		
		/**
		 *  Shuts down this condition.
		 */
		
		protected void shutDown()
		{
			_currentValue.shutDown();
		}
	
		/**
		 *  FilterCondition constructor.  Creates all GUI elements of this FilterCondition and adds them to the condition table.
		 *
		 *  @param accessibilityIndex The accessibility index to associate with this condition.
		 */
		
		protected FilterCondition(int accessibilityIndex)
		{
			_accessibilityIndex = accessibilityIndex;
			
			// A snapshot of the parameters when the condition is created; later additions to
			// _characteristics are not seen.
			Vector	parameters = new Vector(_characteristics.size(), 1);
			
			for(Enumeration i = _characteristics.keys();i.hasMoreElements();)
			{
				parameters.addElement((String)i.nextElement());
			}

			_parameter.getAccessibleContext().setAccessibleName("Parameter " + _accessibilityIndex);
			((SortedComboBoxModel)_parameter.getModel()).addItems(parameters);
			_parameter.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createEmptyBorder(5, 0, 0, 0), _parameter.getBorder()));
			_parameter.setBackground(Color.white);
			_parameter.addActionListener(this);
			_parameter.setFont(NORMAL_FONT);
			_parameter.addItemListener(new ItemListener() {
				public void itemStateChanged(ItemEvent e) {
					onParameterSelection();
				}
			});
			
			_operation.getAccessibleContext().setAccessibleName("Operation " + _accessibilityIndex);
			_operation.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createEmptyBorder(5, 0, 0, 0), _operation.getBorder()));
			_operation.setBackground(Color.white);
			_operation.setRenderer(new DefaultListCellRenderer() {
				public Component getListCellRendererComponent(JList list, Object object, int index, boolean isSelected, boolean cellHasFocus) {
					// Operations are stored as resource keys and shown through their labels.
					return super.getListCellRendererComponent(list, object != null ? VisualProxy._labels.getString((String)object) : object, index, isSelected, cellHasFocus);
				}
			});
			_operation.setFont(NORMAL_FONT);
			// Stays disabled until a parameter has been chosen.
			_operation.setEnabled(false);
			_operation.addActionListener(this);
			_operation.addItemListener(new ItemListener() {
				public void itemStateChanged(ItemEvent e) {
					// The chosen operation is pushed into the value so its filter text follows.
					_currentValue.setOperation((String)_operation.getSelectedItem());
				}
			});
			
			_valuePanel = new JPanel() {
				public void setEnabled(boolean b)
				{
					// Forwards enabling to the children without calling super, so the renderer's
					// setEnabled reaches the widgets inside.
					for(int i = 0;i < getComponentCount();i++)
					{
						getComponent(i).setEnabled(b);
					}
				}
			};
			
			_valuePanel.getAccessibleContext().setAccessibleName("Value " + _accessibilityIndex);
			_valuePanel.setLayout(new BorderLayout());
			_valuePanel.setBorder(BorderFactory.createEmptyBorder(5, 0, 0, 0));
			_valuePanel.setBackground(Color.white);
			
			// A placeholder until a parameter is chosen; getFilter returns null in that state.
			_currentValue = new AdvancedFilterValue();
			_currentValue.setFont(NORMAL_FONT);
			_valuePanel.add(_currentValue, BorderLayout.CENTER);
			
			JButton	deleteButton = new JButton(DELETE_ICON);
			
			deleteButton.getAccessibleContext().setAccessibleName("DeleteButton " + _accessibilityIndex);
			deleteButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					onDelete();
				}
			});
			
			JPanel	p = new JPanel() {
				public void setEnabled(boolean b)
				{
					for(int i = 0;i < getComponentCount();i++)
					{
						getComponent(i).setEnabled(b);
					}
				}
			};
			
			p.getAccessibleContext().setAccessibleName("Delete " + _accessibilityIndex);
			p.setBackground(Color.white);
			p.setBorder(BorderFactory.createEmptyBorder(5, 0, 0, 0));
			p.setLayout(new BorderLayout());
			p.add(deleteButton);
			
			((DefaultTableModel)_conditionTable.getModel()).addRow(new Object[] { _parameter, _operation, _valuePanel, p });
			
			// One row height is shared by all rows. It grows to fit the combo box plus the 5-pixel
			// top border and never shrinks.
			if(_conditionTable.getRowHeight() < _parameter.getPreferredSize().height + 5)
			{
				_conditionTable.setRowHeight(_parameter.getPreferredSize().height + 5);
			}
		}
	}
}
