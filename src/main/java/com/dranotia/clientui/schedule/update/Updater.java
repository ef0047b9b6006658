package com.dranotia.clientui.schedule.update;

import com.dranotia.clientui.MethodException;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.OutputConduitException;
import com.dranotia.clientui.VisualProxy;
import com.dranotia.util.LabelResource;
import com.dranotia.util.LabelResourceManager;

import core.Element;
import core.ListElem;

/**
 * Base for schedule updaters. A subclass decides in updateSchedule whether an element's event is
 * removed or rescheduled. Progress and errors are reported through the proxy.
 */
abstract class Updater
{
   /**
   * Report to the user when an error occurs.
   */
   VisualProxy   _proxy;

   /**
   * Connector to the _server.
   */
   OutputConduit _conduit;

   /**
   * The schedule update key.
   */
   String        _updateKey;

  /**
   * Remove scheduled event for particular element.
   *
   * @param element Element to delete event of.
   */
   protected void removeEvent(Element element)
   {
      LabelResource  bundle      = LabelResourceManager.getLabelResource("Label");
      // The service value is used as a label key, so messages show its localized name.
      String         serviceName = bundle.getString(element.getChild("service").stringValue());

      try
      {
      _proxy.eventOccurred(this,
                         bundle.getString("RemovingScheduledEvent") + ": " +
                             serviceName, 7);

      // Arguments are sent in the order service, scheduleId.
      _conduit.callMethod("serviceManager", "UnscheduleService",
                        new ListElem().add(element.getChild("service")).
                        add(element.getChild("scheduleId")));
   
      _proxy.eventOccurred(this,
                         bundle.getString("FinishedRemovingScheduledEvent") + ": " +
                              serviceName, 7);
      }
      catch ( MethodException me )
      {
         _proxy.eventOccurred(this,
                              bundle.getString("ErrorRemovingScheduledEvent") + ": " +
                              serviceName, 5);
      }
   }

  /**
   * Reschedule the event of an element with its current schedule and parameters.
   *
   * @param element Element to reschedule the event of.
   */
   protected void rescheduleEvent(Element element)
   {
      LabelResource  bundle      = LabelResourceManager.getLabelResource("Label");
      String         serviceName = bundle.getString(element.getChild("service").stringValue());

      try
      {
         _proxy.eventOccurred(this,
                            bundle.getString("ApplyingScheduleChanges") + ": " +
                                 serviceName, 7);

         // Sends the element's current schedule and parameters. Callers must edit parameters, such
         // as typeData, before calling.
         _conduit.callMethod("serviceManager", "RescheduleService",
                           new ListElem().add(element.getChild("service")).
                           add(element.getChild("scheduleId")).
                           add(element.getChild("schedule")).
                           add(element.getChild("parameters")));

         _proxy.eventOccurred(this,
                            bundle.getString("FinishedApplyingScheduleChanges") + ": " +
                                 serviceName, 7);
      }
      catch ( MethodException me )
      {
         _proxy.eventOccurred(this,
                              bundle.getString("ErrorApplyingScheduleChanges") + ": " +
                              serviceName, 5);
      }
   }

  /**
   * Apply necessary updates to the schedule element.
   *
   * @param element Element to update.
   */
   abstract protected void updateSchedule(Element element)
      throws OutputConduitException;

  /**
   * Create a new Updater.
   */
   protected Updater(VisualProxy proxy, OutputConduit conduit, String updateKey)
   {
      _proxy     = proxy;
      _conduit   = conduit;
      _updateKey = updateKey;
   }
}
