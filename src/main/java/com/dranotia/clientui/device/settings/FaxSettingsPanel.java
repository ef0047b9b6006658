package com.dranotia.clientui.device.settings;

import com.dranotia.clientui.MethodException;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.SynchronizationListener;
import com.dranotia.clientui.SynchronizationMonitor;
import com.dranotia.clientui.VisualProxy;
import com.dranotia.util.SortedComboBoxModel;
import com.dranotia.util.SortedListModel;

import core.Element;
import core.IntegerElem;
import core.ListElem;
import core.MapElem;
import core.NullElem;
import core.ObjectStoreException;
import core.StringElem;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.MissingResourceException;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;

// ----------------------------------------------------------------------------
// Description: GUI for editing Fax settings; message-driven component loading
//              lets us conditionally load in different component layouts
//              depending on the user's selections.
// ----------------------------------------------------------------------------

public class FaxSettingsPanel extends com.dranotia.clientui.MVPanel
    implements java.awt.event.ItemListener
    {
    MapElem             _map;
    MapElem             _faxMap         = new MapElem();
    JPanel              _basicPanel;
    JPanel              _proxyPanel;
    MyScrollPane        _proxyScrollPane;
    JPanel              _modePanel;
    JComboBox           _modeCombo;
    String              _target;
    boolean             _singleDevice   = false;

    boolean             _faxModeChanged;
    String              _faxMode;
    int                 _faxModeValue;
    boolean             _supportsFaxServer = false;
    
    
    java.util.Vector                    _proxies;
    javax.swing.border.CompoundBorder   _compBorder;
    core.Element                        _variableInfo;
    

    boolean             _dirty          = false;

    java.util.HashMap   _deviceNames    = new java.util.HashMap(20);
    
    
    public boolean eventOccurred(Object source, Object arg, int eventType)
        {
        boolean result = super.eventOccurred(source, arg, eventType);

        if (result)
            {
            // Dirty tracking follows the superclass result. Event 2 marks unsaved edits and event
            // 3 marks them applied; other codes leave the flag alone.
            switch (eventType)
                {
                case 2:       _dirty = true; break;
                case 3:       _dirty = false; break;
                default:      break;
                }
            }

        return result;
        }



    // -------------- internal methods --------------


    public void initialize() {

        // make sure the target is a single device
        if (_singleDevice) {
            // retrieve the current fax mode of the target printer
            try
                {
                MapElem                 deviceMap = new MapElem();   // map passed to _conduit.callMethod()
                ListElem                deviceList = new ListElem(); // list of devices ("typeData")
                String                  setting = "fax.general.faxMode"; // what to read
                Element                 getSettingsMap; // returned setting information

                // add our lone device to the map parameter
                deviceList.add(_target);
                // The reply is keyed by setting name. Its "current" child names another child
                // whose ".text" entry holds the mode string, e.g. current "x" is read from
                // "x.text".
                deviceMap.addChild("typeData", deviceList);
                deviceMap.addChild("settingType", new StringElem("PrintServer"));
                deviceMap.addChild("typeName", new StringElem("deviceIdList"));

                // call GetSettingInfo and retrieve the information on the current fax mode
                getSettingsMap = _conduit.callMethod("settingManager", "GetSettingInfo", new ListElem()
                    .add(deviceMap)
                    .add(new ListElem()
                        .add(setting))).getChild(setting);

                // cache information on legal values
                _variableInfo = getSettingsMap.getChild("variableInformation");

                // find the current fax mode
                 _faxMode = getSettingsMap.getChild(getSettingsMap
                     .getChild("current").stringValue() + ".text").stringValue();

                // the query succeeded, so the Target printer suppports a Fax Server
                _supportsFaxServer = true;
                }

            // couldn't retrieve fax mode, don't support Fax Server
            catch (Exception ex)
                {
                // Any failure, including a missing child in the reply, is taken to mean no Fax
                // Server support. The mode panel is then hidden and the Analog proxies are shown.
                _faxMode = "Analog";
                _supportsFaxServer = false;
                }
            }
        
        else
            {
            // Multi-device panels start with no mode. No proxies appear until the user chooses one
            // in the combo, and addModePanel skips preselection.
            _faxMode = null;
            }


        // The remote lookup above runs on the calling thread. Only the Swing tree is rebuilt on
        // the event thread.
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                if(_proxyScrollPane != null)
                    remove(_proxyScrollPane);

                // this panel will hold all the proxies--makes it easy to add and remove elements
                _proxyPanel = new JPanel();
                _proxyPanel.setLayout(new BoxLayout(_proxyPanel, BoxLayout.Y_AXIS));
                _proxyPanel.setBorder(_compBorder);
                _proxyPanel.setBackground(Color.white);

                // we don't want the scroller validating on its own
                _proxyScrollPane = new MyScrollPane(_proxyPanel);
                _proxyScrollPane.getVerticalScrollBar().setUnitIncrement(15);
                add(_proxyScrollPane, BorderLayout.CENTER);

                // don't add the mode panel if a single printServer
                // with no support for Fax Server
                if (!_singleDevice || _supportsFaxServer) {
                    // Must follow creation of _proxyPanel, because addModePanel inserts the mode
                    // panel at index 0 of it.
                    addModePanel();
                }

                // # of proxies depends on the mode (Analog vs Fax Server)
                if ((_singleDevice)) {
                    // Only a single device has a known mode here. addProxiesByMode would throw on
                    // a null _faxMode.
                    addProxiesByMode();
                }

                revalidate();
                repaint();
            }
        });
    
    }    
    
    /**
     * ItemStateChanged() - event handler for the fax mode selector.
     */
    public void itemStateChanged(java.awt.event.ItemEvent e)
        {
        // a change of mode also deselects the old one; only the selection rebuilds the proxies
        if (e.getStateChange() != java.awt.event.ItemEvent.SELECTED) return;
        // mark the panel as changed
        eventOccurred(this, new String(), 2);

        // note the new selection
        _faxMode = 
            _modeCombo.getSelectedItem().toString().equals(VisualProxy._labels.getString("Analog"))
                ? "Analog" : "Fax Server";
        _faxModeChanged = true;
        // The selected index, not the label, is what synchronize sends as the integer value of
        // fax.general.faxMode. The order of items in the combo model therefore decides which
        // number each mode maps to.
        _faxModeValue = _modeCombo.getSelectedIndex();
        
        
        // remove the panel with the current list of proxies
        for (Enumeration e2 = _proxies.elements(); e2.hasMoreElements();)
            {
            JComponent c = (JComponent)e2.nextElement();
            // Only the proxies are removed. The mode panel stays at index 0 so the combo survives
            // the switch.
            _proxyPanel.remove(c);
            }
        // synchronize and setEnabled act on the proxies of the new mode only
        _proxies.removeAllElements();

        // allocate and initialize the new set of proxies for the
        // selected mode
        addProxiesByMode();
        }


    /**
     * addElement() - adds an element to a DataElement hierarchy,
     * given a period-delimited string describing the path of the
     * element.
     */
    public void addElement(Element root, String path, Element content)
        throws ObjectStoreException
        {
        StringTokenizer components = new StringTokenizer(path, ".");
        Element node = root;

        while (components.hasMoreElements())
            {
            String component = components.nextToken();
            if (!components.hasMoreElements())
                {
                // we're at the end of the list
                node.addChild(component, content);
                break;
                }
            else
                {
                Element newNode;

                // Intermediate nodes are reused when present and created as maps otherwise. For
                // "a.b.c" on an empty root, maps a and a.b are made and content goes under c. An
                // empty path adds nothing.
                if (node.hasChild(component))
                    {
                    newNode = node.getChild(component);
                    }
                else
                    {
                    newNode = new MapElem();
                    node.addChild(newNode, component);
                    }
                node = newNode;
                }
            }
        }


    /**
     * getProxy() - gets a new proxy, adds it to the list of proxies,
     * adds a border (for certain proxies), then returns the proxy.
     */
    public VisualProxy getProxy(String registry)
        {
        Hashtable               parameters = new Hashtable(2);
        parameters.put("Target", _target);
        parameters.put("Settings", registry);

        VisualProxy proxy = (new OutputConduit(_conduit) {
            }).requestVisualProxy("clientui.device.settings.SettingsRowPanel", parameters);


        // for certain panels, add titles
        String title;

        try
            {
            // No ".title" entry throws MissingResourceException, and the proxy then gets a plain
            // 10-pixel border with no title.
            title = VisualProxy._core.getValue(registry + ".title");
            try
                    {
                    // The title value is used as a label key. If no label exists, the raw value is
                    // shown as the title.
                    title = VisualProxy._labels.getStringWithException(title);
                    }
            catch (MissingResourceException ex)
                    {
                    // do nothing, the title is already set
                    }

            ((JComponent) proxy).setBorder(javax.swing.BorderFactory.createCompoundBorder(BorderFactory.createTitledBorder(
                                javax.swing.BorderFactory.createEmptyBorder(),
                                title,
                                TitledBorder.LEFT,
                                TitledBorder.ABOVE_TOP,
                                ComponentSettingsPage.TITLE_FONT),
                            BorderFactory.createEmptyBorder(0, 10, 5, 10)));
            }
        catch (MissingResourceException e)
            {
            ((JComponent) proxy).setBorder(javax.swing.BorderFactory.createEmptyBorder(10, 10, 10, 10));
            }

        // Event 2 from a proxy reaches eventOccurred and marks this panel dirty.
        proxy.registerForEvent(2, this);
        // synchronize and setEnabled act on every proxy in this list.
        _proxies.addElement(proxy);
        return proxy;
        }


    /**
     * refresh() - removes the current proxies and reinitializes the panel.
     */
    public void refresh() {

        // remove all the old proxies
        this.remove(_proxyPanel.getParent().getParent());
        _proxies.removeAllElements();

        // The removal above takes the grandparent of _proxyPanel (viewport, then scroll pane), so
        // _proxyPanel must already sit inside a scroll pane. initialize then builds a fresh one.
        _conduit.post(new Runnable() {
            public void run()
            {
                initialize();
            }
        });
    }



    public void setEnabled(boolean enabled)
        {
        super.setEnabled(enabled);
        for (Enumeration e2 = _proxies.elements(); e2.hasMoreElements(); )
          ((JComponent)e2.nextElement()).setEnabled(enabled);
        }



    // -------------- inner classes --------------
    /**
     * class MyScrollPane - a JScrollPane that doesn't validate itself
     * automatically.  By default, JScrollPane.isValidateRoot()
     * returns true, which causes Swing to call the container's
     * validate() whenever anything changes. Inside of a
     * scrollpane, this is a Bad Thing.
     */
    class MyScrollPane extends JScrollPane
        {
        /**
         * Returning false lets revalidate() climb past the scroll pane to this panel. Adding or
         * removing proxies then re-lays out the whole page, not just the viewport.
         */
        public boolean isValidateRoot()
            {
            return false;
            }

        MyScrollPane(Component c)
            {
            super(c);
            }
        }

    /**
     * class LabelRenderer - renderer for _modeCombo; renders
     * strings as JLabels.
     */
    class LabelRenderer extends DefaultListCellRenderer
        {
        public Component getListCellRendererComponent(JList list, Object value,
          int index, boolean isSelected, boolean cellHasFocus)
          {
          if (value instanceof String) 
            value = value.toString();
    
          // Passing false for cellHasFocus keeps the focus border off every combo cell.
          JLabel c =
            (JLabel) super.getListCellRendererComponent(list, value, index,
                isSelected, false);
    
          return c;
          }
        }

        

    // -------------- constructor --------------

    /**
     * constructor.
     */
    public FaxSettingsPanel(OutputConduit conduit, Hashtable parameters)
        {
        super(conduit);

        // "Target" must be present; a missing entry throws here. Several device ids are joined by
        // ";".
        _target = parameters.get("Target").toString();

        // These components will change from call to call
        this.setLayout (new BorderLayout ());

        // This compound border is reused by all visual components
        // where we want to draw a line around everything.
        _compBorder = BorderFactory.createCompoundBorder
                     (javax.swing.BorderFactory.createCompoundBorder
                         (javax.swing.BorderFactory.createEmptyBorder(10, 10, 10, 10),
                          javax.swing.BorderFactory.createLineBorder(Color.gray)),
                          BorderFactory.createEmptyBorder(10, 10, 5, 10));

        // This panel holds components that only appear once on the panel
        // no matter what proxy version is shown
        _basicPanel = new JPanel(new java.awt.FlowLayout(FlowLayout.RIGHT));
        this.add(_basicPanel, BorderLayout.SOUTH);

        _proxies = new Vector(10, 3);

        // if only one device is selected, we need to query Fax Mode
        //to see what Analog and FaxServer pages/setting proxies to load... we only
        //have visible proxies if we have a single device selected
        if (_target.indexOf(";") == -1) {
            // A target with no ";" is one device, e.g. "a". A target like "a;b" is two devices and
            // gets the blurb instead.
            _singleDevice = true;
        }

        // no single device selected; put up this unusual label instead of the
        // proxies at the top of the panel
        if  ((!_singleDevice)) {
            // create the container panel and label
            Container c = new JPanel();
            c.setLayout(new java.awt.FlowLayout(
                java.awt.FlowLayout.LEFT, 0, 0));
            JLabel bigLabel = new JLabel(VisualProxy.
                _labels.getString("MultipleDeviceBlurb"));
            Font f = bigLabel.getFont();
            bigLabel.setFont(new Font(f.getName(), Font.BOLD, f.getSize()));

            // add the label to the container, the container to the NORTH
            // area of the panel
            c.add(bigLabel);
            this.add(c, BorderLayout.NORTH);
            }
        }

    
    protected void addModePanel()
    {
        // combobox holds either "Analog" or "Fax Server"
        _modeCombo = new JComboBox(new SortedComboBoxModel());
        _modeCombo.setRenderer(this.new LabelRenderer());
        _modeCombo.addItemListener(this);
        
        // retrieve the comboBox model (in order to register items)
        SortedListModel model = (SortedComboBoxModel)_modeCombo.getModel();
        
        // populate the drop-down box with the two choices
        model.addItem(VisualProxy._labels.getString("Analog"));
        model.addItem(VisualProxy._labels.getString("FaxServer"));
        
        // create the fax mode label
        JComponent title = new JLabel(VisualProxy._labels.getString("FaxMode"));
        title.setFont(ComponentSettingsPage.TITLE_FONT);
        
        // create the ComponentSettingsPanel-styled colored panel
        
        _modePanel = new JPanel();
        _modePanel.setLayout(new GridBagLayout());
        _modePanel.setBackground(Color.white);
        _modePanel.setBorder(javax.swing.BorderFactory.
            createEmptyBorder(10, 10, 10, 10));

        
        // layout the components side-by-side on a colored background, "styled"
        // to match the normal appearance of the ComponentSettingsPanel
        GridBagConstraints constraints = new GridBagConstraints();
        constraints.anchor = GridBagConstraints.NORTHWEST;
        constraints.weightx = 0;
        
        // label; only take up about enough room for "Fax Mode:"
        constraints.gridx = 0;
        constraints.gridy = 0;
        _modePanel.add(title, constraints);
        
        // add a strut (hard-coded 20 pixels)
        constraints.gridx = 1;
        _modePanel.add(Box.createHorizontalStrut(20), constraints);
        
        // dropdown menu; horizontally expandable
        constraints.weightx = 1;
        // Only the combo carries weight, so it takes all extra width while the label and strut
        // keep their preferred size.
        constraints.weighty = 1;
        constraints.gridx = 2;
        _modePanel.add(_modeCombo, constraints);
        
        // the panel is ready for inclusion; add it as the first child
        // of our scrollbar's panel
        _proxyPanel.add(_modePanel, 0);
        _proxyPanel.setSize(_modePanel.getSize());
            
        // select the current fax mode; do not fire event to avoid fake dirtyness
        if  (_faxMode != null)
            {
            // Detached so setSelectedItem does not call itemStateChanged, which would mark the
            // panel dirty and rebuild the proxies.
            _modeCombo.removeItemListener(this);
            // the label key is the mode without its space, e.g. "FaxServer" for "Fax Server"
            _modeCombo.setSelectedItem(VisualProxy._labels.getString(_faxMode.replace(" ", "")));
            _modeCombo.addItemListener(this); 
            } 
    }


    /**
     * addProxiesByMode() - adds the proxies associated with the mode.
     */
    protected void addProxiesByMode()
        {
        // Precondition: _faxMode is non-null. Any value other than "Analog" or "Fax Server" adds
        // no proxies but still resizes the panel.
        if (_faxMode.equals("Analog"))
            {
            // Each Analog setting gets its own proxy
            _proxyPanel.add((JComponent)getProxy("PrintServerFaxPage.panels.2"));
            _proxyPanel.add((JComponent)getProxy("PrintServerFaxPage.panels.5"));
            _proxyPanel.add((JComponent)getProxy("PrintServerFaxPage.panels.3"));
            _proxyPanel.add((JComponent)getProxy("PrintServerFaxPage.panels.4"));
            _proxyPanel.add((JComponent)getProxy("PrintServerFaxPage.panels.6"));
            }
        else if (_faxMode.equals("Fax Server"))
            {
            _proxyPanel.add((JComponent)getProxy("PrintServerFaxPage.panels.7"));
            _proxyPanel.add((JComponent)getProxy("PrintServerFaxPage.panels.8"));
            }

        // set the size of the panel so that the scrollbar
        // knows how much to scroll
        int totalHeight=0;
        // Sums the proxies of the current mode, as _proxies is cleared when the mode changes or
        // the panel is refreshed.
        for (Enumeration e=_proxies.elements(); e.hasMoreElements(); )
                totalHeight += ((JComponent)e.nextElement()).getSize().height;
        _proxyPanel.setSize(new Dimension(_proxyPanel.getPreferredSize().
            width, totalHeight));
        }


    public void synchronize(final SynchronizationListener listener)
        {
        _conduit.post(new Runnable() {
            public void run() {

                SynchronizationMonitor  monitor = new SynchronizationMonitor(FaxSettingsPanel.this, listener);

                // check the Fax Mode
                if (_faxModeChanged)
                    {
                    MapElem                 deviceMap = new MapElem();   // map passed in for SetSetting()
                    String                  setting = "fax.general.faxMode"; // what to update

                    // set up the map describing the target devices
                    deviceMap.addChild("settingType", new StringElem("PrintServer"));
                    deviceMap.addChild("typeName", new StringElem("deviceIdList"));

                    // set up the setting value to which we want to update fax.general.faxMode
                    MapElem curValue = new MapElem()
                        .add("setting", new StringElem(setting))
                        .add("value", new IntegerElem(_faxModeValue));

                    // include the information about the legal values, if we have it
                    // (not present if this isn't a single device panel)
                    if ((_singleDevice))
                        {
                        // _variableInfo is only fetched for a single device, so multi-device
                        // writes go without it.
                        curValue.addChild("info", _variableInfo);
                        }

                    // add the list of target devices to the map parameter for SetSetting()
                    ListElem deviceList = new ListElem();
                    // Every device in the target gets the same mode value.
                    for (StringTokenizer st = new StringTokenizer(_target, ";"); st.hasMoreTokens(); )
                        deviceList.add(st.nextToken());
                    deviceMap.addChild("typeData", deviceList);

                    try
                        {
                        // Counted before the call, so the monitor expects one result. Success or
                        // MethodException each report exactly once. A MethodException from
                        // GetUniqueId lands in the same handler.
                        monitor.incrementCalls();
                        _conduit.callMethod("settingManager", "SetSetting", new ListElem()
                                                        // uniqueID
                                                        .add(_conduit.callMethod("settingManager", "GetUniqueId"))
                                                        // typemap
                                                        .add(deviceMap)
                                                        // settings
                                                        .add(new ListElem().add(curValue))
                                                        // simset
                                                        .add(NullElem.getInstance()));
                        monitor.methodSucceeded(null, null, null, null);
                        }
                    catch (MethodException e)
                        {
                        monitor.methodFailed(e);
                        }

                    // Cleared whether SetSetting succeeded or failed. A failed mode write is not
                    // retried by the next synchronize unless the user changes the combo again.
                    _faxModeChanged = false;
                }


                // update the other fax settings
                monitor.incrementCalls(_proxies.size());
                for (int index = 0; index < _proxies.size(); ++index)
                    {
                    VisualProxy     proxy = (VisualProxy)_proxies.elementAt(index);
                    // All proxies share one monitor, counted with one result each, so completion
                    // is judged only once every proxy has reported.
                    proxy.synchronize(monitor);
                    }
                monitor.finalCall();

                // refresh
                SynchronizationMonitor  faxMapMonitor = new SynchronizationMonitor(FaxSettingsPanel.this, listener,
                    VisualProxy._labels.getString("ApplyingFaxChanges"),
                    VisualProxy._labels.getString("FinishedApplyingFaxChanges"),
                    VisualProxy._labels.getString("ErrorApplyingFaxChanges"));
                
                for (StringTokenizer st = new StringTokenizer(_target, ";"); st.hasMoreTokens(); )
                    {
                    String device = st.nextToken().toString();
                    Hashtable map = new Hashtable(2, (float)1.0);

                    // Only update printers that have something to update.
                    if (_faxMap.getNumChildren() > 0)
                        {
                        map.put(device, _faxMap);
                        }

                    if (map.size() > 0)
                        {
                        // Counted before setData so faxMapMonitor does not finish early.
                        faxMapMonitor.incrementCalls(map.size());
                        _conduit.setData(map, faxMapMonitor);
                        }
                    }
                faxMapMonitor.finalCall();
                // Event 3 clears the dirty flag once the apply has been dispatched, whatever the
                // outcome of the calls.
                eventOccurred(FaxSettingsPanel.this, new String(), 3);
            }
        });
        }
    }
