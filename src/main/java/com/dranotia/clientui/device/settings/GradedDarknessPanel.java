package com.dranotia.clientui.device.settings;

import com.dranotia.clientui.MethodException;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.SynchronizationListener;
import com.dranotia.clientui.SynchronizationMonitor;
import com.dranotia.clientui.VisualProxy;
import com.dranotia.util.SortedLinkedList;

import core.Element;
import core.ListElem;
import core.MapElem;
import core.NullElem;
import core.StringElem;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.text.MessageFormat;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.StringTokenizer;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.ListCellRenderer;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;

public class GradedDarknessPanel extends Control {

	/**
     * JComboBox (which is used only when setting is editable, i.e., not hidden).
     */
	JComboBox _darknessCombo;
	/**
     * Possible values
     */
	SortedLinkedList _possibleValues = new SortedLinkedList();

	/*
	 * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
	 */
	public void actionPerformed( ActionEvent ae ) {
	    
	    super.actionPerformed(ae);
	    		
		// set change signal; it is read later in synchronize.
	    ((JComponent)ae.getSource()).putClientProperty("Changed", new Object());
		
	    // notify supervisory
	    eventOccurred(this, new String(), 2);		
	}

	/**
	 * Return currentValue.
	 */
	public Element getCurrentValue() {
		// Only valid when the combo exists; read-only panels have none.
		return (Element)_darknessCombo.getSelectedItem();
	}

    /**
     * Return a formal title for this control.
     * @return  The control title.
     */
    public String getTitle() {

        // The title is whatever value is currently shown.
        return toString();
    }
    
    /**
     *  Adds the setting changed by the operator to the given map, keyed by target.
     */
    public void getUpdatedSettings( Hashtable hashtable, HashMap updatedSettingsMap ) {
        
        // return if no need for updating
        if (!_dirty || !_initialized)
            return;
        
        // Panels that share a target add to one list, so the list is created only by the first of
        // them.
        if (!updatedSettingsMap.containsKey(_target))
            updatedSettingsMap.put(_target, new ListElem());
            
		MapElem value = new MapElem();
		value.addChild("setting", new StringElem(_subParam));
		value.addChild("value", getCurrentValue());
		
		// if a single target, assign associated information.
		if (_target.indexOf(";") == -1) {
		    value.addChild("info", _variableInfo);
		 }
		
		((ListElem)updatedSettingsMap.get(_target)).add(value);
		
        // Clearing the flag keeps a repeated call from adding the same change twice.
        _dirty = false;
    }
    
    /**
     * Element storing related information about this (PJL-based) panel.  This info is
     * generated initially at construction time and stored in each control panel. It is then used
     * to permit panel to know how the supporting device responds.
     */
	Element _variableInfo;
	/**
	 * String storing name of device type.
	 */
	String _deviceType;
		
