package com.dranotia.clientui.database;

import com.dranotia.clientui.SynchronizationListener;
import com.dranotia.clientui.VisualProxy;

/**
 * Listener that wraps another listener. Failure is forwarded at once. Success is deferred through
 * the conduit so the run data can be checked first.
 */
class ScheduledDatabasePage$3
  implements SynchronizationListener
{
  final ScheduledDatabasePage page;

  private final SynchronizationListener listener;
  
  /** This method is invoked when synchronization fails
   * 
   * @param source the visual proxy that invoked synchronization failed
   */
  public void synchronizationFailed(VisualProxy source) {
    listener.synchronizationFailed(source);
  }
  
  /** This method is invoked when synchronization succeeds
   * 
   * @param source the visual proxy that invoked synchronization succeeded
   */
  public void synchronizationSucceeded(VisualProxy source) {
    // The original source and listener are carried into the posted task.
    page._conduit.post(new ScheduledDatabasePage$4(this, source, listener));
  }

  ScheduledDatabasePage$3(ScheduledDatabasePage page, SynchronizationListener listener) {
    this.listener = listener;
    this.page = page;
  }
}
