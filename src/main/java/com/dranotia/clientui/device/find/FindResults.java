/*
 * Shows the devices of one server-side folder as a sorted, selectable list and reports selection
 * changes to other panels. refresh picks the folder and capability, and setFilter picks the
 * filter. Conduit calls run in runnables posted with _threadId, and every Swing change is queued
 * with SwingUtilities.invokeLater. A non-trivial filter puts a "CreateTempFolder" folder between
 * the folder and the list, and a non-trivial capability adds a second temp folder whose contents
 * mark labels capable. The event method turns folder events into changes to _devices and the
 * model, and any conduit failure disables the panel. Selection is debounced by _timer and
 * broadcast as ';'-joined ids with event type 0; folder changes go out as type 1.
 */
package com.dranotia.clientui.device.find;

import com.dranotia.clientui.AddObserverAdapter;
import com.dranotia.clientui.EventListener;
import com.dranotia.clientui.MVEventListener;
import com.dranotia.clientui.MVPanel;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.OutputConduitException;
import com.dranotia.clientui.RemoveObserverAdapter;
import com.dranotia.clientui.RemoveObserverException;
import com.dranotia.clientui.RuleAdapter;
import com.dranotia.clientui.VisualProxy;
import com.dranotia.util.ImageLoader;
import com.dranotia.util.PopupMenuManager;
import com.dranotia.util.SortedListModel;