  	/**
     * Method is overridden to asynchronously load this component.  It is called by
     * any container once it has been displayed at least once.
     */
    public void initialize() {
        
        try {
                
            MapElem   typeId;
            ListElem  typeData;
                
            typeId = new MapElem();
            typeData = new ListElem();
            // The target is a ";"-separated list of device ids, one typeData entry each;
            // StringTokenizer skips empty tokens.
            StringTokenizer st = new StringTokenizer(_target, ";");
            
            // Build destination list array
            while (st.hasMoreTokens()) {
				typeData.add(st.nextToken());
            }
            
            typeId.addChild("typeData", typeData);
            typeId.addChild("settingType", new StringElem(_deviceType));
            typeId.addChild("typeName", new StringElem("deviceIdList"));
            
            // The reply is keyed by parameter name, so only this panel's setting is read from it.
            Element settingElem = _conduit.callMethod("settingManager", "GetSettingInfo", 
            		new ListElem().add(typeId).add(new ListElem().add(_subParam))).getChild(_subParam); 
            

	        _variableInfo = settingElem.getChild("variableInformation");
            int i=0;
            // Possible values sit under consecutive keys "0.value", "1.value", and so on; the loop
            // stops at the first missing index, so a gap hides every later value.
            while (settingElem.hasChild(Integer.toString(i) + ".value") ){
            	_possibleValues.add(settingElem.getChild(Integer.toString(i) + ".value"));
            	i++;
            }
            
            if(_target.indexOf(";") == -1){
	            
	            // "current" holds an index key rather than the value itself, e.g. current "3"
	            // reads child "3.value"; it is resolved here, off the Swing thread, and captured
	            // as final for the runnable.
	            final Element currentValue = settingElem.getChild(settingElem.getChild("current").stringValue() + ".value");
	            
	            // Component changes are queued to the Swing event thread because initialize may
	            // run elsewhere.
	            SwingUtilities.invokeLater(
			            new Runnable() {
				            public void run() 
				            {
				            	if ( _darknessCombo != null ){
					                GradedDarknessPanel.this.add(_darknessCombo, BorderLayout.CENTER);
					                // Make a temporary change in JCombo, to avoid it fires an unnecessary ActionEvent
					                _darknessCombo.removeActionListener(GradedDarknessPanel.this);
					                Iterator i = _possibleValues.iterator();
					                while (i.hasNext())
					                	_darknessCombo.addItem(i.next());
					                // The current value is selected while the listener is
					                // detached, so loading never sets the "Changed" mark that
					                // synchronize looks for.
					                _darknessCombo.setSelectedItem(currentValue);
					                _darknessCombo.setEnabled( true );
					                _darknessCombo.addActionListener(GradedDarknessPanel.this);
					                _darknessCombo.revalidate();
					                _darknessCombo.repaint();
				            	}
				            	else
				            	{
				            		((JLabel)GradedDarknessPanel.this.getComponent(0)).setText(currentValue.stringValue());
				            		GradedDarknessPanel.this.revalidate();
					                GradedDarknessPanel.this.repaint();
				            	}
			                	// mark this panel discardable for now, since no changes have been made
			                    GradedDarknessPanel.this.putClientProperty("Discardable", null);		                    		                    
			                    // notify supervisory
			                    eventOccurred(GradedDarknessPanel.this, new String(), 10);		                
				            }
			            }
			        );                
	        }
	        else
	        {
	        	SwingUtilities.invokeLater(
			            new Runnable() {
				            public void run() 
				            {
				            	if ( _darknessCombo != null ){
					                GradedDarknessPanel.this.add(_darknessCombo, BorderLayout.CENTER);
					                // Make a temporary change in JCombo, to avoid it fires an unnecessary ActionEvent
					                _darknessCombo.removeActionListener(GradedDarknessPanel.this);
					                Iterator i = _possibleValues.iterator();
					                while (i.hasNext())
					                	_darknessCombo.addItem(i.next());
					                // no item is shown selected at first
					                _darknessCombo.setSelectedIndex(-1);
					                _darknessCombo.setEnabled( true );
					                _darknessCombo.addActionListener(GradedDarknessPanel.this);
					                _darknessCombo.revalidate();
					                _darknessCombo.repaint(); 
				            	}
			                	// mark this panel discardable for now, since no changes have been made
			                    GradedDarknessPanel.this.putClientProperty("Discardable", null);		                    		                    
			                    // notify supervisory
			                    eventOccurred(GradedDarknessPanel.this, new String(), 10);		                
				            }
			            }
			        );        	
	        }
        }
            
        // control panel did not load properly; allow parent container to adjust
        catch (Exception excp) {
            
            // On failure the minimum size drops to zero so the parent can shrink the panel, and
            // event 10 is still raised so the container does not wait for a load that will not
            // finish.
            SwingUtilities.invokeLater(
                new Runnable() {
                    public void run() {
                        
                        // allow parent container of this panel to readjust layout (on user's behalf)
                        GradedDarknessPanel.this.setMinimumSize(new Dimension(0, 0));

                        // notify supervisory
                        eventOccurred(GradedDarknessPanel.this, new String(), 10);
                    }
                }
            );
        }

        // mark this panel initialized
        _initialized = true;        
    }

    /**
     * Set the background color for this component, and all subcomponent panels.
     * @param background  The new background color for this component.
     */
    public void setBackground(Color background) {
        
        super.setBackground(background);
        // Children (label or combo) get the same color so the panel looks uniform.
        int count = getComponentCount();
        for (int i=0; i<count; i++)
            getComponent(i).setBackground(background);
    }

