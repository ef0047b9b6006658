package com.dranotia.clientui.device.policies;

import com.dranotia.clientui.VisualProxy;
import com.dranotia.clientui.device.settings.ControlFactory;

import core.Element;
import core.MapElem;

import java.text.Collator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.UIManager;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;

/**
 * A category of a policy's settings tree (the root is the policy type). Its check box is on while
 * every setting below it is part of the policy; the category itself is not edited.
 */
public class CategoryNode extends DefaultMutableTreeNode implements Node
{
  DefaultTreeModel _model;
  String _caption;
  JCheckBox _checkBox = new JCheckBox();

  /**
   * @param name the policy type for the root, or a category's label key
   */
  public CategoryNode(DefaultTreeModel model, String name)
  {
    super(null, true);
    _model = model;
    _caption = VisualProxy._labels.getString(name);
    _checkBox.setText(_caption);
  }

  /**
   * Adds the categories (HashMap values, keyed by label key) and the settings (setting
   * information Elements, keyed by setting name) of organization below this node: categories
   * first, each group in the order of its captions.
   */
  public void addChildren(HashMap organization, String policyType, ControlFactory factory, ManagePolicyPanel panel)
  {
    Collator collator = Collator.getInstance();
    TreeMap categories = new TreeMap(collator);
    TreeMap settings = new TreeMap(collator);
    for (Iterator i = organization.entrySet().iterator(); i.hasNext();)
    {
      Map.Entry entry = (Map.Entry) i.next();
      String key = (String) entry.getKey();
      if (entry.getValue() instanceof HashMap)
      {
        CategoryNode category = new CategoryNode(_model, key);
        category.addChildren((HashMap) entry.getValue(), policyType, factory, panel);
        categories.put(category._caption + "\n" + key, category);
      }
      else
      {
        PolicyNode setting = new PolicyNode(_model, key, (MapElem) entry.getValue(), policyType, factory, panel);
        settings.put(setting.toString() + "\n" + key, setting);
      }
    }
    for (Iterator i = categories.values().iterator(); i.hasNext();)
      add((DefaultMutableTreeNode) i.next());
    for (Iterator i = settings.values().iterator(); i.hasNext();)
      add((DefaultMutableTreeNode) i.next());
    _model.nodeStructureChanged(this);
  }

  public boolean isComplete()
  {
    for (Enumeration e = children(); e.hasMoreElements();)
      if (!((Node) e.nextElement()).isComplete())
        return false;
    return true;
  }

  public void getSettings(MapElem settings)
  {
    for (Enumeration e = children(); e.hasMoreElements();)
      ((Node) e.nextElement()).getSettings(settings);
  }

  public void updateSettings(Element settings)
  {
    for (Enumeration e = children(); e.hasMoreElements();)
      ((Node) e.nextElement()).updateSettings(settings);
  }

  public void clearSettings()
  {
    for (Enumeration e = children(); e.hasMoreElements();)
      ((Node) e.nextElement()).clearSettings();
  }

  public void setDefaults()
  {
    for (Enumeration e = children(); e.hasMoreElements();)
      ((Node) e.nextElement()).setDefaults();
  }

  /** True when there is a setting below this node and every one is checked. */
  boolean isChecked()
  {
    boolean any = false;
    for (Enumeration e = depthFirstEnumeration(); e.hasMoreElements();)
    {
      Object node = e.nextElement();
      if (node instanceof PolicyNode)
      {
        if (!((PolicyNode) node).isChecked())
          return false;
        any = true;
      }
    }
    return any;
  }

  public JComponent getRenderer(boolean selected, boolean expanded)
  {
    _checkBox.setSelected(isChecked());
    _checkBox.setOpaque(selected);
    _checkBox.setBackground(UIManager.getColor("Tree.selectionBackground"));
    _checkBox.setForeground(UIManager.getColor(selected ? "Tree.selectionForeground" : "Tree.textForeground"));
    return _checkBox;
  }

  public String toString()
  {
    return _caption;
  }
}
