package com.dranotia.markvision.tasks;

import com.dranotia.clientui.OutputConduit;
import com.dranotia.util.ConfigResource;
import com.dranotia.util.ConfigResourceManager;
import com.dranotia.util.ImageLoader;
import com.dranotia.util.LabelResource;
import com.dranotia.util.LabelResourceManager;
import com.dranotia.util.StorageSize;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.Enumeration;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.text.AbstractDocument;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultStyledDocument;

/** About dialog class.
  */
public class AboutDialog extends JDialog implements MouseListener {

   //-------------------------------------------------------------------------
   // Attributes
   //-------------------------------------------------------------------------

   /** Label and configuration resources. */
   LabelResource _lb = LabelResourceManager.getLabelResource( "Label" );
   ConfigResource _mv = ConfigResourceManager.getConfigResource( "MarkVision" );

   /** A scroll pane containing the scrolling panel. */
   JScrollPane _propsPane;

   //-------------------------------------------------------------------------
   // Mouse Listener methods
   //-------------------------------------------------------------------------

   /** Mouse clicked event handler; a double click toggles the details. */
   public void mouseClicked( MouseEvent e ) {
      // Any click count above one counts as a double click. The event is consumed, and pack()
      // re-lays out the fixed-size main panel after the details pane is shown or hidden.
      if( e.getClickCount() > 1 ) {
         e.consume();
         _propsPane.setVisible( !_propsPane.isVisible() );
         this.pack();
      }
   }

   /** Mouse pressed event handler. */
   public void mousePressed( MouseEvent e ) {}

   /** Mouse released event handler. */
   public void mouseReleased( MouseEvent e ) {}

   /** Mouse entered event handler. */
   public void mouseEntered( MouseEvent e ) {}

   /** Mouse exited event handler. */
   public void mouseExited( MouseEvent e ) {}

   //-------------------------------------------------------------------------
   // Constructors and Destructors
   //-------------------------------------------------------------------------