	/**
	 * Set value in the displayed component.
	 */
	public void setCurrentValue( Element value ) {
		// A read-only panel has no combo, so the value goes to the label, with "--" for null.
		if ( _darknessCombo != null ){
		    // Make a temporary change in JCombo, to avoid it fires an unnecessary ActionEvent
			_darknessCombo.removeActionListener(this);
			_darknessCombo.setSelectedItem( value );	
			_darknessCombo.addActionListener(this);
		}
		else
			((JLabel)getComponent(0)).setText( value != null? value.stringValue() : "--" ); 
	}

    /**
     * Set the foreground color for this component, and all subcomponent panels.
     * @param foreground  The new foreground color for this component.
     */
    public void setForeground(Color foreground) {
        
        super.setForeground(foreground);
        int count = getComponentCount();
        for (int i=0; i<count; i++)
            getComponent(i).setForeground(foreground);
    }

	/**
	 * Send the changed setting to the devices, reporting through the given listener.
	 */
	public void synchronize(SynchronizationListener listener) {
		
		// create a new monitor (asynchronous)
        SynchronizationMonitor monitor = new SynchronizationMonitor(this, listener, false);
        
		// update device (if needed)
		if ( _darknessCombo != null && _darknessCombo.getClientProperty("Changed") != null ) {  
		    
            // clear change notifier
			_darknessCombo.putClientProperty("Changed", null);

			// send request to device
			_conduit.post(
                new Runnable() {public void run() {
                    
                    // This runs on the conduit's thread; the map is local, so each request carries
                    // only this panel's change.
                    HashMap updatedSettingsMap = new HashMap(20);
                    getUpdatedSettings(null, updatedSettingsMap);
                    // get general strings
                    String xCouldNotBeAppliedToYZ = VisualProxy._labels.getString("XCouldNotBeAppliedToYZ");
                    String currentSettingCaption = VisualProxy._labels.getString(VisualProxy._charac.getValue(_deviceType + "." + _subParam));
                    // setup parameters for SetSetting call
                    MapElem typeId = new MapElem();
                    typeId.addChild("settingType", new StringElem(_deviceType));
                    typeId.addChild("typeName", new StringElem("deviceIdList"));
                    ListElem typeData = new ListElem();
                    
                    // Build destination list array
                    StringTokenizer st = new StringTokenizer(_target, ";");
                    while (st.hasMoreTokens()) {
    					typeData.add(st.nextToken());
                    }
                    typeId.addChild("typeData", typeData);
                    
                    try {

                        // setup SetSetting method and invoke to update remote settings
                        monitor.incrementCalls();
                        // A fresh id from GetUniqueId comes first, then the device list, the
                        // changes for this target, and a null element.
                        Element results = _conduit.callMethod("settingManager", "SetSetting", 
                                            new ListElem().add(_conduit.callMethod("settingManager", "GetUniqueId"))
                                                          .add(typeId)
                                                          .add(
                                                            (ListElem)updatedSettingsMap.get(_target))
                                                          .add(NullElem.getInstance()));
                        
                        Enumeration deviceIterator = results.getChildNames();
                        while (deviceIterator.hasMoreElements()) {
                            String deviceReport = (String)deviceIterator.nextElement();
                            Element deviceResult = results.getChild(deviceReport);
                            String deviceStatus = deviceResult.getChild("state").stringValue();

                            // ERROR gives one event 5 per device, WARNING gives one event 6 per
                            // warning token, and any other state is ignored.
                            if (deviceStatus.equals("ERROR"))
                                eventOccurred(GradedDarknessPanel.this, VisualProxy._labels.getString("ErrorApplyingSettingsChanges") + " - " + 
                                              _conduit.callMethod(deviceReport, "getName").stringValue(), 5);
                            else if (deviceStatus.equals("WARNING")) {
                                Element warningResults = deviceResult.getChild("results");
                                String deviceName = _conduit.callMethod(deviceReport, "getName").stringValue();                            
                                Enumeration warningTokens = warningResults.getChildNames();
                                while (warningTokens.hasMoreElements()) {
                                    String warningToken = (String)warningTokens.nextElement();
                                    eventOccurred(GradedDarknessPanel.this, 
                                                  MessageFormat.format(xCouldNotBeAppliedToYZ, 
                                                                       new Object[] {currentSettingCaption, 
                                                                                     deviceName,
                                                                                     VisualProxy._labels.getString(
                                                                                        warningResults.getChild(warningToken).stringValue()
                                                                                     )
                                                                       }
                                                  ),
                                                  6);
                                }
                            }
                        }
                        // Success is reported even when devices returned ERROR or WARNING; those
                        // outcomes reach the user only through the events raised above.
                        monitor.methodSucceeded(null, null, null, null);
                    }
                    catch (MethodException excp) {
                        monitor.methodFailed(excp);
                    }
                    monitor.finalCall();
                }}
            );        
		}
		
		// only one call here
		else
            monitor.finalCall();
		
        // notify supervisory that values are synchronized
        eventOccurred(this, new String(), 3);        		
	}

