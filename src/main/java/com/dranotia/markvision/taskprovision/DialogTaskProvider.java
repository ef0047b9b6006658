package com.dranotia.markvision.taskprovision;

import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.VisualProxy;
import com.dranotia.clientui.VisualProxyListener;
import com.dranotia.util.ConfigResource;
import com.dranotia.util.ConfigResourceManager;

import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.lang.reflect.Constructor;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

/**
 * <code>DialogTaskProvider</code> provides <code>Task</code>s that are implemented as Dialogs
 */
public class DialogTaskProvider implements TaskProvider, VisualProxyListener
{
  JDialog _dialog;

  /**
   * Constructor for DialogTaskProvider
   **/
  public DialogTaskProvider()
  {
  }

  /**
   * Activate the given <code>Task</code> by instantiating its configured dialog class and showing it.
   **/
  public void activateTask(OutputConduit oc, Task task, final JFrame frame, final VisualProxy proxy)
  {
    try
    {
      frame.setCursor(Cursor.WAIT_CURSOR);

      // The configured Tasks.<id>.class value is appended to this fixed package prefix, so the
      // config must give the class name relative to that prefix.
      StringBuffer buff = new StringBuffer("com.dranotia.");
      ConfigResource res = ConfigResourceManager.getConfigResource("MarkVision");
      buff.append(res.getValue("Tasks." + task.getId() + ".class"));

      Constructor dialogConstructor;
      // The dialog class needs a public constructor taking (JFrame, OutputConduit); otherwise
      // getConstructor throws, the failure is printed to stderr and the wait cursor is reset.
      dialogConstructor = Class.forName(buff.toString()).getConstructor(JFrame.class,
          OutputConduit.class);

      _dialog = (JDialog) dialogConstructor.newInstance(new Object[]{frame, oc});

      _dialog.addWindowListener(new WindowAdapter()
        {
          public void windowClosing(WindowEvent evt)
          {
            // Only the dialog goes; the control proxy is the main panel.
            visualProxyShutDown(proxy);
          }
        });
      // Registering here lets visualProxyShutDown dispose this dialog when the control proxy shuts
      // down.
      proxy.addListener(this);

      // The dialog is shown by a one-shot 100 ms Swing timer, so the wait cursor stays up until
      // the timer fires and is reset just before showing.
      Timer t = new Timer(100, new ActionListener()
        {
          public void actionPerformed(ActionEvent evt)
          {
            frame.setCursor(Cursor.DEFAULT_CURSOR);
            _dialog.show();
          }
        });
      t.setRepeats(false);
      t.start();

    }
    catch (Exception e)
    {
      System.err.println("Exception occurred launching " + task + ": " + e.getClass().getName() + " - "
          + e.getMessage());
      frame.setCursor(Cursor.DEFAULT_CURSOR);
    }
  }

  public void visualProxyShutDown(VisualProxy proxy)
  {
    // Disposal is queued so it runs on the event dispatch thread whatever thread reports the
    // shutdown.
    SwingUtilities.invokeLater(new Runnable()
      {
        public void run()
        {
          _dialog.dispose();
        }
      });
  }
}
