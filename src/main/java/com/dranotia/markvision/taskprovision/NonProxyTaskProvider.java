/*
 * Builds a task object by reflection and ties its lifetime to the control proxy. activateTask
 * prefixes the configured class name with "com.dranotia.", calls its constructor taking an
 * OutputConduit, and only then registers as a listener on the proxy. When that proxy shuts down,
 * the object's public no-argument shutDown method is called if the class has one. Failures in
 * either step are printed to stderr.
 */
package com.dranotia.markvision.taskprovision;

import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.VisualProxy;
import com.dranotia.clientui.VisualProxyListener;
import com.dranotia.util.ConfigResource;
import com.dranotia.util.ConfigResourceManager;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

import javax.swing.JFrame;

/**
 * <code>NonProxyTaskProvider</code> provides <code>Task</code>s that are instantiated directly (not
 * as proxies)
 */
public class NonProxyTaskProvider implements TaskProvider, VisualProxyListener
{
  Object _taskObject;

  /**
   * Constructor for NonProxyTaskProvider
   **/
  public NonProxyTaskProvider()
  {
  }

  /**
   * Activate the given <code>Task</code> by instantiating its configured class with the
   * <code>OutputConduit</code>.
   **/
  public void activateTask(OutputConduit oc, Task task, JFrame frame, VisualProxy proxy)
  {
    try
    {
      StringBuffer buff = new StringBuffer("com.dranotia.");
      ConfigResource res = ConfigResourceManager.getConfigResource("MarkVision");
      // The value under Tasks.<id>.class is appended to the prefix, so a value of "x.Y" loads
      // com.dranotia.x.Y.
      buff.append(res.getValue("Tasks." + task.getId() + ".class"));
      Class oClass = Class.forName(buff.toString());

      Constructor oConstructor;
      // getConstructor needs a public constructor taking exactly an OutputConduit; without one it
      // throws, the catch below prints it, and no listener is added.
      oConstructor = oClass.getConstructor(OutputConduit.class);

      _taskObject = oConstructor.newInstance(new Object[]{oc});
      // Registration comes after construction, so a failed launch never receives shutdown
      // callbacks.
      proxy.addListener(this);
    }
    catch (Exception e)
    {
      System.err.println("Exception occurred launching " + task.getId() + ": " + e.getClass().getName() + " - "
          + e.getMessage());
    }

  }

  public void visualProxyShutDown(VisualProxy proxy)
  {
    try
    {
      // getMethod sees only public methods, inherited ones included, and null parameter types
      // selects the no-argument overload.
      Method m = _taskObject.getClass().getMethod("shutDown", (Class[])null);
      // An exception thrown inside shutDown arrives wrapped in an InvocationTargetException and is
      // printed by the general handler.
      m.invoke(_taskObject, (Object[])null);
    }
    catch (NoSuchMethodException e)
    { //This is okay
    }
    catch (Exception e2)
    {
      System.err.println("Exception occurred shutting down " + _taskObject.getClass().getName() + ": "
          + e2.getClass().getName() + " - " + e2.getMessage());
    }
  }
}
