package com.dranotia.markvision.taskprovision;

import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.VisualProxy;
import com.dranotia.util.ConfigResource;
import com.dranotia.util.ConfigResourceManager;
import com.dranotia.util.LabelResource;
import com.dranotia.util.LabelResourceManager;

import javax.swing.JFrame;

/**
 * <code>HelpTaskProvider</code> provides <code>Task</code>s that involve loading URLs
 */
public class HelpTaskProvider implements TaskProvider
{
  /**
   * Constructor for HelpTaskProvider
   **/
  public HelpTaskProvider()
  {
  }

  /**
   * Activate the given <code>Task</code> by launching the URL configured as its target.
   **/
  public void activateTask(OutputConduit oc, Task task, JFrame frame, VisualProxy proxy)
  {
    // The Tasks.<id>.target config value is a label key, not a URL; the label text it maps to is
    // the URL passed to URLLauncher.
    LabelResource label = LabelResourceManager.getLabelResource("Label");
    ConfigResource res = ConfigResourceManager.getConfigResource("MarkVision");

    URLLauncher launcher = new URLLauncher();

    //Find the URL to load and load it
    launcher.launchURL(oc, label.getString(res.getValue("Tasks." + task.getId() + ".target")), proxy);

  }

}
