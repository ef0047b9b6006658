package com.dranotia.markvision.taskprovision;

/** Starts a task by its id; true when the launch was handed on to someone. */
public interface TaskLauncher
{
  public boolean launchTask(String taskId);
}
