/*
 * Lays out an inactive device's renderer as a single row. Children sit side by side, starting at
 * the component's _offset, each at its preferred width and all at the tallest child's preferred
 * height.
 */
package com.dranotia.clientui.device.settings;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.LayoutManager;

class InactiveRendererLayout implements LayoutManager {

   public void addLayoutComponent(String name, Component c) {
      // don't care
   }

   public void removeLayoutComponent(Component c) {
      // don't care
   }

   public Dimension minimumLayoutSize(Container parent) {
      // The width stays 1 whatever the children are. The height is the largest child minimum, so
      // minima of 12 and 20 give 1x20, and an empty parent gives 1x0.
      Dimension dim = new Dimension(1, 0);

      for (int i = 0; i < parent.getComponentCount(); ++i) {
         dim.height = Math.max(dim.height, parent.getComponent(i).getMinimumSize().height);
      }

      return dim;
   }

   public Dimension preferredLayoutSize(Container parent) {
      Dimension dim = new Dimension(1, 0);

      for (int i = 0; i < parent.getComponentCount(); ++i) {
         dim.height = Math.max(dim.height, parent.getComponent(i).getPreferredSize().height);
      }

      return dim;
   }

   public void layoutContainer(Container parent) {
      int height = preferredLayoutSize(parent).height;
      // Children are placed left to right, so an offset of 4 with widths 30 and 50 puts them at
      // x=4 and x=34.
      int x = _component._offset;
      Component c;

      for (int i = 0; i < parent.getComponentCount(); ++i) {
         c = parent.getComponent(i);
         int w = c.getPreferredSize().width;
         c.setBounds(x, 0, w, height);
         x += w;
      }
   }

   private final MultipleDeviceSettingsTable.InactiveDeviceRendererComponent _component;

   InactiveRendererLayout(MultipleDeviceSettingsTable.InactiveDeviceRendererComponent component) {
      _component = component;
   }
}
