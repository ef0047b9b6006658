/*
 * Builds a white panel with a device-type combo box and an any/all radio pair, and turns their
 * selections into pieces of a newline-separated filter text. getDeviceTypeFilter emits a device
 * clause, getConjoiner emits the word joining conditions, and refresh works the other way,
 * stripping a trailing device clause from a stored filter and selecting its type in the combo. The
 * any/all controls are enabled only while the panel is enabled and setConditions has reported more
 * than one condition. A listener passed to addActionListener is attached to all three controls, so
 * one handler sees every change.
 */
package com.dranotia.clientui.filter;

import com.dranotia.util.ConfigResourceManager;
import com.dranotia.util.LabelResource;
import com.dranotia.util.LabelResourceManager;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionListener;
import java.util.Enumeration;

import javax.swing.ButtonGroup;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.ListModel;
import javax.swing.UIManager;

class FilterTopPanel extends JPanel {
    JComboBox _deviceType;
    JLabel _anyAllLabel;
    JRadioButton _any;
    JRadioButton _all;
    /**
     * Number of filter conditions, set only through setConditions; it starts at 0, so the any/all
     * controls stay disabled until a count above 1 arrives.
     */
    int _conditions;

    public void setEnabled(boolean enabled) {
        boolean anyAllEnabled = false;
        super.setEnabled(enabled);
        this._deviceType.setEnabled(enabled);
        // Any/all only matters with two or more conditions, so those controls are enabled only
        // then and only while the panel is enabled. anyAllEnabled is never reset, but all three
        // tests are identical, so the three controls always agree.
        if (enabled && this._conditions > 1) {
            anyAllEnabled = true;
        }
        this._anyAllLabel.setEnabled(anyAllEnabled);
        if (enabled && this._conditions > 1) {
            anyAllEnabled = true;
        }
        this._any.setEnabled(anyAllEnabled);
        if (enabled && this._conditions > 1) {
            anyAllEnabled = true;
        }
        this._all.setEnabled(anyAllEnabled);
    }

    /**
     * The same listener goes on the combo and both radios; removeActionListener must be given the
     * same instance to detach it from all three.
     */
    protected void addActionListener(ActionListener actionListener) {
        this._deviceType.addActionListener(actionListener);
        this._any.addActionListener(actionListener);
        this._all.addActionListener(actionListener);
    }

    /**
     * The constructor selects neither radio, so until setAll or a click selects Any, the result is
     * "AND\n".
     */
    protected String getConjoiner() {
        if (this._any.isSelected()) {
            return "OR\n";
        }
        return "AND\n";
    }

    /**
     * "Any" means no device restriction and yields an empty string; any other key K yields
     * "category\nK\nEQUAL\n".
     */
    protected String getDeviceTypeFilter() {
        String type = (String) this._deviceType.getSelectedItem();
        if (type.equals("Any")) {
            return "";
        }
        return "category\n" + type + "\nEQUAL\n";
    }

    /**
     * Every combo item, "Any" included, is tested in order, and the first whose clause ends the
     * filter wins. For "A\ncategory\nK\nEQUAL\nAND\n" the result is "A\n" with K selected. If
     * nothing matches, the filter comes back unchanged and "Any" is selected.
     */
    protected String refresh(String filter) {
        String selectedType = "Any";
        ListModel model = this._deviceType.getModel();
        int i = 0;
        while (true) {
            if (i >= model.getSize()) {
                break;
            }
            String type = (String) model.getElementAt(i);
            if (filter.endsWith("category\n" + type + "\nEQUAL\n" + "AND\n")) {
                selectedType = type;
                // The suffix length is taken by rebuilding the same clause-plus-AND string, so
                // exactly that tail is cut off.
                filter = filter.substring(0, filter.length() - new StringBuffer().append("category\n").append(type).append("\nEQUAL\n").append("AND\n").toString().length());
                break;
            } else if (filter.endsWith("category\n" + type + "\nEQUAL\n")) {
                selectedType = type;
                // A bare clause at the end, with no trailing AND, replaces the whole filter with
                // "false\n" instead of cutting only the clause.
                filter = "false\n";
                break;
            } else {
                i++;
            }
        }
        this._deviceType.setSelectedItem(selectedType);
        return filter;
    }

    protected void removeActionListener(ActionListener actionListener) {
        this._deviceType.removeActionListener(actionListener);
        this._any.removeActionListener(actionListener);
        this._all.removeActionListener(actionListener);
    }

    /**
     * Both radios share a ButtonGroup, so selecting one deselects the other.
     */
    protected void setAll(boolean all) {
        if (all) {
            this._all.setSelected(true);
        } else {
            this._any.setSelected(true);
        }
    }