   /** Builds the about dialog. */
   public AboutDialog( JFrame parent, OutputConduit output )
   {
      super( parent );

      // Setup the basic gui
      JPanel header = new JPanel();
      header.setLayout( new BorderLayout() );
      ImageIcon logo = null;
      // If the image cannot be read, logo stays null and the header label is built without an
      // icon.
      try { logo = new ImageIcon( ImageLoader.getImage( "/graphics/splash.gif" ) ); }
      catch (IOException ioe) {}
      header.add( new JLabel( logo, SwingConstants.CENTER), BorderLayout.NORTH );

      String copyright = _mv.getValue( "CopyrightDate" );
      Object[] replacements = { copyright };
      String value = _lb.getString( "Copyright" );
      value = MessageFormat.format( value, replacements );
      JTextArea copyrightNotice = new JTextArea( value );
      // This copies the label font so the notice looks like a label rather than a text area.
      copyrightNotice.setFont( new Font( UIManager.getFont( "Label.font" ).getName(),
            UIManager.getFont( "Label.font" ).getStyle(), UIManager.getFont( "Label.font" ).getSize() ));
      copyrightNotice.setForeground( Color.black );
      // Selected text keeps its colour and the selection and caret take the background colours, so
      // the read-only notice never shows a highlight or cursor.
      copyrightNotice.setSelectedTextColor( copyrightNotice.getForeground() );
      copyrightNotice.setSelectionColor( header.getBackground() );
      copyrightNotice.setCaretColor( copyrightNotice.getBackground() );
      copyrightNotice.setOpaque( false );
      // The 120-pixel left margin indents the notice beneath the logo.
      copyrightNotice.setMargin( new Insets( 10, 120, 10, 0 ) );
      copyrightNotice.setLineWrap( true );
      copyrightNotice.setWrapStyleWord( true );
      copyrightNotice.setEditable( false );
      header.add( copyrightNotice, BorderLayout.SOUTH );
      // The details text is built up from an empty string.
      value = new String();
      String tab = "\t";
      // Each line is appended in its own assignment, so a failing lookup drops only that line and
      // the ones after it, and the lines before it stay.
      try
      {
         value = value + _lb.getString( "Version" ) + tab +
            _mv.getValue( "VersionNumber" ) + "\n";
         value = value + _lb.getString( "Build" ) + tab +
            ConfigResourceManager.getConfigResource( "BuildVersion" ).getValue( "BuildVersion" ) + "\n";

         // Memory figures are read once, when the dialog is built, and are not updated while it is
         // open.
         value = value + _lb.getString( "MemoryTotal" ) + tab +
            ( new StorageSize( Runtime.getRuntime().totalMemory(), 1, 1.0 )).getNormalizedString() + "\n";

         // The double newline leaves a blank line between this block and the system properties.
         value = value + _lb.getString( "MemoryFree" ) + tab +
            ( new StorageSize( Runtime.getRuntime().freeMemory(), 1, 1.0 )).getNormalizedString() + "\n\n";
      }
      catch (Throwable thr) {}

      try
      {
         // Print out the properties according to how they are
         // returned from the properties object.
         String lineSeparator = System.getProperties().getProperty( "line.separator" );
         // Properties appear in enumeration order, which is not sorted.
         Enumeration props = System.getProperties().propertyNames();
         while( props.hasMoreElements() )
         {
            String prop = (String) props.nextElement();
            value = value + prop + tab + System.getProperties().getProperty( prop );
            // The separator is added only when the text does not already end with one. The
            // line.separator property, whose value is the separator, therefore gives no blank
            // line.
            if( !value.endsWith( lineSeparator ) )
               value = value + lineSeparator;
         }
      }
      catch (Throwable thr) {}

      // Put the String of data into a document.
      AbstractDocument document = new DefaultStyledDocument();
      // Offset 0 is valid in an empty document.
      try { document.insertString( 0, value, null ); }
      catch (BadLocationException ble) {}

      // Now, print out the properties and information into
      // a scrolling window to allow the user to browse information
      // but only if they double click on the dialog.
      JTextArea props = new JTextArea( document );
      props.setEditable( false );
      props.setFont( UIManager.getFont( "List.font" ) );
      // Eleven-column tab stops line up the values after short names. A longer name pushes its
      // value to the next stop.
      props.setTabSize( 11 );
      _propsPane = new JScrollPane( props );

      // Build the ok button at the bottom of the about box
      JButton ok = new JButton( _lb.getString( "Ok" ) );
      ok.addActionListener( new ActionListener() {
         public void actionPerformed( ActionEvent ev ) {
            dispose();
         }
      });
      JPanel buttonBox = new JPanel();
      buttonBox.setBorder( BorderFactory.createEmptyBorder( 3, 0, 0, 0 ) );
      buttonBox.add( ok );

      // Draw the pieces
      JPanel mainPanel = new JPanel();
      mainPanel.setBorder( BorderFactory.createEmptyBorder( 10, 10, 10, 10 ) );
      mainPanel.setLayout( new BorderLayout() );
      // The panel is fixed at the logo's width and its height plus 200. For example, a 400x150
      // logo gives a 400x350 panel. Without a logo the panel takes its layout's size.
      if( logo != null )
         mainPanel.setPreferredSize(new Dimension( logo.getIconWidth(), logo.getIconHeight() + 200 ));
      mainPanel.add( header,         BorderLayout.NORTH );
      mainPanel.add( _propsPane, BorderLayout.CENTER );
      mainPanel.add( buttonBox,       BorderLayout.SOUTH );

      // Set up the dialog
      setTitle( _lb.getString( "About" ) );
      // The listener is added to the dialog and to both text areas because those components
      // receive clicks over their own area.
      this.addMouseListener( this );
      copyrightNotice.addMouseListener( this );
      props.addMouseListener( this );
      // Details start hidden and appear only after a double click.
      _propsPane.setVisible( false );

      // Build the data screen
      JPanel contentPane = (JPanel) this.getContentPane();
      contentPane.setBorder( BorderFactory.createRaisedBevelBorder() );
      contentPane.add( mainPanel );

      // Place the dialog in the center of the parent
      setDefaultCloseOperation( DISPOSE_ON_CLOSE );
      this.setResizable( false );
      // Modal is set before packing, so the caller's setVisible(true) blocks until the dialog is
      // disposed.
      this.setModal( true );
      this.pack();
      // Placement happens after pack() so the final size is known when the dialog is centred on
      // the parent.
      setLocationRelativeTo( parent );

   }//end AboutDialog( JFrame, OutputConduit )
}//end AboutDialog Class
