package com.dranotia.clientui.schedule.update;

import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.OutputConduitException;
import com.dranotia.clientui.VisualProxy;

import core.Element;
import core.ElementIterator;

/**
 * Brings the scheduled events of all services up to date after folders or devices were removed:
 * each event listed by serviceManager goes to its service's updater, the class
 * &lt;service&gt;Updater of this package (PrinterInventoryUpdater for "PrinterInventory");
 * services without one are left alone. Progress and errors are reported through the proxy.
 */
public class ScheduleUpdater
{
   VisualProxy   _proxy;
   OutputConduit _conduit;

  /**
   * Update every scheduled event for the removal of some items of a kind.
   *
   * @param updateKey "Folder" or "Device"
   */
   public void updateSchedule(String updateKey) throws OutputConduitException
   {
      ElementIterator events = _conduit.callMethod("serviceManager", "GetScheduledEvents").iterator();
      while (events.hasNext())
      {
         Element event = events.next();
         Class updaterClass;
         try
         {
            updaterClass = Class.forName(getClass().getPackage().getName() + "." + event.getChild("service").stringValue() + "Updater");
         }
         catch (ClassNotFoundException e)
         {
            continue;
         }

         Updater updater;
         try
         {
            updater = (Updater)updaterClass.getConstructor(new Class[] { VisualProxy.class, OutputConduit.class, String.class })
               .newInstance(new Object[] { _proxy, _conduit, updateKey });
         }
         catch (java.lang.reflect.InvocationTargetException e)
         {
            if (e.getCause() instanceof OutputConduitException)
               throw (OutputConduitException)e.getCause();
            throw new IllegalStateException(e.getCause());
         }
         catch (ReflectiveOperationException e)
         {
            throw new IllegalStateException(e);
         }
         updater.updateSchedule(event);
      }
   }

  /**
   * Create a new ScheduleUpdater.
   *
   * @param conduit connection to the server
   * @param proxy   where progress and errors are reported
   */
   public ScheduleUpdater(OutputConduit conduit, VisualProxy proxy)
   {
      _conduit = conduit;
      _proxy   = proxy;
   }
}
