/*
 * Starts the client either as an applet or from the command line, logs into a server through a
 * login dialog, and opens a MarkVisionFrame over the Conduit that login returns. The no-argument
 * constructor sets the look and feel and fills the global Swing defaults with localized texts and
 * a custom scroll bar border; the command-line constructor chains to it, parses flags, picks
 * single- or multi-server login and exits the VM when the frame closes or no frame opens. In
 * applet mode init logs in at once and adds a launch button, and actionPerformed repeats the login
 * on a new thread. _frame is the shared state: it is null whenever no frame is open, and the
 * button is enabled only then. run blocks on _signal until destroy notifies it.
 */
package com.dranotia.markvision;

import com.dranotia.clientui.conduit.Conduit;
import com.dranotia.util.LabelResource;
import com.dranotia.util.LabelResourceManager;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.Locale;

import javax.swing.JApplet;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JScrollBar;
import javax.swing.UIDefaults;
import javax.swing.UIManager;
import javax.swing.border.Border;

public class MarkVision extends JApplet
   implements ActionListener
{
   /**
    * Set by showFrame and cleared by the window-closed listeners, so null means the user can start
    * a new session.
    */
   MarkVisionFrame _frame = null;
   JButton _launchButton;
   /**
    * Monitor that run waits on and destroy notifies.
    */
   final Object _signal = new Object();
   /**
    * Passed to MarkVisionFrame; true in init and actionPerformed, false in the command-line
    * constructor.
    */
   boolean _applet;

   public void actionPerformed(ActionEvent event)
   {
      // Disabled before the login starts so a second click cannot begin another session while this
      // one is pending.
      _launchButton.setEnabled(false);

      _applet = true;

      // The login runs on its own thread, so actionPerformed returns at once instead of waiting
      // for the dialog.
      new Thread(new Runnable()
         {
            public void run()
            {
               // Connects to the host the applet was loaded from, with logging and tracing off.
               singleServerLogin(getCodeBase().getHost(), false, false);

               // On success the button comes back only when the frame closes; on failure it is
               // re-enabled right away.
               if ( _frame != null )
               {
                  _frame.addWindowListener(
                     new WindowAdapter()
                        {
                           public void windowClosed(WindowEvent event)
                           {
                              _frame = null;
                              _launchButton.setEnabled(true);
                           }
                        } );
               }
               else
                  _launchButton.setEnabled(true);
            }
         } ).start();
   }

   public void destroy()
   {
      try
         {
         // A null _frame throws here and the catch below skips disposal, so destroy works whether
         // or not a session is open.
         _frame.dispose();
         }
      catch(NullPointerException ignored)
         {
         }

      synchronized(_signal)
         {
         // Wakes every thread blocked in run.
         _signal.notifyAll();
         }
   }

   public void init()
   {
      {
         _applet = true;

         LabelResource bundle = LabelResourceManager.getLabelResource("Label");
         try
         {
            // Probe file access; a restricted applet gets a SecurityException here.
            new File(".").exists();

            // A missing or non-"true" parameter gives false, so Metal is used only when the page
            // asks for it.
            boolean metal = new Boolean(getParameter("metal")).booleanValue();

            if (metal)
            {
               try
               {
                  UIManager.setLookAndFeel("javax.swing.plaf.metal.MetalLookAndFeel");
               }
               catch (Exception exception) { }
            }

            // Login is attempted as soon as the applet starts. The button added below is enabled
            // when that login fails or the frame opened here is closed.
            singleServerLogin(getCodeBase().getHost(), new Boolean(getParameter("logging")).booleanValue(),
               new Boolean(getParameter("tracing")).booleanValue());

            _launchButton = new JButton(bundle.getString("Start"));
            _launchButton.setFont(new Font("SansSerif", Font.PLAIN, 18));
            // The width and height applet parameters are parsed as integers, so both must be
            // present and numeric.
            _launchButton.setMaximumSize(new Dimension(Integer.parseInt(getParameter("width")),
               Integer.parseInt(getParameter("height"))));
            _launchButton.addActionListener(this);
            // Enabled only when the login above produced no frame.
            _launchButton.setEnabled(_frame == null);

            getContentPane().add(_launchButton);

            if ( _frame != null )
               _frame.addWindowListener(
                  new WindowAdapter()
                     {
                        public void windowClosed(WindowEvent event)
                        {
                           _frame = null;
                           _launchButton.setEnabled(true);
                        }
                     } );
         }
         catch (SecurityException ignored)
         {
            // Reached when the file probe is refused; a message label takes the place of the
            // launch button.
            JLabel    label = new JLabel(bundle.getString("AppletDeniedAccess"));
            label.setFont(new Font("SansSerif", Font.PLAIN, 18));
            label.setHorizontalAlignment(JLabel.CENTER);
            label.setMaximumSize(new Dimension(Integer.parseInt(getParameter("width")),
               Integer.parseInt(getParameter("height"))));

            getContentPane().add(label);
         }
      }
   }

   /**
    * Blocks the caller until destroy notifies _signal; an interrupt also ends the wait and is
    * ignored.
    */
   public void run()
   {
      synchronized(_signal)
         {
         try
            {
            _signal.wait();
            }
         catch(InterruptedException ignored)
            {
            }
         }
   }

   /**
    * Without a successful login _frame is left unchanged, so the caller's null check decides what
    * happens next.
    */
   private void multiServerLogin(boolean log, boolean trac)
   {
      MultiServerLoginDialog login = new MultiServerLoginDialog(log, trac);

      if (login.loginSuccessful())
      {
         showFrame(login.getConduit());
      }
   }

   /**
    * Package-private and final so the inner Runnable in actionPerformed can call it; like
    * multiServerLogin, it opens a frame only on success.
    */
   final void singleServerLogin(String host, boolean log, boolean trac)
   {
      SingleServerLoginDialog login = new SingleServerLoginDialog(host, log, trac);

      if (login.loginSuccessful())
      {
         showFrame(login.getConduit());
      }
   }

   private void showFrame(Conduit conduit)
   {
      // Replaces any earlier reference, so only the most recent frame is tracked.
      _frame = new MarkVisionFrame(conduit, _applet);
   }

   public static void main(String[] arguments)
   {
      // A value such as "fr_CA_var" in user.language overrides user.region: the first split gives
      // language "fr" and country "CA_var", the second gives country "CA" and variant "var".
      String language = System.getProperty("user.language", "en");
      String country  = System.getProperty("user.region", "");

      int indx = language.indexOf('_');
      if (indx >= 0)
      {
         country  = language.substring(indx + 1);
         language = language.substring(0, indx);
      }

      String variant = "";

      indx = country.indexOf('_');
      if (indx >= 0)
      {
         variant = country.substring(indx + 1);
         country = country.substring(0, indx);
      }

      Locale.setDefault(new Locale(language, country, variant));

      // Usage for non-applet is as follows:
      //
      // java com.dranotia.markvision.MarkVision [-l] [-t] [-m] [name]
      //
      // Where:
      //
      //    -l  Create a log file for this session.
      //    -t  Trace the protocol for this session.
      //    -m  Show window with Metal Look and Feel.
      //    name  Fully qualified name or IP address of the server to connect to.
      //
      // If they supply a server name, it will automatically connect all the
      // time, never showing the multi-server conduit selection dialog.

      new MarkVision(arguments);
   }

   private MarkVision(String[] arguments)
   {
      // Runs the no-argument constructor first, so look and feel and localized defaults are in
      // place before any dialog opens.
      this();

      _applet = false;

      String  host = null;
      boolean log  = false;
      boolean trac = false;
      boolean metal = false;

      // Flags may come in any order; only the first non-flag argument becomes the host and later
      // ones are ignored.
      for (int i = 0; i < arguments.length; i++)
      {
         if (arguments[i].equals("-l"))
            log = true;
         else if (arguments[i].equals("-t"))
            trac = true;
         else if (arguments[i].equals("-m"))
            metal = true;
         else if (host == null)
            host = arguments[i];
      }

      // Metal replaces whatever look and feel the no-argument constructor chose.
      if (metal)
      {
         try
         {
            UIManager.setLookAndFeel("javax.swing.plaf.metal.MetalLookAndFeel");
         }
         catch (Exception exception) { }
      }

      // A given host skips the server selection dialog entirely.
      if (host != null)
         singleServerLogin(host, log, trac);
      else
         multiServerLogin(log, trac);

      // The VM exits when the frame closes, or at once if login failed and no frame exists.
      if ( _frame != null )
         _frame.addWindowListener(
            new WindowAdapter()
               {
                  public void windowClosed(WindowEvent event)
                  {
                     System.exit(0);
                  }
               } );
      else
         System.exit(0);
   }

   /**
    * Sets global UIManager state, which affects every Swing component created afterward in this
    * VM.
    */
   public MarkVision()
   {
      UIDefaults defaults = UIManager.getDefaults();

      try
      {
         String osName = System.getProperty("os.name", "");
         // On Windows pick the system look and feel.
         // On other platforms default to MetalLookAndFeel.
         UIManager.setLookAndFeel(osName.startsWith("Windows") ?
                                  UIManager.getSystemLookAndFeelClassName() :
                                  "javax.swing.plaf.metal.MetalLookAndFeel");
      }
      catch (Exception exception) { }

      // Outside Windows, draw a thin gray line as the scroll bar border.
      String osName = System.getProperty("os.name", "");
      // The same os.name prefix test as above keeps the border choice consistent with the look and
      // feel.
      if (!osName.startsWith("Windows"))
      {
      // Replaces the scroll bar border with a single one-pixel gray line.
      defaults.put("ScrollBar.border",
                   new Border()
                      {
                         public void paintBorder(Component component,
                                                 Graphics  g,
                                                 int       x,
                                                 int       y,
                                                 int       width,
                                                 int       height)
                         {
                            Color oldColor = g.getColor();
                            g.setColor(Color.gray);

                            // Horizontal bars get a line along the bottom edge, vertical bars
                            // along the right edge; for a horizontal bar 100 wide and 16 high at x
                            // 0 the line runs from (0,15) to (99,15).
                            if (((JScrollBar)component).getOrientation() == JScrollBar.HORIZONTAL)
                               g.drawLine(x, height - 1, width - 1, height - 1);
                            else
                               g.drawLine(width - 1, y, width - 1, height - 1);

                            // Restores the caller's color so later painting with this Graphics is
                            // unaffected.
                            g.setColor(oldColor);
                         }

                         // Reserves exactly the one pixel the line is drawn on, on the same side
                         // as paintBorder.
                         public Insets getBorderInsets(Component component)
                         {
                            if (((JScrollBar)component).getOrientation() == JScrollBar.HORIZONTAL)
                               return new Insets(0, 0, 1, 0);
                            else
                               return new Insets(0, 0, 0, 1);
                         }

                         public boolean isBorderOpaque()
                         {
                            // Only a line is painted, so the rest of the border area must not be
                            // treated as filled.
                            return false;
                         }
                      } );
      }

      // Localize the option pane and file chooser texts.
      LabelResource bundle = LabelResourceManager.getLabelResource("Label");
      // Text is read from the "Label" resource at construction time, so a later change of default
      // locale does not update these buttons.
      defaults.put("OptionPane.yesButtonText",          bundle.getString("Yes"));
      defaults.put("OptionPane.noButtonText",           bundle.getString("No"));
      defaults.put("OptionPane.cancelButtonText",       bundle.getString("Cancel"));
      defaults.put("OptionPane.okButtonText",           bundle.getString("Ok"));

      defaults.put("FileChooser.cancelButtonText",        bundle.getString("Cancel"));
      defaults.put("FileChooser.saveButtonText",          bundle.getString("Save"));
      defaults.put("FileChooser.openButtonText",          bundle.getString("Open"));

      defaults.put("FileChooser.saveButtonToolTipText",   bundle.getString("SaveSelectedFile"));
      defaults.put("FileChooser.openButtonToolTipText",   bundle.getString("OpenSelectedFile"));
      defaults.put("FileChooser.cancelButtonToolTipText", bundle.getString("AbortFileChooserDialog"));
      defaults.put("FileChooser.upFolderToolTipText",     bundle.getString("UpOneLevel"));
      defaults.put("FileChooser.homeFolderToolTipText",   bundle.getString("Home"));
      defaults.put("FileChooser.newFolderToolTipText",    bundle.getString("NewFolder"));
      defaults.put("FileChooser.listViewButtonToolTipText",    bundle.getString("List"));
      defaults.put("FileChooser.detailsViewButtonToolTipText", bundle.getString("Details"));

      defaults.put("FileChooser.lookInLabelText",         bundle.getString("LookIn"));
      defaults.put("FileChooser.fileNameLabelText",       bundle.getString("Filename"));
      defaults.put("FileChooser.filesOfTypeLabelText",    bundle.getString("FilesOfType"));
      defaults.put("FileChooser.acceptAllFileFilterText", bundle.getString("AllFiles"));

      // Fill the scroll bar track.
      defaults.put("ScrollBar.track", new Color(224, 224, 224));

      // Sets the slider highlight color to black in the same global defaults table.
      defaults.put("Slider.highlight", Color.black);
   }
}
