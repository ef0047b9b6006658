package com.dranotia.clientui.database;

import com.dranotia.clientui.OutputConduitException;
import com.dranotia.clientui.SynchronizationListener;
import com.dranotia.clientui.VisualProxy;
import com.dranotia.clientui.device.discovery.DiscoveryProfileComparator;

import core.Element;

/**
 * Posted task that prepares a device-id selection before reporting success to the wrapped
 * listener.
 */
class ScheduledDatabasePage$4
  implements Runnable
{
      private final VisualProxy proxy;
      
      private final SynchronizationListener listener;
      
      private final ScheduledDatabasePage page;
      
      public void run() {
        try {
          Element data = page.getRunData().getChild("printerSelection");
          // Only a device id list is passed to addDevicesOutsideProfile. Folder and "all"
          // selections go straight to success.
          if (data.getChild("typeName").stringValue().equals("deviceIdList"))
            (new DiscoveryProfileComparator(page._conduit)).addDevicesOutsideProfile(data.getChild("typeData"));
          listener.synchronizationSucceeded(proxy);
        } catch (OutputConduitException e) {
          // Any OutputConduitException, including one from getRunData, becomes a failure for the
          // wrapped listener.
          listener.synchronizationFailed(proxy);
        } 
      }

      ScheduledDatabasePage$4(ScheduledDatabasePage$3 owner, VisualProxy proxy, SynchronizationListener listener) {
          this.proxy = proxy;
          this.listener = listener;
          this.page = owner.page;
      }
}