import core.Element;
import core.ElementIterator;
import core.ListElem;
import core.MapElem;
import core.OneMapElem;
import core.StringElem;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import java.io.IOException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Random;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListSelectionModel;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.ListModel;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class FindResults extends MVPanel implements EventListener, ListSelectionListener, ListDataListener {
    
    
	/**
	 * Default selection-broadcast delay in milliseconds, used when props has no "BroadcastDelay".
	 */
	static int BROADCAST_DELAY = 1100;
    
    
    /**
     * Applied once per DeviceLabel in its constructor through super.setFont, because DeviceLabel
     * discards every later setFont call.
     */
    static Font DEVICELIST_FONT = new Font("SansSerif", Font.PLAIN, 11);    
    
    String _title = null;
    JLabel _titleLabel;
    /**
     * When selection is enabled, the constructor also installs this SortedListModel as the list's
     * selection model, so one object holds both rows and selection.
     */
    JList _deviceList = new JList(new SortedListModel());
    JButton _selectAllCapable = null;
    /**
     * Maps device id to its DeviceLabel; its keys are the devices currently listed and observed
     * for "nameChange". It is changed on the conduit thread, while the list model is changed later
     * on the Swing thread.
     */
    HashMap _devices = new HashMap(50);
    /**
     * Newline-terminated filter terms; "true\n" means no filter.
     */
    String _filter;
    /**
     * "true\n" marks every device capable and "false\n" marks none; anything else is a list of
     * newline-terminated terms for a capability temp folder.
     */
    String _capability;
    /**
     * Created only when selection is enabled.
     */
    Timer _timer;
    /**
     * Folder chosen by refresh, or null when no folder is attached.
     */
    String _folder = null;
    /**
     * Temp folder built from _folder and _filter. While it exists, membership events come from it
     * instead of from _folder.
     */
    String _filteredFolder = null;
    /**
     * Temp folder built from _filteredFolder, or from _folder when there is no filtered folder.
     * Its events set only the capable flag of labels.
     */
    String _capableFolder = null;
    VisualProxy _filterSelectionPanel = null;
    /**
     * The constructor replaces this value with oConduit.getFreeThread(); it is the id passed to
     * every _conduit.post call here.
     */
    int _threadId = new Random(System.currentTimeMillis()).nextInt(10);
    /**
     * When true, broadcastFolderEvent appends the filtered folder to the folder name.
     */
    boolean _broadcastFilteredFolders;


    /**
     * Icons keyed by each name under "DeviceNode" in the core settings; setFamilyId reads the
     * "PrintServer", "Printer" and "SNMPPrinter" entries.
     */
    static Hashtable _icons = new Hashtable(5);

    static {
	// An IOException ends the loop at that key, so later keys get no icon, and the error is only
	// printed.
	try {
	    Enumeration enumeration = VisualProxy._core.getKeys("DeviceNode");
	    while (enumeration.hasMoreElements()) {
		String key = (String) enumeration.nextElement();
		_icons.put(key, new ImageIcon(ImageLoader.getImage(VisualProxy._core.getValue("DeviceNode." + key))));
	    }
	}
	catch (IOException e) {
	    System.err.println("Error loading FindResults icons: " + e.getMessage());
	}
    }
    



    /**
     * Each list element is its own renderer: the list's cell renderer hands rendering to the
     * value, so text, icon and capable flag all live on the element.
     */
    static class DeviceLabel extends DefaultListCellRenderer {
	String _id;
	boolean _capable;

	public void paint(Graphics g) {
	    super.paint(g);

	    // A device that is not capable is struck through with a line at half its preferred height,
	    // across its preferred width.
	    if (!_capable) {
		Dimension preferredSize = getPreferredSize();
		g.drawLine(0, preferredSize.height / 2, preferredSize.width, preferredSize.height / 2);
	    }
	}

	/**
	 * DefaultListCellRenderer sets the list's font on every render; discarding that call keeps
	 * DEVICELIST_FONT.
	 */
	public void setFont(Font font) {
	    // Ignored; the font is set once in the constructor.
	}

	/**
	 * Without this override, each render would replace the icon from setFamilyId, because the
	 * default renderer sets an icon only for Icon values and null otherwise.
	 */
	public void setIcon(Icon icon) {
	    // Ignore, will set in result to setFamilyId() call.
	}
    
	public String toString() {
	    return getText();
	}

	protected String getId() {
	    return _id;
	}

	protected boolean isCapable() {
	    return _capable;
	}

	protected void setCapable(boolean b) {
	    _capable = b;
	}



	/**
	 * Example ranges: -2 or below gives "PrintServer", 0 to 65535 gives "Printer", and -1 or 65536
	 * and above gives "SNMPPrinter".
	 */
	protected void setFamilyId(int familyId) {
	    String iconKey;
	    if (familyId < -1)
		iconKey = "PrintServer";
	    else if (familyId > -1 && familyId < 65536)
		iconKey = "Printer";
	    else
		iconKey = "SNMPPrinter";

	    super.setIcon((ImageIcon)_icons.get(iconKey));
	}


	protected DeviceLabel(FindResults parent, String id) {
	    super();
	    owner = parent;

	    // New labels start capable only under "true\n"; in every other case the capability
	    // folder's events must set the flag.
	    _capable = owner._capability.equals("true\n");
	    _id = id;
	    // Placeholder text until the getName result arrives through the getData callback in event.
	    setText(VisualProxy._labels.getString("Loading..."));
	    super.setFont(DEVICELIST_FONT);
	}

	private final FindResults owner;
    }

    /**
     * Sets the title to _title, with the row count appended while a folder is attached: "Devices"
     * with 12 rows gives "Devices (12)". refresh calls it with null, and the event is never read.
     */
    public void contentsChanged(ListDataEvent e) {
	// only invoked when title != null

	_titleLabel.setText(_title + (_folder != null ? " (" + _deviceList.getModel().getSize() + ")" : ""));
	_titleLabel.revalidate();  // queue for paint as part of repaint manager cycle
	_titleLabel.repaint();
    }


    /**
     * Handles one conduit notification on the conduit thread. Checks run in this order: folder
     * removal, a device rename (nodeName is then the device id), membership events from _folder or
     * _filteredFolder, and anything else, which comes from the capability folder. _folder is read
     * when the runnable runs, not when the event arrives.
     */
    public void event(String nodeName, final String eventName, final Element e) {
	_conduit.post(_threadId, new Runnable() {
		public void run() {
		    if (eventName.equals("folderBeingRemoved")) {
			try {
			    // A failure to remove observers disables the whole panel.
			    disassociateWithFolder();
			} catch (RemoveObserverException e2) {
			    SwingUtilities.invokeLater(new Runnable() {
				    public void run() {
					setEnabled(false);
				    }
				});
			}
		    }

		    else if (eventName.equals("nameChange")) {
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
				    // Detached so that re-sorting and restoring the selection do not restart the
				    // broadcast timer.
				    _deviceList.removeListSelectionListener(FindResults.this);
				    try {
					// Selection is saved as label objects because setItemChanged may move the
					// renamed label; the labels are then selected again at their new indices.
					Object[] oldSelection = _deviceList.getSelectedValues();
					JLabel deviceLabel = (DeviceLabel) _devices.get(nodeName);
					deviceLabel.setText(e.stringValue());
					SortedListModel model = (SortedListModel) _deviceList.getModel();
					model.setItemChanged(deviceLabel);
					int[] selectedIndices = new int[oldSelection.length];
					for (int i = 0; i < oldSelection.length; i++) {
					    selectedIndices[i] = model.getIndexOf(oldSelection[i]);
					}
					_deviceList.setSelectedIndices(selectedIndices);
				    } catch (NullPointerException ex) {
					// no label for this device
				    }
				    _deviceList.addListSelectionListener(FindResults.this);
				}
			    });
		    }
    
		    else if (nodeName.equals(_folder) || nodeName.equals(_filteredFolder)) {
			if (eventName.equals("newDevices")) {
			    // Only ids not yet in _devices get a label, so a repeated newDevices event adds no
			    // duplicate rows.
			    Vector newLabels = new Vector(e.getNumChildren(), 1);
			    ElementIterator iterator = e.iterator();
			    while (iterator.hasNext()) {
				String id = iterator.next().stringValue();
				if (!_devices.containsKey(id)) {
				    DeviceLabel deviceLabel = new DeviceLabel(FindResults.this, id);
				    _devices.put(id, deviceLabel);
				    newLabels.addElement(deviceLabel);
				}
			    }
			    // Nothing more is done when every id was already known.
			    if (newLabels.size() > 0) {
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
					    ((SortedListModel) _deviceList.getModel()).addItems(newLabels);
					    _deviceList.revalidate();  // queue for paint as part of repaint manager cycle
					    _deviceList.repaint();
					}
				    });
				// This loop walks every id in the event, known ones included. It asks for three
				// paths per id, hence the capacity of three times the child count.
				Vector dataPaths = new Vector(e.getNumChildren()*3, 1);
				Vector nodeNames = new Vector(e.getNumChildren(), 1);
				ElementIterator ids = e.iterator();
				while (ids.hasNext()) {
				    String id = ids.next().stringValue();
				    nodeNames.addElement(id);
				    dataPaths.addElement(id + ".getName");
				    dataPaths.addElement(id + ".configuration.summary.modelName");
				    dataPaths.addElement(id + ".familyId");
				}
      
				// Renames of these devices come back through event as "nameChange", with the
				// device id as nodeName.
				_conduit.addObserver(nodeNames, "nameChange", FindResults.this, new AddObserverAdapter());
				_conduit.getData(dataPaths, new RuleAdapter() {
					public void done() {
					    if (invocationFailed()) {
						SwingUtilities.invokeLater(new Runnable() {
							public void run() {
							    setEnabled(false);
							}
						    });
					    }
					    else {
						final Element result = getResult();
						SwingUtilities.invokeLater(new Runnable() {
							public void run() {
							    // On the Swing thread, each named label moves to its sorted place at once.
							    ElementIterator i = result.iterator();
							    while (i.hasNext()) {
								OneMapElem device = (OneMapElem) i.next();
								String id = device.getKey();
								try {
								    Element name = (Element) device.value();
   
								    ElementIterator values = name.iterator();
								    DeviceLabel deviceLabel = (DeviceLabel) _devices.get(id);
								    OneMapElem oneElem = (OneMapElem) values.next();
								    deviceLabel.setText(((Element) oneElem.value()).stringValue());
  
								    oneElem = (OneMapElem) values.next();

								    oneElem = (OneMapElem) values.next();
								    deviceLabel.setFamilyId(((Element) oneElem.value()).intValue());
								} catch (NullPointerException ex) {
								    // no such mapping because device must have subsequently been removed
								}
							    }
							}
						    });
					    }
					}
				    });
			    }
			}
    
			else {
			    // Any membership event other than newDevices (that is, devicesRemoved) is handled
			    // here. Labels leave _devices at once, but leave the model only later on the Swing
			    // thread; an unknown id adds a null to the removal list.
			    LinkedList removedDeviceLabels = new LinkedList();
			    Vector nodes = new Vector(e.getNumChildren(), 1);
			    ElementIterator iterator = e.iterator();
			    while (iterator.hasNext()) {
				String nodeName = iterator.next().stringValue();
				removedDeviceLabels.add(_devices.get(nodeName));
				_devices.remove(nodeName);
				nodes.addElement(nodeName);
			    }
			    if (nodes.size() > 0) {
				// Rename observers are dropped only when the event named at least one device.
				_conduit.removeObserver(nodes, "nameChange", FindResults.this, new RemoveObserverAdapter());
			    }
			    SwingUtilities.invokeLater(new Runnable() {
				    public void run() {
					SortedListModel model = (SortedListModel) _deviceList.getModel();
					Iterator iterator = removedDeviceLabels.iterator();
					while (iterator.hasNext()) {
					    model.removeItem(iterator.next());
					}
					_deviceList.revalidate();  // queue for paint as part of repaint manager cycle
					_deviceList.repaint();
				    }
				});
			}
		    }
    
		    else {
			// The capability folder's newDevices marks the listed known devices capable, and any
			// other event from it marks them not capable; ids not in _devices are ignored.
			ElementIterator iterator = e.iterator();
			while (iterator.hasNext()) {
			    String id = iterator.next().stringValue();
			    if (_devices.containsKey(id)) {
				DeviceLabel deviceLabel = (DeviceLabel) _devices.get(id);
				deviceLabel.setCapable(eventName.equals("newDevices"));
			    }
			}
			_deviceList.revalidate();  // queue for paint as part of repaint manager cycle
			_deviceList.repaint();
		    }
		}
	    });
    }


    /**
     * Returns true whenever super accepts the event, whatever its type. A type 0 event from
     * another panel carries ';'-joined ids: "a;c" selects the rows holding the labels of a and c,
     * unknown ids are ignored, and the panel's own broadcasts are skipped.
     */
    public boolean eventOccurred(Object source, Object data, int eventType) {
	if (super.eventOccurred(source, data, eventType)) {
	    if (source != this) {
		if (eventType == 0) {
		    StringTokenizer st = new StringTokenizer((String) data, ";");
		    LinkedList deviceLabels = new LinkedList();
		    while (st.hasMoreTokens()) {
			String id = st.nextToken();
			DeviceLabel deviceLabel = (DeviceLabel) _devices.get(id);
			if (deviceLabel != null) {
			    deviceLabels.add(deviceLabel);
			}
		    }
		    // Grows the array by one for each match, so indices come out in ascending model order.
		    int[] newSelection = new int[0];
		    SortedListModel model = (SortedListModel) _deviceList.getModel();
		    for (int i = 0; i < model.getSize(); i++) {
			if (deviceLabels.contains(model.getElementAt(i))) {
			    int[] tmp = new int[newSelection.length+1];
			    for (int j = 0; j < newSelection.length; j++) {
				tmp[j] = newSelection[j];
			    }
			    tmp[newSelection.length] = i;
			    newSelection = tmp;
			}
		    }
		    // Detached so that applying an incoming selection does not start a broadcast back out.
		    _deviceList.removeListSelectionListener(FindResults.this);
		    _deviceList.setSelectedIndices(newSelection);
		    _deviceList.addListSelectionListener(FindResults.this);
		    _deviceList.repaint();
		}
    
	    }
	    return true;
	}
	return false;
    }
  
    /**
     * Rows added change the count shown in the title.
     */
    public void intervalAdded(ListDataEvent e) {
	// only invoked when title != null
      
	contentsChanged(e);
    }


    /**
     * Rows removed change the count shown in the title.
     */
    public void intervalRemoved(ListDataEvent e) {
	// only invoked when title != null

	contentsChanged(e);
    }


    /**
     * criteria is a Hashtable with optional "Capability" and "Folder" keys. A new capability is
     * stored at once but applied only while a folder is attached. A new folder is handled on the
     * conduit thread: the same folder does nothing, while an empty string detaches the panel and
     * attaches nothing.
     */
    public void refresh(Object criteria) {
	Hashtable attributes = (Hashtable) criteria;
	if (attributes.containsKey("Capability")) {
	    _capability = (String) attributes.get("Capability");
    
	    if (_folder != null) {
		_conduit.post(_threadId, new Runnable() {
			public void run() {
			    setCapability();
			}
		    });
	    }
	}
	if (attributes.containsKey("Folder")) {
	    final String newFolder = (String) attributes.get("Folder");
    
	    _conduit.post(_threadId, new Runnable() {
		    public void run() {
			if (!newFolder.equals(_folder)) {
			    try {
				disassociateWithFolder();
				if (newFolder.length() > 0) {
				    _folder = newFolder;
				    _conduit.addObserver(_folder, "folderBeingRemoved", FindResults.this);
				    // Any filter other than "true\n" puts a temp folder between the folder and the
				    // list.
				    if (!_filter.equals("true\n")) {
					// build list elem from the newline-separated filter terms
					ListElem filter = new ListElem();
					// Delimiters are returned, so each "\n" closes a term and text after the last
					// newline is dropped: "a\n\nb\n" yields "a", "" and "b".
					StringTokenizer tokenizer = new StringTokenizer(_filter, "\n", true);
					String term = "";
					while (tokenizer.hasMoreTokens()) {
					    String s = tokenizer.nextToken();
					    if (s.equals("\n")) {
						filter.add(term);
						term = "";
					    }
					    else {
						term = s;
					    }
					}

    
					MapElem params = new MapElem();
					params.addChild("filter", filter);
					params.addChild("folder", new StringElem(_folder));
      
					// The rule's string result is the name of the new temp folder.
					_filteredFolder = _conduit.callRule("CreateTempFolder", new ListElem().add(params)).stringValue();
      
					_conduit.addObserver(_filteredFolder, "newDevices", FindResults.this);
					_conduit.addObserver(_filteredFolder, "devicesRemoved", FindResults.this);
					// Seeds the list with the devices already present; event posts its work to the
					// conduit rather than running it here.
					event(_filteredFolder, "newDevices", _conduit.callMethod(_filteredFolder, "getDevices"));
					// Runs after the filtered folder exists, so the capability folder is built on
					// top of it.
					setCapability();
				    }
				    else {
					_conduit.addObserver(_folder, "newDevices", FindResults.this);
					_conduit.addObserver(_folder, "devicesRemoved", FindResults.this);
					event(_folder, "newDevices", _conduit.callMethod(_folder, "getDevices"));
					setCapability();
				    }
				}
        
				// Runs even when newFolder is empty, so other lists are told that the panel is
				// detached (an empty folder string).
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
					    if (_title != null) {
						contentsChanged(null); // update title
					    }
					    broadcastFolderEvent(); // let other lists know we've changed folders
					}
				    });
			    }
			    catch (OutputConduitException e) {
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
					    setEnabled(false);
					}
				    });
			    }
        
			}
		    }
		});
	}
    }


    /**
     * Disabling the panel is how every conduit failure in this class is reported, so the title,
     * button, list and filter panel are all included.
     */
    public void setEnabled(boolean b) {
	super.setEnabled(b);
	if (_title != null)
	    _titleLabel.setEnabled(b);
	if (_selectAllCapable != null)
	    _selectAllCapable.setEnabled(b);
	_deviceList.setEnabled(b);
	if (_filterSelectionPanel != null)
	    ((JComponent)_filterSelectionPanel).setEnabled(b);
    }


    /**
     * The filter panel is shut down at once, without waiting for the posted detach to run.
     */
    public void shutDown() {
	super.shutDown();

	_conduit.post(_threadId, new Runnable() {
		public void run() {
		    try {
			disassociateWithFolder();
		    }
		    catch (RemoveObserverException e) {
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
				    setEnabled(false);
				}
			    });
		    }
		}
	    });

	if (_filterSelectionPanel != null)
	    _filterSelectionPanel.shutDown();
    }




    public void valueChanged(ListSelectionEvent e) {
	// The timer debounces selection: a broadcast goes out only after the delay (1100 ms by
	// default) passes with no further change. It is restarted only when every index in the changed
	// range that is still in the list holds a label still in _devices; indices past its end are rows
	// that have gone.
	if (!e.getValueIsAdjusting()) {
	    boolean restart = true;

	    for (int index = e.getFirstIndex(); index <= e.getLastIndex() && index < _deviceList.getModel().getSize(); index++) {
		if (_devices.containsValue(_deviceList.getModel().getElementAt(index))) {
		    restart = true;
		}
		else {
		    restart = false;
		    break;
		}
	    }
      
	    if (restart) {
		_timer.restart();
	    }
	}
    }


    /**
     * Joins the selected ids in selection order, for example "a;b", or "" when nothing is
     * selected, and sends them as event type 0.
     */
    protected void broadcastDeviceEvent() {
	String ids = "";
	Object[] selectedValues = _deviceList.getSelectedValues();
	for (int i = 0; i < selectedValues.length; i++) {
	    ids = ids + (ids.length() > 0 ? ";" : "") + ((DeviceLabel) selectedValues[i]).getId();
	}
	eventOccurred(this, ids, 0);
    }
  
  
    /**
     * Sends "F;T" when a filtered folder T exists and broadcasting it is enabled, "F" otherwise,
     * and "" when no folder is attached.
     */
    protected void broadcastFolderEvent() {
	eventOccurred(this, (_folder != null ? _folder + (_filteredFolder != null && _broadcastFilteredFolders ? ";" + _filteredFolder : "") : new String()), 1);
    }


    /**
     * The popup's items come from PopupMenuManager for the same ';'-joined selected ids.
     */
    protected JPopupMenu getPopup() {
	String ids = "";
	Object[] selectedValues = _deviceList.getSelectedValues();
	for (int i = 0; i < selectedValues.length; i++) {
	    ids = ids + (ids.length() > 0 ? ";" : "") + ((DeviceLabel) selectedValues[i]).getId();
	}
	return PopupMenuManager.getPopupMenu(ids);
    }
  
  
    /**
     * Setting the selection goes through valueChanged, so a broadcast of the capable devices
     * follows after the timer delay.
     */
    protected void onSelectAllCapable() {
	ListModel model = _deviceList.getModel();
	LinkedList capableIndicies = new LinkedList();
	for (int i = 0; i < model.getSize(); i++) {
	    if (((DeviceLabel) model.getElementAt(i)).isCapable()) {
		capableIndicies.add(new Integer(i));
	    }
	}
	int[] newSelection = new int[capableIndicies.size()];
	Iterator iterator = capableIndicies.iterator();
	int i = 0;
	while (iterator.hasNext()) {
	    newSelection[i] = ((Integer) iterator.next()).intValue();
	    i++;
	}
	_deviceList.setSelectedIndices(newSelection);
	_deviceList.revalidate();
	_deviceList.repaint();
    }
  
  
    /**
     * Switching to "true\n" undoes filtering only when both a folder and a filtered folder exist.
     * The list is emptied, both temp folders are destroyed, and membership is observed on the
     * folder itself again.
     */
    protected void setFilter(String newFilter) {
	try {
	    if (newFilter.equals("true\n")) {
		// no filter: drop the filtered folder and listen on the folder directly
		_filter = newFilter;
    
		if (_folder != null && _filteredFolder != null) {
		    _devices.clear();
		    SwingUtilities.invokeLater(new Runnable() {
			    public void run() {
				((SortedListModel) _deviceList.getModel()).removeAllItems();
				_deviceList.revalidate();
				_deviceList.repaint();
			    }
			});
		    // The capability folder is built on the filtered folder, so it must go first and is
		    // rebuilt on the plain folder by setCapability.
		    if (_capableFolder != null) {
			_conduit.removeObserver(_capableFolder, "newDevices", this);
			_conduit.removeObserver(_capableFolder, "devicesRemoved", this);
			_conduit.callRule("DestroyTempFolder", new ListElem().add(_capableFolder));
			_capableFolder = null;
		    }
		    _conduit.removeObserver(_filteredFolder, "newDevices", this);
		    _conduit.removeObserver(_filteredFolder, "devicesRemoved", this);
		    _conduit.callRule("DestroyTempFolder", new ListElem().add(_filteredFolder));
		    _filteredFolder = null;
		    _conduit.addObserver(_folder, "newDevices", this);
		    _conduit.addObserver(_folder, "devicesRemoved", this);
		    event(_folder, "newDevices", _conduit.callMethod(_folder, "getDevices"));
		    setCapability();
		}
	    }


	    else {
		// With no folder attached, the filter is only stored, for refresh to use later.
		_filter = newFilter;
    
		if (_folder != null) {
		    // build list elem from the newline-separated filter terms
		    ListElem filter = new ListElem();
		    StringTokenizer tokenizer = new StringTokenizer(_filter, "\n", true);
		    String term = "";
		    while (tokenizer.hasMoreTokens()) {
			String s = tokenizer.nextToken();
			if (s.equals("\n")) {
			    filter.add(term);
			    term = "";
			}
			else {
			    term = s;
			}
		    }
    

		    // The first real filter moves membership observation from the folder to a new temp
		    // folder. A later filter changes the existing temp folder in place, keeping the list
		    // and the capability folder.
		    if (_filteredFolder == null) {
			_devices.clear();
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
				    ((SortedListModel) _deviceList.getModel()).removeAllItems();
				    _deviceList.revalidate();
				    _deviceList.repaint();
				}
			    });
			if (_capableFolder != null) {
			    _conduit.removeObserver(_capableFolder, "newDevices", this);
			    _conduit.removeObserver(_capableFolder, "devicesRemoved", this);
			    _conduit.callRule("DestroyTempFolder", new ListElem().add(_capableFolder));
			    _capableFolder = null;
			}
			_conduit.removeObserver(_folder, "newDevices", this);
			_conduit.removeObserver(_folder, "devicesRemoved", this);
			MapElem params = new MapElem();
			params.addChild("filter", filter);
			params.addChild("folder", new StringElem(_folder));
    
			_filteredFolder = _conduit.callRule("CreateTempFolder", new ListElem().add(params)).stringValue();
      
			_conduit.addObserver(_filteredFolder, "newDevices", this);
			_conduit.addObserver(_filteredFolder, "devicesRemoved", this);
			event(_filteredFolder, "newDevices", _conduit.callMethod(_filteredFolder, "getDevices"));
			setCapability();
		    }
		    else {
			_conduit.callMethod(_filteredFolder, "setFilter", new ListElem().add(filter));
		    }
		}
	    }
    
	}
	catch (OutputConduitException e) {
	    SwingUtilities.invokeLater(new Runnable() {
		    public void run() {
			setEnabled(false);
		    }
		});
	}
    }


    /**
     * Does nothing when no folder is attached. Otherwise it removes observers in this order:
     * device renames, the capability folder, membership on the filtered folder or the folder
     * itself, and folder removal; it then clears _devices and, on Swing, the model.
     */
    final void disassociateWithFolder() throws RemoveObserverException {
	if (_folder != null) {
	    Vector oids = new Vector(_devices.size(), 1);
	    Iterator deviceLabels = _devices.keySet().iterator();
	    while (deviceLabels.hasNext()) {
		oids.addElement(deviceLabels.next());
	    }
	    if (oids.size() > 0) {
		_conduit.removeObserver(oids, "nameChange", this);
	    }
    
	    if (_capableFolder != null) {
		_conduit.removeObserver(_capableFolder, "newDevices", this);
		_conduit.removeObserver(_capableFolder, "devicesRemoved", this);
		_conduit.callRule("DestroyTempFolder", new ListElem().add(_capableFolder), new RuleAdapter());
		_capableFolder = null;
	    }
      

	    // Membership observers sit on the filtered folder when it exists and on the folder
	    // otherwise, matching refresh and setFilter.
	    if (_filteredFolder != null) {
		_conduit.removeObserver(_filteredFolder, "newDevices", this);
		_conduit.removeObserver(_filteredFolder, "devicesRemoved", this);
		_conduit.callRule("DestroyTempFolder", new ListElem().add(_filteredFolder), new RuleAdapter());
		_filteredFolder = null;
	    } else {
		_conduit.removeObserver(_folder, "newDevices", this);
		_conduit.removeObserver(_folder, "devicesRemoved", this);
	    }

	    
	    _conduit.removeObserver(_folder, "folderBeingRemoved", this);
	    _folder = null;
	    _devices.clear();
	    SwingUtilities.invokeLater(new Runnable() {
		    public void run() {
			((SortedListModel) _deviceList.getModel()).removeAllItems();
			_deviceList.revalidate();
			_deviceList.repaint();
		    }
		});
	}
    }
  

    /**
     * A fixed capability ("true\n" or "false\n") drops any capability folder and sets every known
     * label directly. Otherwise all labels start as not capable and a capability temp folder
     * reports which are capable; an existing capability folder just gets the new terms.
     */
    final void setCapability() {
	try {
	    if (_capability.equals("true\n") || _capability.equals("false\n")) {
		if (_capableFolder != null) {
		    _conduit.removeObserver(_capableFolder, "newDevices", this);
		    _conduit.removeObserver(_capableFolder, "devicesRemoved", this);
		    _conduit.callRule("DestroyTempFolder", new ListElem().add(_capableFolder));
		    _capableFolder = null;
		}
    
		for (Iterator iterator = _devices.values().iterator(); iterator.hasNext(); ) {
		    DeviceLabel deviceLabel = (DeviceLabel) iterator.next();
		    deviceLabel.setCapable(_capability.equals("true\n"));
		}
		_deviceList.revalidate();  // queue for paint as part of repaint manager cycle
		_deviceList.repaint();
	    }
	    else {
		// build list elem from the newline-separated capability terms
		ListElem filter = new ListElem();
		StringTokenizer tokenizer = new StringTokenizer(_capability, "\n", true);
		String term = "";
		while (tokenizer.hasMoreTokens()) {
		    String s = tokenizer.nextToken();
		    if (s.equals("\n")) {
			filter.add(term);
			term = "";
		    }
		    else {
			term = s;
		    }
		}

    
		if (_capableFolder == null) {
		    for (Iterator iterator = _devices.values().iterator(); iterator.hasNext(); ) {
			DeviceLabel deviceLabel = (DeviceLabel) iterator.next();
			deviceLabel.setCapable(false);
		    }
		    _deviceList.revalidate();  // queue for paint as part of repaint manager cycle
		    _deviceList.repaint();
      

		    MapElem params = new MapElem();
		    // Built on the filtered folder when there is one, so only devices that pass the filter
		    // can be marked capable.
		    params.addChild("folder", new StringElem(_filteredFolder != null ? _filteredFolder : _folder));
		    params.addChild("filter", filter);
    
		    _capableFolder = _conduit.callRule("CreateTempFolder", new ListElem().add(params)).stringValue();
      
		    _conduit.addObserver(_capableFolder, "newDevices", this);
		    _conduit.addObserver(_capableFolder, "devicesRemoved", this);
		    // Seeds capable flags from the devices the new folder already holds.
		    event(_capableFolder, "newDevices", _conduit.callMethod(_capableFolder, "getDevices"));
		}
		else {
		    _conduit.callMethod(_capableFolder, "setFilter", new ListElem().add(filter));
		}
	    }
	}
	catch (OutputConduitException e) {
	    SwingUtilities.invokeLater(new Runnable() {
		    public void run() {
			setEnabled(false);
		    }
		});
	}
    }



    // config keys:
    // Selection == None | Single | Multiple (default)
    // BroadcastDelay (default 1100ms)
    // BroadcastFilteredFolders (default TRUE)
    // Title (JLabel)
    // Capability
    // Filtering

    public FindResults(OutputConduit oConduit, Hashtable props) {
	super(oConduit);
	
	// Replaces the random initial thread id.
	_threadId = oConduit.getFreeThread();
	// Without a "Capability" prop, every device is shown as capable.
	_capability = (props.containsKey("Capability") ? (String)props.get("Capability") : "true\n");
	_broadcastFilteredFolders = (props.containsKey("BroadcastFilteredFolders") ? ((Boolean)props.get("BroadcastFilteredFolders")).booleanValue() : true);

	setLayout(new BorderLayout());

	JPanel controlPanel = new JPanel();

	controlPanel.setLayout(new GridBagLayout());
	GridBagConstraints gbc = new GridBagConstraints();
	gbc.insets = new Insets(5,5,5,5);
	gbc.weightx = 1;
	gbc.weighty = 1;

	if (props.containsKey("Title")) {
	    _titleLabel = (JLabel) props.get("Title");
	    _title = _titleLabel.getText();
	    gbc.gridx = 0;
	    gbc.gridy = 0;
	    gbc.anchor = GridBagConstraints.NORTHWEST;
	    controlPanel.add(_titleLabel, gbc);
	}

	// A missing "Selection" or any value other than "None" and "Single" means multiple selection;
	// "None" disables selection and "Single" limits it to one row.
	boolean selectionEnabled = (props.containsKey("Selection") ? !((String) props.get("Selection")).equals("None") : true);
	boolean singleSelection = (props.containsKey("Selection") ? ((String) props.get("Selection")).equals("Single") : false);

	// The select-all-capable button appears only in multiple selection mode.
	if (selectionEnabled && !singleSelection) {
	  ImageIcon icon = null;
	  try {
	    icon = new ImageIcon(ImageLoader.getImage("/graphics/allcapable.gif"));
	  }
	  catch (IOException e) {
	    System.err.println("Error loading allcapable icon: " + e.getMessage());
	  }
	  _selectAllCapable = new JButton(icon);
	  _selectAllCapable.setToolTipText(VisualProxy._labels.getString("SelectAllCapableDevices"));
	  if (icon != null) {
	    // Adds 10 pixels to each dimension of the icon for the button's padding.
	    _selectAllCapable.setPreferredSize(new Dimension(icon.getIconWidth()+10, icon.getIconHeight()+10));
	  }
	  _selectAllCapable.addActionListener(new ActionListener() {
		  public void actionPerformed(ActionEvent e) {
		    onSelectAllCapable();
		  }
		});
	  gbc.gridx++;
	  gbc.anchor = GridBagConstraints.NORTHEAST;
	  controlPanel.add(_selectAllCapable, gbc);
	}

	// The filter panel sends its filter string as event 0. It is applied on the conduit thread,
	// then the selection is cleared and, if enabled, the new folder pair is broadcast.
	if (props.containsKey("Filtering") && ((Boolean) props.get("Filtering")).booleanValue()) {
	  _filterSelectionPanel = oConduit.requestVisualProxy("clientui.filter.FilterSelectionPanel");
	  _filterSelectionPanel.registerForEvent(0, new MVEventListener() {
	      public boolean eventOccurred(Object source, Object data, int eventType) {
		_conduit.post(_threadId, new Runnable() {
			public void run() {
			  setFilter((String) data);
			  SwingUtilities.invokeLater(new Runnable() {
				public void run() {
				  _deviceList.clearSelection();
				}
			      });
			  if (_broadcastFilteredFolders)
			    SwingUtilities.invokeLater(new Runnable() {
				public void run() {
				  broadcastFolderEvent();
				}
			      });
			}
		      });
		return true;
	      }
	    });
	  gbc.gridx = 0;
	  gbc.gridy++;
	  gbc.gridwidth = 2;
	  gbc.insets = new Insets(0,0,0,0);
	  gbc.anchor = GridBagConstraints.NORTHWEST;
	  gbc.fill = GridBagConstraints.BOTH;
	  controlPanel.add((JComponent) _filterSelectionPanel, gbc);
	}

	add(controlPanel, BorderLayout.NORTH);

	// With selection disabled, a selection model whose mutators do nothing keeps the selection
	// from ever changing.
	_deviceList.setSelectionModel(selectionEnabled  ?
				      (ListSelectionModel) _deviceList.getModel() :
				      new DefaultListSelectionModel() {
					  public void setSelectionInterval(int s, int e) {};
					  public void addSelectionInterval(int s, int e) {};
					  public void removeSelectionInterval(int s, int e) {};
					  public void clearSelection() {};
					}
				      );
	if (singleSelection) {
	  _deviceList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
	}
	_deviceList.addListSelectionListener(FindResults.this);
	// Hands rendering to the value itself, so each DeviceLabel draws its own row.
	_deviceList.setCellRenderer(new DefaultListCellRenderer() {
	    public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
	      return ((DeviceLabel) value).getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
	    }
	  });
	_deviceList.getAccessibleContext().setAccessibleName("DeviceList");

	if (selectionEnabled) {
	    // Both press and release are checked because the popup trigger comes on different mouse
	    // events on different platforms.
	    _deviceList.addMouseListener(new MouseAdapter() {
		    public void mousePressed(MouseEvent e) {
			mouseReleased(e);
		    }
    
		    public void mouseReleased(MouseEvent e) {
			if (e.isPopupTrigger() && e.getClickCount() == 1 && _deviceList.isEnabled()) {
			    int index = _deviceList.locationToIndex(e.getPoint());
			    if (index != -1) {
				if (!_deviceList.hasFocus()) {
				    _deviceList.requestFocus();
				}
				// A right-click on a row that is not selected selects it first: Ctrl adds it,
				// Shift extends from the anchor, and no modifier selects that row alone.
				if (!_deviceList.isSelectedIndex(index)) {
				    int anchorIndex = _deviceList.getAnchorSelectionIndex();
				    if (e.isControlDown()) {
					_deviceList.addSelectionInterval(index, index);
				    }
				    else if (e.isShiftDown() && anchorIndex != -1) {
					_deviceList.setSelectionInterval(anchorIndex, index);
				    }
				    else {
					_deviceList.setSelectionInterval(index, index);
				    }
				}
    
				JPopupMenu popup = getPopup();
				// An empty menu is not shown.
				if (popup.getComponentCount() > 0) {
				    popup.show(_deviceList, e.getX(), e.getY());
				}
			    }
			}
		    }
		});
	}

	_deviceList.addMouseMotionListener(new MouseMotionListener() {
		public void mouseDragged(MouseEvent event) {
		    mouseMoved(event);
		}
    
		public void mouseMoved(MouseEvent event) {
		    int index = _deviceList.locationToIndex(event.getPoint());
		    // The tooltip follows the row under the pointer, and is cleared when the pointer is
		    // over no row.
		    _deviceList.setToolTipText((index != -1 ? ((DeviceLabel) _deviceList.getModel().getElementAt(index)).getToolTipText() : null));
		}
	    });
	// A non-null tooltip registers the list with Swing's tooltip manager; the real text is set on
	// each mouse move.
	_deviceList.setToolTipText("Dummy"); // enable lookup
	// The data listener is added only with a title, because contentsChanged writes to _titleLabel.
	if (_title != null) {
	    _deviceList.getModel().addListDataListener(this);
	}
	JScrollPane scrollPane = new JScrollPane(_deviceList);
	add(scrollPane, BorderLayout.CENTER);

	if (selectionEnabled) {
	    int delay = (props.containsKey("BroadcastDelay") ? ((Integer) props.get("BroadcastDelay")).intValue() : BROADCAST_DELAY);
	    // A one-shot timer, so one burst of selection changes sends one broadcast.
	    _timer = new Timer(delay, new ActionListener() {
		    public void actionPerformed(ActionEvent e) {
			broadcastDeviceEvent();
		    }
		});
	    _timer.setRepeats(false);
    
	    JScrollBar scrollBar = scrollPane.getVerticalScrollBar();
	    // Scrolling while a broadcast is pending pushes the broadcast back by a further full
	    // delay.
	    scrollBar.addAdjustmentListener(new AdjustmentListener() {
		    public void adjustmentValueChanged(AdjustmentEvent e) {
			if (_timer.isRunning()) {
			    _timer.restart();
			}
		    }
		});
	}

	// initialise using default filter
	_conduit.post(_threadId, new Runnable() {
		// Gives _filter its first value; with no folder attached yet, setFilter does nothing more.
		public void run() {
		    setFilter("true\n");
		}
	    });
    }

}
