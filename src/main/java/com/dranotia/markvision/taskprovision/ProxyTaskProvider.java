/*
 * Opens each task in its own frame built around a visual proxy obtained from the conduit, with a
 * static table mapping each task to its open frame so that a repeated activation only raises that
 * frame. Some events from the task proxy are forwarded to the control proxy, while events 2, 3, 9
 * and 10 come to this frame and set the dirty and complete flags that enable Apply. Depending on
 * configuration the frame gets Ok, Cancel and Apply buttons or a single Close. pack keeps the
 * frame within 90% of the screen, centres it on the parent and shows it once the proxy has
 * content. dispose offers to apply pending changes, shuts the proxy down and removes the task from
 * the table.
 */
package com.dranotia.markvision.taskprovision;

import com.dranotia.clientui.ApplyDialog;
import com.dranotia.clientui.MVEventListener;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.VisualProxy;
import com.dranotia.clientui.VisualProxyListener;
import com.dranotia.clientui.messages.CursorManager;
import com.dranotia.util.ConfigResource;
import com.dranotia.util.ConfigResourceManager;
import com.dranotia.util.LabelResource;
import com.dranotia.util.LabelResourceManager;
import com.dranotia.util.TipsButton;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ContainerAdapter;
import java.awt.event.ContainerEvent;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.MissingResourceException;
import java.util.StringTokenizer;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.Timer;

/**
 * <code>ProxyTaskProvider</code> provides <code>Task</code>s that are instantiated as proxies
 */
public class ProxyTaskProvider extends JFrame implements TaskProvider, MVEventListener, VisualProxyListener
{
  /**
   * Shared by this class and its subclasses; an entry is added when a frame is built and removed
   * in dispose.
   */
  static Hashtable _providers = new Hashtable(10);
  OutputConduit _conduit;
  VisualProxy _controlProxy;
  VisualProxy _proxy;
  JFrame _parent;
  /**
   * Set by event 2 and cleared by event 3, by Apply and by Cancel.
   */
  boolean _dirty = false;
  /**
   * Starts true; event 9 clears it and event 10 sets it again. Changes are applied only while both
   * flags are true.
   */
  boolean _complete = true;
  /**
   * Stays null in the Close-only layout, which eventOccurred uses to tell that there is no Apply
   * button to update.
   */
  JButton _okButton = null;
  JButton _applyButton;
  /**
   * Once pack has had to shrink the frame to fit the screen, later content added to the proxy no
   * longer triggers a repack.
   */
  boolean _screenRestricted = false;

  /**
   * Constructor for ProxyTaskProvider
   **/
  public ProxyTaskProvider()
  {
  }

