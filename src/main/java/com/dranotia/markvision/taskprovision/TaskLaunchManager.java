package com.dranotia.markvision.taskprovision;

/**
 * Holds the launcher of the main window, so that parts that know only a task id (the device
 * popup menu, for example) can start the task there.
 */
public class TaskLaunchManager
{
  static TaskLauncher _launcher;

  public static synchronized void setTaskLauncher(TaskLauncher launcher)
  {
    _launcher = launcher;
  }

  /** False when there is no launcher or it did not take the task. */
  public static boolean launchTask(String taskId)
  {
    TaskLauncher launcher;
    synchronized (TaskLaunchManager.class)
    {
      launcher = _launcher;
    }
    return launcher != null && launcher.launchTask(taskId);
  }
}