	/**
	 * Provide string representation of this class.
	 * @return  String which represents the values of this class.
	 */
	public String toString() {
	    return _darknessCombo != null?
	           ((Element)(_darknessCombo.getSelectedItem())).toString() :
	           ((JLabel)getComponent(0)).getText();
	}
	
	/*
     * Provide the background color for a specific darkness setting.
     */
    protected Color getBackgroundColor( int value ) {

		// no value chosen: no shade
		if (value < 0) return Color.white;
		// first convert to gray scale value (on scale 0 to 255, where 225 is lightest) 
		int grayValue = 225 - value * 195/(_possibleValues.size() -1);
		// set color.
		return new Color( grayValue, grayValue, grayValue );
	}

	/*
	 * Renders each darkness level as a gray swatch followed by its value.
	 */
	static class DarknessRenderer extends JLabel implements ListCellRenderer {
	    private final DarknessIcon _icon;
		private Border _whiteBorder;	// used to clear line at margin
		private Border _blueBorder;	// used to indicate hilight
		private final GradedDarknessPanel owner;
		
		/**
		 * @see javax.swing.ListCellRenderer#getListCellRendererComponent(JList, Object, int, boolean, boolean)
		 */
		public Component getListCellRendererComponent( JList list,
											  Object value,
											  int index,
											  boolean isSelected,
											  boolean cellHasFocus ) {
		    // Every cell, and the display area, gets the same fixed size.
		    setPreferredSize( new Dimension( 80, 15 ) );
		    setMinimumSize( new Dimension( 80, 15 ) );
			if ( index == -1 ){
				setBorder( _whiteBorder );		// clear margin
				// Index -1 paints the combo's own display area, not a popup row, so the swatch
				// follows the selected index. getBackgroundColor maps level 0 to gray 225 and
				// level size-1 to gray 30; with five values, level 2 gives 225 - 2*195/4 = 225 -
				// 97 = 128. Multiplying before dividing keeps the integer division from dropping
				// to zero, and the scale needs at least two possible values.
				_icon.setColor( owner.getBackgroundColor( list.getSelectedIndex()) );	// set color
			} else {
				// Popup rows shade by the value's own text, which must parse as an integer; a
				// non-numeric value throws NumberFormatException.
				int level = Integer.parseInt( ((Element)value).stringValue() );

				setBorder( isSelected ? _blueBorder : _whiteBorder );
				_icon.setColor( owner.getBackgroundColor( level ) );	// set color
			}
			setIcon( _icon );

			if ( value != null )
			    setText( "(" + ((Element)value).stringValue() + ")" );
			else
				setText( "" );
			
			return this;
		}

		/**
		 * Constructor.
		 */
		DarknessRenderer( GradedDarknessPanel owner ) {
			this.owner = owner;
			// DarknessIcon is an inner class of the panel and needs an owner instance; one icon is
			// reused for every cell, so its color is set before each render.
			_icon = this.owner.new DarknessIcon();	// create icon for display of color rectangle
		    // set borders to clear margin, and to indicate selection
			_whiteBorder = BorderFactory.createLineBorder( Color.white, 2 );
			_blueBorder = BorderFactory.createLineBorder( Color.blue, 2 );
		}
	}
	
	/**
	 * Inner class that provides an Icon that paints a solid color rectangle.
	 */
	class DarknessIcon implements Icon {
	    private Color color;
		private int w, h;
		
		/**
		 * Paint image of this icon.
		 */
		public void paintIcon( Component c, Graphics g, int x, int y ){
			// create rectangle with black outline and color fill
			g.setColor( Color.black );
			// The outline is drawn at w-1 by h-1 so it stays inside the w by h icon, and the fill
			// goes inside that 1-pixel line.
			g.drawRect( x, y, w-1, h-1 );
			
			g.setColor( color );
			g.fillRect( x+1, y+1, w-2, h-2 );
		}
		/**
		 * get color of this icon.
		 */
		public Color getColor() { return color; }
		
