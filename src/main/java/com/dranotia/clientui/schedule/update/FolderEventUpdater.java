package com.dranotia.clientui.schedule.update;

import com.dranotia.clientui.MethodException;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.VisualProxy;

import core.Element;
import core.ElementIterator;
import core.ListElem;

/**
 * Base of the updaters of services scheduled over folders or devices: it tells which of the
 * listed folders or devices still exist on the server (their getName still answers).
 */
abstract class FolderEventUpdater extends Updater
{
   /**
   * The devices of the list that still exist.
   *
   * @param devices list of device ids
   */
   protected ListElem updateDeviceList(Element devices)
   {
      return remaining(devices);
   }

   /**
   * The folders of the list that still exist.
   *
   * @param folders list of folder ids
   */
   protected ListElem updateFolderList(Element folders)
   {
      return remaining(folders);
   }

   private ListElem remaining(Element ids)
   {
      ListElem result = new ListElem();
      for (ElementIterator i = ids.iterator(); i.hasNext();)
      {
         Element id = i.next();
         try
         {
            _conduit.callMethod(id.stringValue(), "getName");
            result.add(id);
         }
         catch (MethodException me)
         {
            // gone from the server
         }
      }
      return result;
   }

  /**
   * Create a new FolderEventUpdater.
   */
   protected FolderEventUpdater(VisualProxy proxy, OutputConduit conduit, String updateKey)
   {
      super(proxy, conduit, updateKey);
   }
}
