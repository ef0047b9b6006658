package com.dranotia.clientui.device.policies;

import com.dranotia.clientui.MVEventListener;
import com.dranotia.clientui.VisualProxy;
import com.dranotia.clientui.device.settings.Control;
import com.dranotia.clientui.device.settings.ControlFactory;

import core.Element;
import core.MapElem;

import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.UIManager;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;

/**
 * One setting of a policy's settings tree: a check box that puts the setting in the policy, and
 * the setting's control (made by the ControlFactory from the setting information) that holds its
 * value. The same component renders the node and edits it in place. Editing the value checks the
 * setting.
 */
public class PolicyNode extends DefaultMutableTreeNode implements Node, MVEventListener
{
  DefaultTreeModel _model;
  String _setting;
  MapElem _settingInfo;
  Control _control;
  ManagePolicyPanel _panel;
  JCheckBox _checkBox = new JCheckBox();
  JPanel _component = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));

  PolicyNode(DefaultTreeModel model, String setting, MapElem settingInfo, String policyType, ControlFactory factory,
             ManagePolicyPanel panel)
  {
    super(null, false);
    _model = model;
    _setting = setting;
    _settingInfo = settingInfo;
    _panel = panel;
    _checkBox.setText(VisualProxy._labels.getString(VisualProxy._charac.getValue(policyType + "." + setting)));
    _checkBox.setOpaque(false);
    _checkBox.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e)
      {
        changed();
      }
    });
    _control = factory.createControl(setting, settingInfo);
    _control.registerForEvent(2, this);
    _component.add(_checkBox);
    _component.add(_control);
  }

  /** The control reports an edit of the value (2): the setting becomes part of the policy. */
  public boolean eventOccurred(Object source, Object data, int type)
  {
    _checkBox.setSelected(true);
    changed();
    return true;
  }

  /** Shows the change and lets the panel judge Apply again. */
  void changed()
  {
    for (TreeNode node = this; node != null; node = node.getParent())
      _model.nodeChanged(node);
    _panel.actionPerformed(null);
  }

  boolean isChecked()
  {
    return _checkBox.isSelected();
  }

  public boolean isComplete()
  {
    return !isChecked() || _control.getCurrentValue() != null;
  }

  public void getSettings(MapElem settings)
  {
    if (isChecked())
      settings.addChild(_setting, _control.getCurrentValue());
  }

  public void updateSettings(Element settings)
  {
    boolean present = settings.hasChild(_setting);
    _checkBox.setSelected(present);
    if (present)
      _control.setCurrentValue(settings.getChild(_setting));
    for (TreeNode node = this; node != null; node = node.getParent())
      _model.nodeChanged(node);
  }

  public void clearSettings()
  {
    _checkBox.setSelected(false);
    changed();
  }

  /** The default is the "<default>.value" entry of the setting information. */
  public void setDefaults()
  {
    _control.setCurrentValue(_settingInfo.getChild(_settingInfo.getChild("default").stringValue() + ".value"));
    _checkBox.setSelected(true);
    changed();
  }

  public JComponent getRenderer(boolean selected, boolean expanded)
  {
    _component.setOpaque(selected);
    _component.setBackground(UIManager.getColor("Tree.selectionBackground"));
    _checkBox.setForeground(UIManager.getColor(selected ? "Tree.selectionForeground" : "Tree.textForeground"));
    return _component;
  }

  /** The tree hands the node back as its own edited value; there is nothing else to keep. */
  public void setUserObject(Object userObject)
  {
  }

  public String toString()
  {
    return _checkBox.getText();
  }
}
