package com.dranotia.markvision.taskprovision;

/** Told when the TaskEnumerator learns of a task, loses one, or a task changes. */
public interface TaskListener
{
  public void addTask(Task task);

  public void removeTask(Task task);

  public void updateTask(Task task);
}
