package com.dranotia.markvision.taskprovision;

import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.VisualProxy;

import javax.swing.JFrame;

/**
 * <code>TaskProvider</code> is the interface used to activate a specific <code>Task</code>.
 */
public interface TaskProvider
{
  /**
   * Activate the given <code>Task</code>.
   **/
  public void activateTask(OutputConduit oc, Task task, JFrame parent, VisualProxy controlProxy);
}
