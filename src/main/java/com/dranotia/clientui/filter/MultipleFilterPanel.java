/*
 * Hosts two filter editors obtained from the conduit, a basic one and an advanced one, and shows
 * only the selected editor in the center of a border layout. It keeps each editor's settings
 * string separately. Editors report their settings as event 0 and their completeness as events 9
 * and 10. The panel stores these for the selected editor and re-emits a combined filter string, in
 * which advanced settings carry a "true\nAND\n" suffix so that refresh can recognise them later.
 * The constructor builds the toggle row, the editors and the button row, then calls refresh with
 * the initial "Settings" string. When "LoadAndSave" is true, a task posted to the conduit checks
 * the user's privilege, subscribes to the persistent filter store and feeds its contents to event;
 * Save writes new named entries back to that store.
 */
package com.dranotia.clientui.filter;

import com.dranotia.clientui.EventListener;
import com.dranotia.clientui.MVPanel;
import com.dranotia.clientui.MethodAdapter;
import com.dranotia.clientui.MethodException;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.OutputConduitException;
import com.dranotia.clientui.RemoveObserverAdapter;
import com.dranotia.clientui.RuleException;
import com.dranotia.clientui.VisualProxy;
import com.dranotia.util.ImageLoader;
import com.dranotia.util.ListSelectionDialog;
import com.dranotia.util.PressedButtonModel;
import com.dranotia.util.SortedLinkedList;

import core.Element;
import core.ElementIterator;
import core.ListElem;
import core.MapElem;
import core.StringElem;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;

/**
 *  Client Properties:
 *		<code>"Settings"</code>: the initial filter settings.
 *		<code>"LoadAndSave"</code>: (Optional -- default = false) Specifies
 *		                            whether the Load Filter and Save As
 *		                            buttons should be displayed.
 *
 *  Outbounds:	<code>0 (String)</code>:  Change of filter data.
 *		<code>9</code>:  Not all filter fields are entered.
 * 		<code>10</code>:  All filter fields are entered.
 */
