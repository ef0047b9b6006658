package com.dranotia.markvision.taskprovision;

import com.dranotia.util.ConfigResource;
import com.dranotia.util.ImageLoader;
import com.dranotia.util.LabelResourceManager;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.MissingResourceException;

import javax.swing.ImageIcon;

/**
 * One task of MarkVision.properties (Tasks.&lt;id&gt;.*): its title is the label of
 * Tasks.&lt;id&gt;.title (or of the id), its icon the image Tasks.&lt;id&gt;.icon. Whether the
 * current user may use it is decided by the TaskEnumerator.
 */
public class Task
{
  final String _id;
  final String _title;
  final ImageIcon _icon;
  boolean _accessible;

  Task(String id, ConfigResource config, boolean accessible)
  {
    _id = id;
    _title = LabelResourceManager.getLabelResource("Label").getString(config.getString("Tasks." + id + ".title", id));
    ImageIcon icon;
    try
    {
      icon = new ImageIcon(ImageLoader.getImage(config.getValue("Tasks." + id + ".icon")));
    }
    catch (MissingResourceException | IOException e)
    {
      // No image: a blank icon keeps the task's buttons and windows the same size.
      icon = new ImageIcon(new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB));
    }
    _icon = icon;
    _accessible = accessible;
  }

  public String getId()
  {
    return _id;
  }

  public String getTitle()
  {
    return _title;
  }

  public ImageIcon getIcon()
  {
    return _icon;
  }

  public boolean isAccessible()
  {
    return _accessible;
  }

  public String toString()
  {
    return _id;
  }
}