  /**
   * Activate the given <code>Task</code>, bringing it to the front. If the <code>Task</code> has not been
   * instantiated, it will be instantiated and passed the <code>Proxy</code>.
   **/
  public void activateTask(OutputConduit oc, final Task task, JFrame parent, final VisualProxy proxy)
  {
    _parent = parent;
    _controlProxy = proxy;
    // A task that is already open is only restored, brought to the front and focused; this
    // instance builds no window, though its _parent and _controlProxy are still set.
    if (_providers.containsKey(task))
    {
      ProxyTaskProvider ptp = (ProxyTaskProvider) _providers.get(task);
      if (ptp.getState() == Frame.ICONIFIED)
        ptp.setState(Frame.NORMAL);
      ptp.toFront();
      ptp.requestFocus();
    }
    else
    {
      // The task is recorded before the window is built, so a second activation during
      // construction finds this instance.
      _providers.put(task, this);
      _conduit = oc;
      // The wait cursor is reset by the timer in pack when the frame becomes visible.
      _parent.setCursor(Cursor.WAIT_CURSOR);
      CursorManager.getCursorManager(_conduit.getConduitName()).addComponent(this);
      _controlProxy.addListener(this);

      setTitle(task.getTitle());
      setDefaultCloseOperation(DISPOSE_ON_CLOSE);
      setIconImage(task.getIcon().getImage());
      JPanel frameContainer;

      // getRoot is a hook that subclasses may override to supply another root pane.
      setRootPane(getRoot());
      frameContainer = (JPanel) getContentPane();
      frameContainer.setLayout(new BorderLayout());
      // getProxy reads _conduit, so it must already be set above.
      _proxy = getProxy(task);
      // Events 4 through 8, 11 and 12 raised by the task proxy are passed on to the control proxy.
      for (int i = 4; i <= 8; i++)
      {
        _proxy.registerForEvent(i, _controlProxy);
      }
      _proxy.registerForEvent(11, _controlProxy);
      _proxy.registerForEvent(12, _controlProxy);
      // The proxy must be a JComponent for this cast and for the container listener below.
      frameContainer.add((JComponent) _proxy, BorderLayout.CENTER);
      LabelResource label = LabelResourceManager.getLabelResource("Label");
      ConfigResource config = ConfigResourceManager.getConfigResource("MarkVision");
      Container c;

      try
      {
        c = (Container) _proxy;
        // The integrate value is a dot-separated path of child indexes walked down from the proxy.
        // For example, "1.0" picks component 1 of the proxy and then that component's child 0, and
        // the buttons go into that container. When the key is missing, the catch below adds a
        // right-aligned panel at the bottom instead.
        StringTokenizer integrate = new StringTokenizer(config.getValue("Tasks." + task.getId() + ".integrate"), ".");
        while (integrate.hasMoreTokens())
          c = (Container) c.getComponent(Integer.parseInt(integrate.nextToken()));
      }
      catch (MissingResourceException e)
      {
        c = new JPanel();
        c.setLayout(new FlowLayout(FlowLayout.RIGHT));
        frameContainer.add(c, BorderLayout.SOUTH);
      }

      boolean apply;
      try
      {
        // The Boolean string constructor yields true only for "true" in any case, so any other
        // value means Close only. A missing key means the Apply layout.
        apply = (new Boolean(config.getValue("Tasks." + task.getId() + ".apply"))).booleanValue();
      }
      catch (MissingResourceException mre)
      {
        apply = true;
      }

      if (apply)
      {
        _okButton = new JButton(label.getString("Ok"));
        _okButton.addActionListener(new ActionListener()
          {
            public void actionPerformed(ActionEvent evt)
            {
              onOk();
            }
          });
        // The fixed indexes 0, 1 and 2 place Ok, Cancel and Apply ahead of anything already in the
        // container.
        c.add(_okButton, 0);

        JButton cancel = new JButton(label.getString("Cancel"));
        cancel.addActionListener(new ActionListener()
          {
            public void actionPerformed(ActionEvent evt)
            {
              // Clearing the flag first stops dispose from showing the ApplyDialog prompt.
              _dirty = false;
              dispose();
            }
          });
        c.add(cancel, 1);
        _applyButton = new JButton(label.getString("Apply"));
        // Starts disabled; eventOccurred enables it while the dirty and complete flags are both
        // set.
        _applyButton.setEnabled(false);
        _applyButton.addActionListener(new ActionListener()
          {
            public void actionPerformed(ActionEvent evt)
            {
              onApply();
            }
          });
        c.add(_applyButton, 2);
      }
      else
      {
        JButton close = new JButton(label.getString("Close"));
        close.addActionListener(new ActionListener()
          {
            public void actionPerformed(ActionEvent evt)
            {
              dispose();
            }
          });
        c.add(close, 0);
      }

      _proxy.registerForEvent(2, this);
      _proxy.registerForEvent(3, this);
      _proxy.registerForEvent(10, this);
      _proxy.registerForEvent(9, this);

      try
      {
        String tips = config.getValue("Tasks." + task.getId() + ".tips");
        // The tips button goes after the other buttons and is only added when a tips value is
        // configured.
        c.add(new TipsButton(tips));
      }
      catch (MissingResourceException mre)
      {
      }

      // This first pack also centres the frame and shows it, if the proxy is already taller than
      // 25 pixels.
      pack();
      // Closing the window runs dispose() (DISPOSE_ON_CLOSE); the control proxy is the main
      // panel, so it is not shut down here.

      setResizable(false);

      // re-layout the frame when the proxy adds its content
      ((JComponent) _proxy).addContainerListener(new ContainerAdapter()
        {
          public void componentAdded(ContainerEvent e)
          {
            // A proxy that fills itself in later triggers a repack, which is what shows the frame
            // in that case.
            if (!_screenRestricted)
              pack();
          }
        });

    }
  }