public class MultipleFilterPanel extends MVPanel
implements EventListener, ActionListener
{

    /**
     * Shared by every instance. If the static loader fails these stay null, and the toggle buttons
     * are then built without an icon.
     */
    static ImageIcon _basicFilterIcon;
    static ImageIcon _advancedFilterIcon;

    // to implement options
    JButton _loadButton = null;
    /**
     * The constructor creates these two together, and only when the "LoadAndSave" client property
     * is true, so otherwise both stay null.
     */
    JButton _saveButton = null;
    
    static
    {
        try
        {
            // Both loads share one try block, so if the first image throws IOException the second
            // is never attempted and the error is only printed.
            _basicFilterIcon = new ImageIcon( ImageLoader.getImage( "/graphics/basicfilter.gif" ) );
            _advancedFilterIcon = new ImageIcon( ImageLoader.getImage( "/graphics/advancedfilter.gif" ) );
        }
        catch ( IOException e )
        {
            System.err.println( new StringBuffer( "Error loading MultipleFilterPanel images: " ).append( e.getMessage() ).toString() );
        }
    }

    VisualProxy _advancedFilterPanel;
    VisualProxy _basicFilterPanel;
    JButton _basicButton;
    JButton _advancedButton;
    JButton _clearButton;
    /**
     * Reference to the global persistent store, resolved by the posted load task. It is null until
     * that task reaches it, and saving and unregistering use it.
     */
    String _persistentData;
    /**
     * Latest filter list passed to event. Each child is expected to have "name" and "settings"
     * children, and child names are expected to be "Filter" followed by a number (see
     * getUniqueReference).
     */
    Element _savedFilters;
    /**
     * Settings of each editor, kept even while the other editor is hidden. "false\n" is the
     * cleared value: Clear writes it, and it disables the Clear and Save buttons.
     */
    String _advancedSettings  = "false\n";
    String _basicSettings     = "false\n";
    /**
     * Completeness per editor, taken from events 9 and 10. Both refresh and Clear reset these
     * flags to true.
     */
    boolean _basicFilterComplete    = true;
    boolean _advancedFilterComplete = true;


    /**
     * Runs when either toggle button is pressed. It reports whether the now-selected editor is
     * complete (10) or not (9), then emits the combined filter as event 0, so listeners treat
     * switching editors as a filter change. The source is this, so eventOccurred passes both
     * events straight to the superclass.
     */
    public void actionPerformed( ActionEvent e )
    {
        // 10: all filter fields entered, 9: not all entered
        eventOccurred( this, new String(), 
            _basicButton.isSelected() && _basicFilterComplete 
            || _advancedButton.isSelected() && _advancedFilterComplete
                ? 10
                : 9 );
        eventOccurred( this, getFilter(), 0 );
    }


    /**
     * Observer callback for the persistent filter store, also called directly by the load task.
     * The list is stored first, and the Load button is then updated on the Swing thread. Load is
     * enabled only when the panel is enabled and at least one filter is saved.
     */
    public void event( String dataRef, String category, Element data )
    {
        _savedFilters = data;
        SwingUtilities.invokeLater(
            new Runnable()
            {
                public void run()
                {
                    _loadButton.setEnabled( isEnabled() && _savedFilters.getNumChildren() > 0 );
                    _loadButton.revalidate();
                    _loadButton.repaint();
                }
            }
        );
    }


    /**
     * Handles events from the two editors. Events whose source is this panel, or that are already
     * handled, go unchanged to the superclass. Event types other than 0, 9 and 10 coming from an
     * editor return true without being forwarded.
     */
    public boolean eventOccurred( Object source, Object info, int eventType )
    {
        if ( source != this && !alreadyHandled( info, eventType ) )
        {
            switch( eventType )
            {
                case 0:
                    // The value is filed under whichever toggle is selected, not by source, so it
                    // assumes that only the visible editor sends events.
                    if ( _basicButton.isSelected() )
                        _basicSettings = (String)info;
                    else
                        _advancedSettings = (String)info;
                    // Clear and Save follow the editor's raw string, not the combined filter, so
                    // an empty advanced editor still counts as cleared.
                    _clearButton.setEnabled( isEnabled() && !info.equals( "false\n" ) );

                    // update save button, if present and privileged
                    if ( _saveButton != null && _saveButton.getClientProperty( "HasPrivilege" ) != null )
                        _saveButton.setEnabled( isEnabled() && !info.equals( "false\n" ) );

                    // Re-emits through super with this as the source, so advanced settings leave
                    // with the suffix that getFilter adds.
                    super.eventOccurred( this, getFilter(), 0 );
                    break;

                case 9:
                case 10:
                    if ( _basicButton.isSelected() )
                        _basicFilterComplete = eventType == 10;
                    else
                        _advancedFilterComplete = eventType == 10;

                        super.eventOccurred( this, info, eventType );
                    break;
            }
            return true;
        }
        return super.eventOccurred( source, info, eventType );
    }


    /**
     * Grows the superclass size by however much the hidden editor exceeds the shown one in each
     * dimension, so switching editors needs no extra room. Example: with basic shown at 300x200
     * and advanced at 350x180, the width gains 50 and the height gains 0.
     */
    public Dimension getPreferredSize()
    {
        Dimension pref = super.getPreferredSize();
        Dimension basicPref = ((JComponent)_basicFilterPanel).getPreferredSize();
        Dimension advancedPref = ((JComponent)_advancedFilterPanel).getPreferredSize();
        if ( _basicButton.isSelected() )
        {
            pref.width += advancedPref.width > basicPref.width ? advancedPref.width - basicPref.width : 0;
            pref.height += advancedPref.height > basicPref.height ? advancedPref.height - basicPref.height : 0;
        }
        else
        {
            pref.width += basicPref.width > advancedPref.width ? basicPref.width - advancedPref.width : 0;
            pref.height += basicPref.height > advancedPref.height ? basicPref.height - advancedPref.height : 0;
        }
        return pref;
    }


    /**
     * Expects a non-null String, since endsWith is called on it. For example, "x\ntrue\nAND\n" is
     * treated as advanced: the advanced settings become "x\n" and the basic ones are cleared. Any
     * other string becomes the basic settings and clears the advanced ones. Both editors are
     * refreshed before the matching toggle is selected and its editor shown; no events are emitted
     * here.
     */
    public void refresh( Object newData )
    {
        String filterData = (String)newData;

        boolean isAdvanced = filterData.endsWith( "true\nAND\n" );
        if ( isAdvanced )
        {
            _advancedSettings = filterData.substring( 0, filterData.length() - "true\nAND\n".length() );
            _advancedFilterComplete = true;
            _basicSettings = "false\n";
        }
        else
        {
            _basicSettings = filterData;
            _basicFilterComplete = true;
            _advancedSettings = "false\n";
        }

        _advancedFilterPanel.refresh( _advancedSettings );
        _basicFilterPanel.refresh( _basicSettings );
        if ( isAdvanced )
        {
            _advancedButton.setSelected( true );
            onAdvanced();
        }
        else
        {
            _basicButton.setSelected( true );
            onBasic();
        }
    }


    /**
     * Clear depends on whether the selected editor's settings differ from "false\n". Save mirrors
     * Clear, but only once the "HasPrivilege" property is set. Load tolerates _savedFilters still
     * being null before the load task has run.
     */
    public void setEnabled( boolean enabled )
    {
        super.setEnabled( enabled );
        ((JComponent)_advancedFilterPanel).setEnabled( enabled );
        ((JComponent)_basicFilterPanel).setEnabled( enabled );
        _basicButton.setEnabled( enabled );
        _advancedButton.setEnabled( enabled );
        _clearButton.setEnabled( enabled && ( _basicButton.isSelected()
                ? !_basicSettings.equals( "false\n" )
                : !_advancedSettings.equals( "false\n" ) ) );
        if ( _loadButton != null )
        {
            _loadButton.setEnabled( enabled && _savedFilters != null && _savedFilters.getNumChildren() > 0 );
            if ( _saveButton.getClientProperty( "HasPrivilege" ) != null )
                _saveButton.setEnabled( enabled && _clearButton.isEnabled() );
        }
    }


    /**
     * After the superclass shuts down, stops observing the store category that the load task
     * subscribed to.
     */
    public void shutDown()
    {
        super.shutDown();
        try
        {
            _conduit.removeObserver( _persistentData, "MarkVision.Filters", this, new RemoveObserverAdapter() );
        }
        catch ( NullPointerException e )
        {
            // the persistent store may not have been set up
        }
    }


    /**
     * Swaps the advanced editor into the center and re-lays out the panel. It then recomputes
     * Clear and, if privileged, Save from the advanced settings, since these buttons describe the
     * shown editor. It ends by calling the editor's no-argument refresh.
     */
    protected void onAdvanced()
    {
        remove( (JComponent)_basicFilterPanel );
        add( (JComponent)_advancedFilterPanel, BorderLayout.CENTER );
        revalidate();
        repaint();
        _clearButton.setEnabled( isEnabled() && !_advancedSettings.equals( "false\n" ) );
        if ( _saveButton != null && _saveButton.getClientProperty( "HasPrivilege" ) != null )
            _saveButton.setEnabled( isEnabled() && !_advancedSettings.equals( "false\n" ) );
        _advancedFilterPanel.refresh();
    }


    /**
     * Mirror of onAdvanced for the basic editor: it swaps the editor in and recomputes Clear and
     * Save from the basic settings.
     */
    protected void onBasic()
    {
        remove( (JComponent)_advancedFilterPanel );
        add( (JComponent)_basicFilterPanel, BorderLayout.CENTER );
        revalidate();
        repaint();
        _clearButton.setEnabled( isEnabled() && !_basicSettings.equals( "false\n" ) );
        if ( _saveButton != null && _saveButton.getClientProperty( "HasPrivilege" ) != null )
            _saveButton.setEnabled( isEnabled() && !_basicSettings.equals( "false\n" ) );
        _basicFilterPanel.refresh();
    }


    /**
     * Resets both editors to "false\n", marks both complete and disables Clear and Save. It then
     * emits 10 and the combined filter as 0. With advanced selected, the emitted filter is
     * "false\ntrue\nAND\n".
     */
    protected void onClear()
    {
        _advancedSettings = new String( "false\n" );
        _advancedFilterComplete = true;
        _advancedFilterPanel.refresh( _advancedSettings );
        _basicSettings = new String( "false\n" );
        _basicFilterComplete = true;
        _basicFilterPanel.refresh( _basicSettings );
        _clearButton.setEnabled( false );
        if ( _saveButton != null )
                _saveButton.setEnabled( false );
        eventOccurred( this, new String(), 10 );
        eventOccurred( this, getFilter(), 0 );
    }


    /**
     * Shows the saved names, sorted, in a selection dialog. After OK, each entry with the chosen
     * name has its settings joined one value per line and passed to refresh, which picks basic or
     * advanced from the suffix. Each such entry is then announced as complete (10) and as the new
     * filter (0).
     */
    protected void onLoadFilter()
    {
        String name = null;

        // put filters on a sorted list
        SortedLinkedList savedFilters = new SortedLinkedList();
        ElementIterator e = _savedFilters.iterator();

        int count = 0;
        while ( e.hasNext() )
        {
            // Every saved entry must have a "name" child; getChild's result is used without a
            // check.
            savedFilters.add( e.next().getChild( "name" ).stringValue() );
            ++count;
        }

        ListSelectionDialog dlg = new ListSelectionDialog( this,
            _labels.getString( "Name" ),
            _labels.getString( "LoadFilter" ),
            savedFilters.toArray(),
            _labels.getString( "Ok" ),
            _labels.getString( "Cancel" ) );
        if ( dlg.okPressed() )
            name = dlg.getSelectedItem().toString();

        if ( name != null )
        {
            e = _savedFilters.iterator();
            while ( e.hasNext() )
            {
                Element filter = e.next();
                if ( filter.getChild( "name" ).stringValue().equals( name ) )
                {
                    String filterString = "";

                    Element settings = filter.getChild( "settings" );
                    ElementIterator ei = settings.iterator();
                    while ( ei.hasNext() )
                        filterString += ei.next().stringValue() + "\n";
                    // If names were duplicated, each match would be applied in turn and the last
                    // one would stay shown.
                    refresh( filterString );
                    eventOccurred( this, new String(), 10 );
                    eventOccurred( this, filterString, 0 );
                }
            }
        }
    }


    /**
     * Asks for a name, suggesting the first unused label built from the FilterX pattern. Cancel or
     * an empty name does nothing. The selected editor's settings, including the advanced suffix,
     * are stored as a list under a new Filters.FilterN key in the store.
     */
    protected void onSaveFilter()
    {
        String name = (String)JOptionPane.showInputDialog( this,
            _labels.getString( "Name" ),
            _labels.getString( "SaveFilter" ),
            JOptionPane.PLAIN_MESSAGE,
            null,
            null,
            getUniqueName() );

        if ( name != null && name.length() > 0 )
        {
            String base = name;
            boolean done = false;

            // find a name that's not in use and append "(n)" if necessary
            for ( int i = 2; !done; ++i )
            {
                done = true;

                ElementIterator e = _savedFilters.iterator();
                while ( e.hasNext() && done )
                    if ( name.equals( e.next().getChild( "name" ).stringValue() ) )
                        done = false;

                if ( !done )
                    name = base + " (" + i + ")";
            }

            MapElem filter = new MapElem();
            filter.addChild( "name", new StringElem( name ) );

            ListElem settings = new ListElem();

            // tokenize the settings by the newline character,
            // convert settings to Elements
            StringTokenizer token = new StringTokenizer( _advancedButton.isSelected()
                ? _advancedSettings + "true\nAND\n"
                : _basicSettings, "\n", true );
            String delimiter;
            String setting = "";
            while ( token.hasMoreTokens() )
            {
                delimiter = token.nextToken();
                if ( delimiter.equals( "\n" ) )
                {
                    if ( setting.equals( "true" ) )
                        settings.add( true );
                    else if ( setting.equals( "false" ) )
                        settings.add( false );
                    else
                        settings.add( setting );
                    setting = "";
                    continue;
                }
                setting = delimiter;
            }
            filter.addChild( "settings", settings );

            // Writes to the path MarkVision / Filters.FilterN in the store that the load task
            // resolved, so _persistentData must already be set. The MethodAdapter result is not
            // examined here.
            _conduit.callMethod( _persistentData, "putData",
                new ListElem()
                    .add( "MarkVision" )
                    .add( new StringBuffer( "Filters." ).append( getUniqueReference() ).toString() )
                    .add( filter ),
                new MethodAdapter() );
        }
    }


    /**
     * Basic settings are returned as they are; advanced settings get "true\nAND\n" appended. Both
     * refresh and onSaveFilter rely on this suffix to tell an advanced filter apart.
     */
    private String getFilter()
    {
        String ret;
        if ( _basicButton.isSelected() )
            ret = _basicSettings;
        else
            ret = new StringBuffer( _advancedSettings ).append( "true\nAND\n" ).toString();
        return ret;
    }


    /**
     * Formats the localized "FilterX" pattern with 1, 2, and so on, and returns the first result
     * that no saved entry uses as its name. The loop ends because the saved list is finite.
     */
    private String getUniqueName()
    {
        int index = 1;
        String token = _labels.getString( "FilterX" );
        boolean match;

        while ( true )
        {
            String name = MessageFormat.format( token, String.valueOf( index ) );

            match = false;
            ElementIterator e = _savedFilters.iterator();
            while ( e.hasNext() && !match )
                match = e.next().getChild( "name" ).stringValue().equals( name );

            if ( !match )
                return name;

            ++index;
        }
    }


    /**
     * Takes the highest number following the "Filter" prefix among the store's child names and
     * adds one. Example: Filter1 and Filter4 give Filter5, and an empty store gives Filter1. A
     * child name without a numeric tail makes the Integer parse throw NumberFormatException.
     */
    private String getUniqueReference()
    {
        int index = 0;
        Enumeration refs = _savedFilters.getChildNames();
        while ( refs.hasMoreElements() )
        {
            int currIndex = new Integer( ((String)refs.nextElement()).substring( "Filter".length() ) ).intValue();
            if ( currIndex > index )
                index = currIndex;
        }
        return new StringBuffer( "Filter" ).append( index + 1 ).toString();
    }


    public MultipleFilterPanel( OutputConduit conn, Hashtable clientProps )
    {
        super( conn );
        setLayout( new BorderLayout() );
        setBorder( BorderFactory.createEmptyBorder( 10, 10, 10, 10 ) );
        setBackground( Color.white );

        // "Settings" is required and must be a String. It decides which toggle starts selected and
        // which editor is added first.
        String filterData = (String)clientProps.get( "Settings" );
        boolean isAdvanced = filterData.endsWith( "true\nAND\n" );


        // Basic/Advanced
        JPanel libox = new JPanel();
        libox.setLayout( new FlowLayout( FlowLayout.LEFT ) );
        libox.setBackground( Color.white );
        // Draws a one-pixel black line along the bottom of the toggle row, with a one-pixel bottom
        // inset reserved for it.
        libox.setBorder( new Border()
        {
            public Insets getBorderInsets( Component c )
            {
                return new Insets( 0, 0, 1, 0 );
            }

            public boolean isBorderOpaque() { return true; }

            public void paintBorder( Component c, Graphics g, int x, int y, int width, int height )
            {
                Color before = g.getColor();
                g.setColor( Color.black );
                g.drawLine( x, height-1, width-1, height-1 );
                g.setColor( before );
            }
        } );
        // Both toggles join one group, so selecting one deselects the other. Each toggle has two
        // listeners: this panel, for the events, and one that swaps the editor.
        ButtonGroup group = new ButtonGroup();
        _basicButton = new JButton( _labels.getString( "Basic" ), _basicFilterIcon );
        _basicButton.setModel( new PressedButtonModel() );
        _basicButton.setSelected( !isAdvanced );
        _basicButton.addActionListener( this );
        _basicButton.addActionListener(
            new ActionListener()
            {
                public void actionPerformed( ActionEvent e )
                {
                    onBasic();
                }
            } );
        // Fixes the height at 25 pixels while keeping the natural width.
        _basicButton.setPreferredSize( new Dimension( _basicButton.getPreferredSize().width, 25 ) );
        group.add( _basicButton );
        libox.add( _basicButton );
        _advancedButton = new JButton( _labels.getString( "Advanced" ), _advancedFilterIcon );
        _advancedButton.setModel( new PressedButtonModel() );
        _advancedButton.setSelected( isAdvanced );
        _advancedButton.addActionListener( this );
        _advancedButton.addActionListener(
            new ActionListener()
            {
                public void actionPerformed( ActionEvent e )
                {
                    onAdvanced();
                }
            } );
        _advancedButton.setPreferredSize( new Dimension( _advancedButton.getPreferredSize().width, 25 ) );
        group.add( _advancedButton );
        libox.add( _advancedButton );
        add( libox, BorderLayout.NORTH );

        // Panels
        _advancedFilterPanel = _conduit.requestVisualProxy( "clientui.filter.AdvancedFilterPanel", "false\n" );
        _advancedFilterPanel.registerForEvent( 0, this );
        _advancedFilterPanel.registerForEvent( 10, this );
        _advancedFilterPanel.registerForEvent( 9, this );

        _basicFilterPanel = _conduit.requestVisualProxy( "clientui.filter.BasicFilterPanel", "false\n" );
        _basicFilterPanel.registerForEvent( 0, this );
        _basicFilterPanel.registerForEvent( 10, this );
        _basicFilterPanel.registerForEvent( 9, this );
        
        // Only the initial editor is added here; onBasic and onAdvanced later remove one editor
        // and add the other.
        if ( isAdvanced )
            add( (JComponent)_advancedFilterPanel, BorderLayout.CENTER );
        else
            add( (JComponent)_basicFilterPanel, BorderLayout.CENTER );
        
        // Buttons
        JPanel buttonPanel = new JPanel();
        buttonPanel.setLayout( new FlowLayout( FlowLayout.RIGHT ) );
        buttonPanel.setBackground( Color.white );

        // Load and Save start disabled: Load waits for saved filters through event, and Save waits
        // for the privilege property.
        if ( clientProps.containsKey( "LoadAndSave" ) && ( (Boolean)clientProps.get( "LoadAndSave" ) ).booleanValue() )
        {
            _loadButton = new JButton( _labels.getString( "LoadFilter..." ) );
            _loadButton.setEnabled( false );
            _loadButton.addActionListener(
                new ActionListener()
                {
                    public void actionPerformed( ActionEvent e )
                    {
                        onLoadFilter();
                    }
                } );
            buttonPanel.add( _loadButton );
    
            _saveButton = new JButton( _labels.getString( "SaveFilterAs..." ) );
            _saveButton.setEnabled( false );
            _saveButton.addActionListener(
                new ActionListener()
                {
                    public void actionPerformed( ActionEvent e )
                    {
                        onSaveFilter();
                    }
                } );
            buttonPanel.add( _saveButton );
        }
        
        // Clear's enabled state is set by the final refresh, through onBasic or onAdvanced.
        _clearButton = new JButton( _labels.getString( "Clear" ) );
        _clearButton.addActionListener(
            new ActionListener()
            {
                public void actionPerformed( ActionEvent e )
                {
                    onClear();
                }
            } );
        buttonPanel.add( _clearButton );

        add( buttonPanel, BorderLayout.SOUTH );
        
        // data load
        if ( clientProps.containsKey( "LoadAndSave" ) && ( (Boolean)clientProps.get( "LoadAndSave" ) ).booleanValue() )
        {
            // Work is queued with the conduit rather than run inline. Any UI change inside it is
            // handed to the Swing event thread with invokeLater.
            _conduit.post(
                new Runnable()
                {
                    public void run()
                    {
                        try
                        {
                            boolean hasPrivilege;
                            try
                            {
                                // The user's own "Filters" privilege is tried first, then only the
                                // first group's. If the GetCurrentUser rule fails, saving is
                                // allowed.
                                String user = _conduit.callRule( "GetCurrentUser" ).stringValue();
            
                                // check for user privilege
                                try
                                {
                                    _conduit.callMethod( user, "getPrivilege", new ListElem().add( "Filters" ) );
        
                                    // user has privilege
                                    hasPrivilege = true;
                                }
                                catch ( MethodException e )
                                {
                                    // see if the user's first group has the privilege
                                    Element groups = _conduit.callMethod( user, "getGroups" );
                                    if ( groups.getNumChildren() > 0 )
                                    {
                                        try
                                        {
                                            _conduit.callMethod( groups.getChild( 0 ).stringValue(), "getPrivilege", new ListElem().add( "Filters" ) );
        
                                            // group has privilege
                                            hasPrivilege = true;
                                        }
                                        catch ( MethodException e2 )
                                        {
                                            hasPrivilege = false;
                                        }
                                    }
                                    else
                                        hasPrivilege = false;
                                }
                            }
                            catch ( RuleException e )
                            {
                                hasPrivilege = true;
                            }
        
                            if ( hasPrivilege )
                            {
                                // mark the save button as usable for privileged users
                                SwingUtilities.invokeLater(
                                    new Runnable()
                                    {
                                        public void run()
                                        {
                                            // Other code checks this property before enabling
                                            // Save, so it must be set before Save's state is
                                            // recomputed here.
                                            _saveButton.putClientProperty( "HasPrivilege", Boolean.TRUE );
                                            _saveButton.setEnabled( isEnabled() && _clearButton.isEnabled() );
                                        }
                                    } );
                            }
        
                            // get persistent store info
                            _persistentData = _conduit.callRule( "GetPersistentData", new ListElem().add( "global" ) ).stringValue();
                            // Registers for store changes before the first read. The read result,
                            // or an empty list if getData throws MethodException, is then handed
                            // to event, which enables Load when entries exist.
                            _conduit.addObserver( _persistentData, "MarkVision.Filters", MultipleFilterPanel.this );
                            try
                            {
                                event( _persistentData, 
                                    "MarkVision.Filters", 
                                    _conduit.callMethod( _persistentData, "getData", new ListElem().add( "MarkVision" ).add( "Filters" ) ) );
                            }
                            catch ( MethodException e )
                            {
                                // store may not exist, yet -- add empty filter list
                                event( _persistentData, "MarkVision.Filters", new ListElem() );
                            }
                        }
                        catch ( OutputConduitException e )
                        {
                            // filters can't be loaded or saved without the conduit
                            SwingUtilities.invokeLater(
                                new Runnable()
                                {
                                    public void run()
                                    {
                                        // A conduit failure anywhere in the sequence hides both
                                        // Load and Save.
                                        _loadButton.setVisible( false );
                                        _saveButton.setVisible( false );
                                    }
                                } );
                        }
                    }
                } );
        }

        // Runs last because it needs both editors and the Clear button. It fills both editors,
        // selects and shows the matching one, and sets Clear and Save.
        refresh( filterData );
    }
}
