package com.dranotia.clientui.device.policies;

import core.Element;
import core.MapElem;

import javax.swing.JComponent;

/**
 * A node of a policy's settings tree: a category or one setting. A setting is part of the policy
 * while its check box is on.
 */
public interface Node
{
  /** True when every checked setting at or below this node has a value. */
  boolean isComplete();

  /** Adds the checked settings at or below this node to settings, by setting name. */
  void getSettings(MapElem settings);

  /** Checks and shows the settings found in settings by name; unchecks the others. */
  void updateSettings(Element settings);

  /** Unchecks the settings at or below this node. */
  void clearSettings();

  /** Checks the settings at or below this node and sets each to its default value. */
  void setDefaults();

  /** The component that shows this node in the tree, with its check box. */
  JComponent getRenderer(boolean selected, boolean expanded);
}