  public void dispose()
  {
    _controlProxy.removeListener(this);
    // The prompt must come before the proxy is shut down, since the dialog is given the proxy.
    if (_dirty && _complete)
    {
      new ApplyDialog(_conduit, _proxy);
      _dirty = false;

    }
    _proxy.shutDown();

    //remove the task from the list of launched Task's
    Task taskFound = null;
    // dispose has no task argument, so the entry is found by its value.
    Enumeration taskList = _providers.keys();

    while (taskList.hasMoreElements())
    {
      Task task = (Task) taskList.nextElement();

      // Component does not override equals, so only the entry that maps to this very instance
      // matches.
      if (_providers.get(task).equals(this))
      {
        taskFound = task;
        break;
      }
    }

    if (taskFound != null)
      _providers.remove(taskFound);

    CursorManager.getCursorManager(_conduit.getConduitName()).removeComponent(this);

    super.dispose();
  }

  public boolean eventOccurred(Object src, Object param, int id)
  {
    // Any id other than these four leaves the flags unchanged, but Apply's state is still
    // recomputed.
    switch (id)
    {
      case 2:
        _dirty = true;
        break;
      case 3:
        _dirty = false;
        break;
      case 9:
        _complete = false;
        break;
      case 10:
        _complete = true;
        break;
    }

    if (_okButton != null)
    {
      _applyButton.setEnabled(_dirty && _complete);
    }

    // Always reports the event as handled.
    return true;
  }

  public void pack()
  {
    super.pack();
    Dimension size = getSize();
    Dimension dim = Toolkit.getDefaultToolkit().getScreenSize();
    // With a 1280x1024 screen the limit is 1152x921, so a 1300x800 frame is set to 1152x800 and
    // marked as restricted.
    dim.width = (int) (dim.width * .9);
    dim.height = (int) (dim.height * .9);

    if (size.width > dim.width || size.height > dim.height)
    {
      _screenRestricted = true;
      setSize(size.width > dim.width ? dim.width : size.width, size.height > dim.height ? dim.height : size.height);
    }
    Rectangle bounds = _parent.getBounds();
    // Centres on the parent. A 400x300 frame over a parent at (100,100) sized 800x600 lands at
    // (300,250). The line below keeps both coordinates at 20 or more.
    Point loc = new Point(bounds.x + bounds.width / 2 - size.width / 2, bounds.y + bounds.height / 2 - size.height / 2);
    setLocation(loc.x > 20 ? loc.x : 20, loc.y > 20 ? loc.y : 20);
    // The frame is shown only once the proxy is taller than 25 pixels, through a one-shot 100 ms
    // timer that also restores the parent's cursor.
    if (!isVisible() && ((JComponent) _proxy).getSize().height > 25)
    {
      Timer t = new Timer(100, new ActionListener()
        {
          public void actionPerformed(ActionEvent evt)
          {
            setVisible(true);
            _parent.setCursor(Cursor.DEFAULT_CURSOR);
          }
        });
      t.setRepeats(false);
      t.start();
    }
  }

  /**
   * Shutting down the control proxy closes this frame, and dispose unregisters the listener.
   */
  public void visualProxyShutDown(VisualProxy proxy)
  {
    dispose();
  }

  protected VisualProxy getProxy(Task task)
  {
    ConfigResource res = ConfigResourceManager.getConfigResource("MarkVision");

    // The proxy name comes from Tasks.<id>.proxy.
    return _conduit.requestVisualProxy(res.getValue("Tasks." + task.getId() + ".proxy"));
  }

  protected JRootPane getRoot()
  {
    return new JRootPane();
  }

  protected void onApply()
  {
    // The proxy's changes are pushed through synchronize before the dirty flag is cleared.
    _proxy.synchronize();
    _dirty = false;
  }

  protected void onOk()
  {
    // Ok applies only when the changes are both dirty and complete. Because onApply clears the
    // dirty flag, dispose then shows no ApplyDialog.
    if (_dirty && _complete)
      onApply();

    dispose();
  }
}