		/**
		 * Set color of this icon.
		 * @param _color
		 */
		public void setColor( Color _color ) { color = _color; }

		/**
		 * get nominal icon width, in pixels.
		 */
		public int getIconWidth() { return w; }
		/**
		 * get nominal icon height, in pixels.
		 */
		public int getIconHeight() { return h; }

		/**
         * Create icon with default values, gray color, 60x15.
         */
		public DarknessIcon() {
		    this( Color.gray, 60, 15 );
		}
		
		/**
         * Create icon with given values.
         */public DarknessIcon( Color color, int w, int h ) {
            this.color = color;
			this.w = w;
			this.h = h;
		}
	}

	/**
	 * constructor filling the combo from already retrieved setting information
	 * @param hashtable
	 * @param settingInfo
	 */
	public GradedDarknessPanel(Hashtable hashtable, MapElem settingInfo) {
		// With no conduit this panel makes no remote calls; "ReadOnly" must be false, since the
		// combo is used at once below.
		this(null, hashtable);
		_variableInfo = settingInfo.getChild("variableInformation");
		int i = 0;
		// The list is replaced so that only the values from settingInfo are offered.
		_possibleValues = new SortedLinkedList();
		while (settingInfo.hasChild(Integer.toString(i) + ".value")) {
			_possibleValues.add(settingInfo.getChild(Integer.toString(i) + ".value"));
			i++;
		}
		// Make a temporary change in JCombo, to avoid it fires an unnecessary ActionEvent
		_darknessCombo.removeActionListener(this);
		Iterator iter = _possibleValues.iterator();
		while (iter.hasNext())
			_darknessCombo.addItem(iter.next());
		_darknessCombo.setEnabled( true );
		_darknessCombo.addActionListener(this);
		_darknessCombo.revalidate();
		_darknessCombo.repaint();
		add(_darknessCombo, BorderLayout.CENTER);
		// mark this panel discardable for now, since no changes have been made
		putClientProperty("Discardable", null);
		// Values are already loaded, so the panel counts as initialized without calling
		// initialize.
		_initialized = true;
		// notify supervisory
		eventOccurred(this, new String(), 10);
	}

  /**
	 * constructor
	 * @param conduit
	 * @param hashtable
	 */
	public GradedDarknessPanel(OutputConduit conduit, Hashtable hashtable) {
		super(conduit);
		
        // setup target variable
 		_target = (String)hashtable.get("Target");

        // set method parameter (from component properties)
        _subParam = (String)hashtable.get("Parameter");        
	    _deviceType = (String)hashtable.get("DeviceType");
	    
        // setup layout manager
        setLayout(new BorderLayout());

        // establish minimum size
        setMinimumSize(new Dimension(80, 20));

        // create either combo box (if editable) or a text label (if not editable)
        _readonly = ((Boolean)hashtable.get("ReadOnly")).booleanValue();
        // "ReadOnly" must be present as a Boolean; the cast and unboxing fail otherwise.
        if (_readonly) {
            // create component
            JLabel label = new JLabel("--");
            label.setOpaque(true);
            label.setBorder(BorderFactory.createLineBorder(Color.white, 2));
            label.setPreferredSize(new Dimension(80, 15));
            label.setMinimumSize( new Dimension( 80, 15 ) );
            // This label must stay component 0; setCurrentValue, toString and initialize read it
            // by that index.
            add(label); 
        }
        else {
		    // create combobox and add it to this component
			                    
    			_darknessCombo = new JComboBox();
    			// set no item selected at first
    			_darknessCombo.setSelectedIndex(-1);
    			_darknessCombo.addActionListener( this );
    			// The renderer draws each level as a gray swatch.
    			_darknessCombo.setRenderer( new DarknessRenderer( this ) );
			
			// enable combo only when no target is set
			_darknessCombo.setEnabled( _target == null );
	    }
        
        // mark this control editable and initially discardable
        putClientProperty("Editable", new Boolean(!_readonly));
        // Discardable starts true and is cleared to null once values are loaded.
        putClientProperty("Discardable", new Boolean(true)); 
	}
	
	boolean _readonly;

}
