package com.dranotia.clientui.schedule.update;

import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.OutputConduitException;
import com.dranotia.clientui.VisualProxy;

import core.Element;
import core.ListElem;

/**
*
* When a printer inventory folder or device is removed from the server we must update
* the schedule for the service using that it.  PrinterInventoryUpdater takes
* care of this task.
*
*/
class PrinterInventoryUpdater extends FolderEventUpdater
{
   /**
   *
   *
   * This method is called when a folder or device occurs.  The method
   * determines if the folder or device is used in the schedule of the
   * passed in item.  If the last device or folder is removed then the
   * event is entirely removed.  If one or more of the devices or folders
   * no longer exists then the event is rescheduled with the remaining ones.
   *
   * @param element Element which may needs its schedule changed.
   */
   public void updateSchedule(Element element) throws OutputConduitException
   {
      Element   typeSelection;
      Element   types;

      ListElem result;

      int      i;
      int      x;

      typeSelection = element.getChild("parameters").getChild("printerSelection");

      // Only a "Device" key with a device list, or a "Folder" key with a folder list, is checked.
      // Any other pairing leaves the element unchanged.
      if (_updateKey.equals("Device") &&
          typeSelection.getChild("typeName").stringValue().equals("deviceIdList"))
      {
         types  = typeSelection.getChild("typeData");
         result = updateDeviceList(types);
         // An empty result means none of the listed entries remain, so the whole event is removed
         // instead of being rescheduled with no targets.
         if (result.getNumChildren() == 0)
         {
            removeEvent(element);
         }
         else  if (result.getNumChildren() < types.getNumChildren())
         {
            // Reached only when some entries, but not all, were dropped. An unchanged count makes
            // no server call.
            typeSelection.setChild("typeData", result);
            rescheduleEvent(element);
         }
      }
      else  if (_updateKey.equals("Folder") &&
          typeSelection.getChild("typeName").stringValue().equals("folderList"))
      {
         types  = typeSelection.getChild("typeData");
         // Same rules as the device branch above, applied to folders.
         result = updateFolderList(types);
         if (result.getNumChildren() == 0)
         {
            removeEvent(element);
         }
         else  if (result.getNumChildren() < types.getNumChildren())
         {
            typeSelection.setChild("typeData", result);
            rescheduleEvent(element);
         }
      }
   }

  /**
   * Create a new PrinterInventoryUpdater.
   */
   public PrinterInventoryUpdater(VisualProxy proxy, OutputConduit conduit, String updateKey) throws OutputConduitException
   {
      super(proxy, conduit, updateKey);
   }
}
