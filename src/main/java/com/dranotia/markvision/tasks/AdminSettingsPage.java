package com.dranotia.markvision.tasks;

import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.VisualProxy;

/**
 * The administrative settings: the groups of MarkVision.properties AdminSettings.&lt;group&gt;
 * (the server's conduit timing, ConduitAux), applied together.
 */
public class AdminSettingsPage extends AuxSettingsPage {
   public AdminSettingsPage( OutputConduit conduit )
   {
      super( conduit, "AdminSettings", "ApplyingAdminSettings", "FinishedApplyingAdminSettings",
         "ErrorApplyingAdminSettings" );
   }

   public String getTitle()
   {
      return VisualProxy._labels.getString( "AdministrativeSettings" );
   }
}