    /**
     * The count is stored first, then enabling is recomputed with the panel's current state. With
     * the panel enabled, a count of 2 enables the label and both radios, while 1 disables them.
     */
    protected void setConditions(int conditions) {
        this._conditions = conditions;
        boolean labelEnabled = false;
        if (isEnabled() && this._conditions > 1) {
            labelEnabled = true;
        }
        this._anyAllLabel.setEnabled(labelEnabled);
        boolean anyEnabled = false;
        if (isEnabled() && this._conditions > 1) {
            anyEnabled = true;
        }
        this._any.setEnabled(anyEnabled);
        boolean allEnabled = false;
        if (isEnabled() && this._conditions > 1) {
            allEnabled = true;
        }
        this._all.setEnabled(allEnabled);
    }

    protected FilterTopPanel() {
        this._conditions = 0;
        LabelResource labelResource = LabelResourceManager.getLabelResource("Label");
        setLayout(new GridBagLayout());
        setBackground(Color.white);
        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new Insets(0, 0, 0, 30);
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.weightx = 0.0d;
        gridBagConstraints.weighty = 0.0d;
        add(new JLabel(labelResource.getString("DeviceType")), gridBagConstraints);
        this._deviceType = new JComboBox();
        this._deviceType.getAccessibleContext().setAccessibleName("DeviceTypeComboBox");
        // The combo holds raw keys, and the renderer shows display text: "Any" comes from the
        // label resource, and every other key is looked up in the "Characteristic" config with
        // "Device" passed as the second argument.
        this._deviceType.setRenderer(new DefaultListCellRenderer() {
            public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
                super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
                if (value.equals("Any")) {
                    setText(labelResource.getString("Any"));
                } else {
                    setText(ConfigResourceManager.getConfigResource("Characteristic").getString((String) value, "Device"));
                }
                return this;
            }
        });
        this._deviceType.addItem("Any");
        // The items are the "Characteristic" config keys minus "Device", added after "Any", so
        // "Any" stays first and is the default selection.
        Enumeration keys = ConfigResourceManager.getConfigResource("Characteristic").getKeys();
        while (keys.hasMoreElements()) {
            String key = (String) keys.nextElement();
            if (!key.equals("Device")) {
                this._deviceType.addItem(key);
            }
        }
        this._deviceType.setSelectedItem("Any");
        // The combo sits in column 0, row 1, under its label, and weighty 1 gives this row the
        // spare vertical space.
        gridBagConstraints.gridy++;
        gridBagConstraints.weighty = 1.0d;
        add(this._deviceType, gridBagConstraints);
        JPanel anyAllPanel = new JPanel();
        anyAllPanel.setLayout(new GridLayout(3, 1));
        anyAllPanel.setBackground(Color.white);
        this._anyAllLabel = new JLabel(labelResource.getString("WhenMultipleFilterTypes"));
        anyAllPanel.add(this._anyAllLabel);
        ButtonGroup buttonGroup = new ButtonGroup();
        Font font = UIManager.getFont("RadioButton.font");
        // The HTML font size is the UI radio font's point size divided by 6 with integer division,
        // so a 12-point font gives size=2. The setEnabled override rebuilds the text and adds
        // color=gray when disabled, so the disabled look comes from that color attribute.
        this._all = new JRadioButton("<html><font size=" + font.getSize() / 6 + " face=\"" + font.getName() + "\">" + labelResource.getString("AllConditionsMustBeMet") + "</font></html>") {
            public void setEnabled(boolean enabled) {
                super.setEnabled(enabled);
                setText("<html><font size=" + font.getSize() / 6 + " face=\"" + font.getName() + "\"" + (enabled ? "" : " color=gray") + ">" + labelResource.getString("AllConditionsMustBeMet") + "</font></html>");
            }
        };
        this._all.setBorder(null);
        this._all.setBackground(Color.white);
        this._all.getAccessibleContext().setAccessibleName("All");
        buttonGroup.add(this._all);
        anyAllPanel.add(this._all);
        // Built the same way as the All button, with its own label text.
        this._any = new JRadioButton("<html><font size=" + font.getSize() / 6 + " face=\"" + font.getName() + "\">" + labelResource.getString("AtLeastOneConditionMustBeMet") + "</font></html>") {
            public void setEnabled(boolean enabled) {
                super.setEnabled(enabled);
                setText("<html><font size=" + font.getSize() / 6 + " face=\"" + font.getName() + "\"" + (enabled ? "" : " color=gray") + ">" + labelResource.getString("AtLeastOneConditionMustBeMet") + "</font></html>");
            }
        };
        this._any.setBorder(null);
        this._any.setBackground(Color.white);
        this._any.getAccessibleContext().setAccessibleName("Any");
        buttonGroup.add(this._any);
        anyAllPanel.add(this._any);
        // The any/all panel goes in column 1, spans both rows, and takes the spare width, and its
        // insets are reset so it has no right gap.
        gridBagConstraints.gridx++;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.gridheight = 2;
        gridBagConstraints.weightx = 1.0d;
        gridBagConstraints.insets = new Insets(0, 0, 0, 0);
        add(anyAllPanel, gridBagConstraints);
    }
}
