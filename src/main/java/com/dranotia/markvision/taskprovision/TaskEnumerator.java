package com.dranotia.markvision.taskprovision;

import com.dranotia.clientui.MethodException;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.OutputConduitException;
import com.dranotia.clientui.RuleException;
import com.dranotia.util.ConfigResource;
import com.dranotia.util.ConfigResourceManager;

import core.Element;
import core.ListElem;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.MissingResourceException;
import java.util.Vector;

/**
 * The tasks known to the client on one conduit, read from MarkVision.properties (Tasks.&lt;id&gt;.*)
 * in the file's order. A task is accessible when it names no privilege (Tasks.&lt;id&gt;.privilege),
 * when there is no current user, or when the current user, or else the user's first group, has
 * the privilege (getPrivilege throws MethodException when it is missing).
 */
public class TaskEnumerator
{
  static final Hashtable _instances = new Hashtable();
  static TaskEnumerator _current;

  final OutputConduit _conduit;
  final LinkedHashMap _tasks = new LinkedHashMap();
  final Vector _listeners = new Vector();

  /** The enumerator of the conduit, made (and its tasks read) on first use. */
  public static synchronized TaskEnumerator getInstance(OutputConduit conduit)
  {
    TaskEnumerator enumerator = (TaskEnumerator) _instances.get(conduit);
    if (enumerator == null)
    {
      enumerator = new TaskEnumerator(conduit);
      _instances.put(conduit, enumerator);
    }
    _current = enumerator;
    return enumerator;
  }

  /** The enumerator asked for last, for callers that know no conduit (the device popup menu). */
  public static synchronized TaskEnumerator getCurrent()
  {
    return _current;
  }

  TaskEnumerator(OutputConduit conduit)
  {
    _conduit = conduit;
    ConfigResource config = ConfigResourceManager.getConfigResource("MarkVision");
    String user = currentUser();
    Enumeration ids;
    try
    {
      ids = config.getKeys("Tasks");
    }
    catch (MissingResourceException e)
    {
      return;
    }
    Hashtable granted = new Hashtable();
    while (ids.hasMoreElements())
    {
      String id = (String) ids.nextElement();
      String privilege = config.getString("Tasks." + id + ".privilege", null);
      boolean accessible = true;
      if (privilege != null && user != null)
      {
        Boolean known = (Boolean) granted.get(privilege);
        if (known == null)
          granted.put(privilege, known = Boolean.valueOf(hasPrivilege(user, privilege)));
        accessible = known.booleanValue();
      }
      _tasks.put(id, new Task(id, config, accessible));
    }
  }

  /** The current user's id, or null when the server has no current user. */
  String currentUser()
  {
    try
    {
      return _conduit.callRule("GetCurrentUser").stringValue();
    }
    catch (RuleException e)
    {
      return null;
    }
  }

  boolean hasPrivilege(String user, String privilege)
  {
    try
    {
      _conduit.callMethod(user, "getPrivilege", new ListElem().add(privilege));
      return true;
    }
    catch (MethodException e)
    {
      try
      {
        Element groups = _conduit.callMethod(user, "getGroups");
        if (groups.getNumChildren() == 0)
          return false;
        _conduit.callMethod(groups.getChild(0).stringValue(), "getPrivilege", new ListElem().add(privilege));
        return true;
      }
      catch (OutputConduitException e2)
      {
        return false;
      }
    }
  }

  /** The conduit whose tasks these are. */
  public OutputConduit getConduit()
  {
    return _conduit;
  }

  /** The task of the id, or null when there is none. */
  public synchronized Task getTask(String id)
  {
    return (Task) _tasks.get(id);
  }

  /** All tasks, in the order of the configuration. */
  public synchronized Vector getTasks()
  {
    return new Vector(_tasks.values());
  }

  public void addListener(TaskListener listener)
  {
    if (listener != null && !_listeners.contains(listener))
      _listeners.add(listener);
  }

  /** Removes the listener; null removes nothing. */
  public void removeListener(TaskListener listener)
  {
    if (listener != null)
      _listeners.remove(listener);
  }
}
