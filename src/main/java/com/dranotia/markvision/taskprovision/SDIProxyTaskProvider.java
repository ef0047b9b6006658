package com.dranotia.markvision.taskprovision;

import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.VisualProxy;
import com.dranotia.util.ConfigResource;
import com.dranotia.util.ConfigResourceManager;

import java.awt.Cursor;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.MissingResourceException;

import javax.swing.JFrame;
import javax.swing.JRootPane;

/**
 * <code>SDIProxyTaskProvider</code> provides <code>Task</code>s that are instantiated as single document
 * interface proxies
 */
public class SDIProxyTaskProvider extends ProxyTaskProvider
{
  /**
   * Constructor for SDIProxyTaskProvider
   **/
  public SDIProxyTaskProvider()
  {
  }

  /**
   * Activate the given <code>Task</code>, bringing it to the front. If the <code>Task</code> has not been
   * instantiated, it will be instantiated and passed the <code>Proxy</code>.
   **/
  public void activateTask(OutputConduit oc, Task task, JFrame frame, VisualProxy proxy)
  {
    super.activateTask(oc, task, frame, proxy);
    // Only a newly created frame is made resizable; if the task was already open, another frame is
    // mapped and this one is left as is.
    if (_providers.get(task) == this)
      setResizable(true);
  }

  protected VisualProxy getProxy(Task task)
  {
    ConfigResource res = ConfigResourceManager.getConfigResource("MarkVision");
    Hashtable params = new Hashtable(2);
    // The parent and child keys are required; a missing one throws MissingResourceException out of
    // activateTask, while the two params groups are optional.
    params.put("Parent", res.getValue("Tasks." + task.getId() + ".parent"));
    params.put("Child", res.getValue("Tasks." + task.getId() + ".child"));

    try
    {
      params.put("ParentParams", getParameters(res, "Tasks." + task.getId() + ".parentparams"));
    }
    catch (MissingResourceException mre)
    {
    }
    try
    {
      params.put("ChildParams", getParameters(res, "Tasks." + task.getId() + ".childparams"));
    }
    catch (MissingResourceException mre)
    {
    }

    return _conduit.requestVisualProxy("clientui.MVSDIContainer", params);
  }

  protected JRootPane getRoot()
  {
    return new JRootPane()
      {
        public void setCursor(Cursor c)
        {
          // Cursor changes on this frame's root pane are mirrored onto the parent frame, which may
          // still be null.
          super.setCursor(c);
          if (_parent != null)
            _parent.setCursor(c);
        }
      };
  }

  // reads the keys below tag, recursing into nested groups and falling back to plain values
  private Hashtable getParameters(ConfigResource res, String tag)
  {
    // A key counts as a group when getKeys on it succeeds; when that throws
    // MissingResourceException, its plain value is stored. For example, tag.a.b=1 gives {a={b=1}}.
    Hashtable params = new Hashtable(5);
    Enumeration keys = res.getKeys(tag);
    while (keys.hasMoreElements())
    {
      String key = (String) keys.nextElement();
      try
      {
        Hashtable sub = getParameters(res, tag + "." + key);
        params.put(key, sub);
      }
      catch (MissingResourceException mre)
      {
        String value = res.getValue(tag + "." + key);
        params.put(key, value);
      }
    }
    return params;
  }
}
