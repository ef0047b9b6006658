package com.dranotia.markvision.tasks;

import com.dranotia.clientui.MVEventSource;
import com.dranotia.clientui.MVPanel;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.SynchronizationListener;
import com.dranotia.clientui.SynchronizationMonitor;
import com.dranotia.clientui.VisualProxy;
import com.dranotia.markvision.taskprovision.TaskEnumerator;
import com.dranotia.util.ChicletHelpButton;
import com.dranotia.util.ConfigResource;
import com.dranotia.util.ConfigResourceManager;
import com.dranotia.util.InnerScrollPane;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.Enumeration;
import java.util.MissingResourceException;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.UIManager;

/** Settings page built from configured groups of visual proxies.
  */
abstract class AuxSettingsPage extends MVPanel {

   /** Visual proxies shown on this page. */
   Vector _proxies = new Vector( 5, 5 );

   /** Label resource keys for synchronization feedback messages. */
   String _startMessageKey;
   /**
    * These keys are looked up in VisualProxy._labels only when synchronize() runs.
    */
   String _finishMessageKey;
   String _errorMessageKey;

   /** Causes all data to be refreshed. */
   public void refresh()
   {
      // Pass the refresh call down
      Enumeration e = _proxies.elements();
      while( e.hasMoreElements() )
         ((VisualProxy) e.nextElement()).refresh();

      // Notify the container of the change
      eventOccurred( this, new String(), 3 );
   }//end refresh()

   /** Clean up all resources. */
   public void shutDown()
   {
      // The superclass is shut down before the proxies.
      super.shutDown();

      // Pass the shutdown call down
      Enumeration e = _proxies.elements();
      while( e.hasMoreElements() )
         ((VisualProxy) e.nextElement()).shutDown();
   }//end shutDown()

   /** Synchronize the data between the GUI and persistent store.
     * @param listener Callback to receive progress notification. */
   public void synchronize( SynchronizationListener listener )
   {
      // Build a synchronization monitor and pass it on
      SynchronizationMonitor monitor = new SynchronizationMonitor( this, listener,
         VisualProxy._labels.getString( _startMessageKey ),
         VisualProxy._labels.getString( _finishMessageKey ),
         VisualProxy._labels.getString( _errorMessageKey ) );

      // Pass down the sync call
      Enumeration e = _proxies.elements();
      while( e.hasMoreElements() )
      {
         // Each call is counted before it is made, and finalCall() follows the loop. With no
         // proxies, the monitor receives only finalCall().
         monitor.incrementCalls();
         ((VisualProxy) e.nextElement()).synchronize( monitor );
      }//end while()
      monitor.finalCall();

      // Notify the container
      eventOccurred( this, new String(), 3 );
   }//end synchronize( SynchronizationListener )

   // Create the GUI
   protected AuxSettingsPage( OutputConduit conduit, String key, String startMessageKey, String finishMessageKey, String errorMessageKey )
   {
      super( conduit );
      _startMessageKey = startMessageKey;
      _finishMessageKey = finishMessageKey;
      _errorMessageKey = errorMessageKey;

      // Tune the page layout
      setLayout( new BorderLayout() );
      setBorder( BorderFactory.createEmptyBorder( 5, 5, 5, 5 ) );

      // Build the graphical interface
      JPanel page = new JPanel();
      page.setLayout( new GridBagLayout() );
      GridBagConstraints pageC = new GridBagConstraints();
      // The page has a single column that stretches horizontally, and groups stack one per row.
      pageC.anchor = GridBagConstraints.NORTHWEST;
      pageC.gridy = 0;
      pageC.gridx = 0;
      pageC.fill = GridBagConstraints.HORIZONTAL;
      pageC.weightx = 1;

      // For each group of information, put the data related to that
      // group into a box around that data.
      ConfigResource config = ConfigResourceManager.getConfigResource( "MarkVision" );
      // Each key under the page key names a group, and the group's items are the keys under
      // key.group.
      Enumeration groups = config.getKeys( key );
      while( groups.hasMoreElements() )
      {
         String group = (String) groups.nextElement();

         // Build the group box
         JPanel box = new JPanel();
         box.setBorder( BorderFactory.createEmptyBorder( 5, 3, 5, 3) );
         box.setLayout( new GridBagLayout() );
         GridBagConstraints boxC = new GridBagConstraints();
         boxC.anchor = GridBagConstraints.NORTHWEST;

         //------------------------------------------------------------------
         // Put the group header on the box.
         // Groups whose names start with "Untitled" get no header.
         //------------------------------------------------------------------
         if( !group.startsWith( "Untitled" ) )
         {
            // Get the help file for the group, if it exists
            String helpFile = null;
            // A help file is optional. Without one, helpFile stays null and no button is added.
            try { helpFile = config.getValue( key + "." + group + ".help" ); }
            catch (MissingResourceException mre) {/*Don't care...*/}

            // Put the label in the box
            JComponent label = new JLabel( VisualProxy._labels.getString( group ) );
            Font labelFont = UIManager.getFont( "TitledBorder.font" );
            label.setFont( new Font( labelFont.getName(), Font.BOLD, labelFont.getSize() ) );
            boxC.gridx = 0;
            boxC.fill = GridBagConstraints.NONE;
            boxC.gridwidth = 1;
            // Without a help button, the label column takes the extra width. With a button, the
            // button column takes it, which keeps the button next to the label.
            boxC.weightx = helpFile == null ? 1 : 0;
            box.add( label, boxC );

            // Add the help button
            if( helpFile != null )
            {
               ChicletHelpButton help = new ChicletHelpButton( label, helpFile );
               boxC.weightx = 1;
               boxC.gridx = 1;
               boxC.insets = new Insets( 0, 10, 3, 0 );
               box.add( help, boxC );
               // Insets are reset so the proxy rows that follow do not inherit the 10-pixel
               // indent.
               boxC.insets = new Insets( 0, 0, 0, 0 );
            }//end if()
            boxC.gridy++;
         }//end if()

         // Add each of the enumerated tasks to the GUI
         TaskEnumerator te = TaskEnumerator.getInstance( _conduit );
         // The "help" entry under a group is the help file path, not a task, so it is skipped.
         Enumeration items = config.getKeys( key + "." + group );
         while( items.hasMoreElements() )
         {
            String item = (String) items.nextElement();

            // Do not mess with the GUI help files
            if( item.equals( "help" ) )
               continue;

            // Get the name of the event-source used to render the task
            String propEdVS = config.getValue( key + "." + group + "." + item + ".proxy" );

            // Does this task allow for display of the visual?
            MVEventSource vs;
            boolean draw = true;
            try
            {
               // A missing .task entry leaves draw true, so the item is shown without an access
               // check.
               draw = te.getTask( config.getValue( key + "." + group + "." + item + ".task" ) ).isAccessible();
            }
            catch (MissingResourceException exc) {/*Don't care, just draw it...*/}

            if( draw )
            {
               // Add the panel
               vs = _conduit.requestVisualProxy( propEdVS );
               // The page registers for event codes 2, 4 to 8, 11 and 12 from each proxy.
               vs.registerForEvent( 2, this );
               for( int i = 4; i <= 8; i++ )
                  vs.registerForEvent( i, this );
               vs.registerForEvent( 11, this );
               vs.registerForEvent( 12, this );
               // Only drawn proxies are kept, so refresh, shutDown and synchronize never reach
               // items that were not drawn.
               _proxies.addElement( vs );
               boxC.gridx = 0;
               // The row counter starts at RELATIVE (-1). Without a header, the first proxy lands
               // in row 0; after a header, in row 1.
               boxC.gridy++;
               // The last row takes the vertical slack, keeping the rows above packed at the top.
               boxC.weighty = items.hasMoreElements() ? 0 : 1;
               boxC.gridwidth = 2;
               boxC.fill = GridBagConstraints.HORIZONTAL;
               box.add( (JComponent) vs, boxC );
            }//end if()
         }//end while()
         te.removeListener( null );

         // Add the group box to the page
         pageC.weighty = groups.hasMoreElements() ? 0 : 1;
         page.add( box, pageC );
         pageC.gridy++;

      }//end while()

      // Put the settings page into a scroll pane
      JComponent pane = new InnerScrollPane( page, true );
      pane.setBorder( BorderFactory.createEmptyBorder() );
      add( pane, BorderLayout.CENTER );

   }//end constructor
}//end AuxSettingsPage Class
