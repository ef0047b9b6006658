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

/**
 * Top row of the filter editor, holding the device-type choice and the any/all selector. It also
 * converts the device type to and from the newline-separated filter text.
 */
class FilterTopPanel extends JPanel {
    JComboBox _deviceType;
    JLabel _anyAllLabel;
    JRadioButton _any;
    JRadioButton _all;
    int _conditions;

    public void setEnabled(boolean z) {
        boolean z2 = false;
        super.setEnabled(z);
        this._deviceType.setEnabled(z);
        JLabel jLabel = this._anyAllLabel;
        // Any/all only matters with two or more conditions, so those controls are enabled only
        // then and only while the panel is enabled. z2 is never reset, but all three tests are
        // identical, so the three controls always agree.
        if (z && this._conditions > 1) {
            z2 = true;
        }
        jLabel.setEnabled(z2);
        JRadioButton jRadioButton = this._any;
        if (z && this._conditions > 1) {
            z2 = true;
        }
        jRadioButton.setEnabled(z2);
        JRadioButton jRadioButton2 = this._all;
        if (z && this._conditions > 1) {
            z2 = true;
        }
        jRadioButton2.setEnabled(z2);
    }

    protected void addActionListener(ActionListener actionListener) {
        this._deviceType.addActionListener(actionListener);
        this._any.addActionListener(actionListener);
        this._all.addActionListener(actionListener);
    }

    /**
     * Anything but an explicit "any" choice yields AND, including when neither button is selected.
     */
    protected String getConjoiner() {
        if (this._any.isSelected()) {
            return "OR\n";
        }
        return "AND\n";
    }

    protected String getDeviceTypeFilter() {
        String str = (String) this._deviceType.getSelectedItem();
        // "Any" adds no clause. Any other type X gives "category\nX\nEQUAL\n".
        if (str.equals("Any")) {
            return "";
        }
        return new StringBuffer().append("category\n").append(str).append("\nEQUAL\n").toString();
    }

    /**
     * Reverses getDeviceTypeFilter: finds a trailing device-type clause, selects its type and
     * returns the rest of the text. With no match, "Any" is selected and the text comes back
     * unchanged. The first type in list order that matches wins.
     */
    protected String refresh(String str) {
        String str2 = "Any";
        ListModel model = this._deviceType.getModel();
        int i = 0;
        while (true) {
            if (i >= model.getSize()) {
                break;
            }
            String str3 = (String) model.getElementAt(i);
            // A clause joined with AND is cut off the end. For type "Y" the suffix
            // "category\nY\nEQUAL\nAND\n" is 9 + 1 + 7 + 4 = 21 characters.
            if (str.endsWith(new StringBuffer().append("category\n").append(str3).append("\nEQUAL\n").append("AND\n").toString())) {
                str2 = str3;
                str = str.substring(0, str.length() - new StringBuffer().append("category\n").append(str3).append("\nEQUAL\n").append("AND\n").toString().length());
                break;
            } else if (str.endsWith(new StringBuffer().append("category\n").append(str3).append("\nEQUAL\n").toString())) {
                str2 = str3;
                str = "false\n";
                break;
            } else {
                i++;
            }
        }
        this._deviceType.setSelectedItem(str2);
        return str;
    }

    protected void removeActionListener(ActionListener actionListener) {
        this._deviceType.removeActionListener(actionListener);
        this._any.removeActionListener(actionListener);
        this._all.removeActionListener(actionListener);
    }

    protected void setAll(boolean z) {
        if (z) {
            this._all.setSelected(true);
        } else {
            this._any.setSelected(true);
        }
    }

    /**
     * Same enabling rule as setEnabled, using the panel's current enabled state.
     */
    protected void setConditions(int i) {
        this._conditions = i;
        JLabel jLabel = this._anyAllLabel;
        boolean z = false;
        if (isEnabled() && this._conditions > 1) {
            z = true;
        }
        jLabel.setEnabled(z);
        JRadioButton jRadioButton = this._any;
        boolean z2 = false;
        if (isEnabled() && this._conditions > 1) {
            z2 = true;
        }
        jRadioButton.setEnabled(z2);
        JRadioButton jRadioButton2 = this._all;
        boolean z3 = false;
        if (isEnabled() && this._conditions > 1) {
            z3 = true;
        }
        jRadioButton2.setEnabled(z3);
    }

    protected FilterTopPanel() {
        this._conditions = 0;
        LabelResource labelResource = LabelResourceManager.getLabelResource("Label");
        setLayout(new GridBagLayout());
        setBackground(Color.white);
        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        // 18 is GridBagConstraints.NORTHWEST.
        gridBagConstraints.anchor = 18;
        gridBagConstraints.insets = new Insets(0, 0, 0, 30);
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.weightx = 0.0d;
        gridBagConstraints.weighty = 0.0d;
        add(new JLabel(labelResource.getString("DeviceType")), gridBagConstraints);
        this._deviceType = new JComboBox();
        this._deviceType.getAccessibleContext().setAccessibleName("DeviceTypeComboBox");
        this._deviceType.setRenderer(new DefaultListCellRenderer() {
            public Component getListCellRendererComponent(JList jList, Object obj, int i, boolean z, boolean z2) {
                super.getListCellRendererComponent(jList, obj, i, z, z2);
                // "Any" is shown with its own label. Other items are looked up in the
                // Characteristic resource.
                if (obj.equals("Any")) {
                    setText(labelResource.getString("Any"));
                } else {
                    setText(ConfigResourceManager.getConfigResource("Characteristic").getString((String) obj, "Device"));
                }
                return this;
            }
        });
        this._deviceType.addItem("Any");
        Enumeration keys = ConfigResourceManager.getConfigResource("Characteristic").getKeys();
        while (keys.hasMoreElements()) {
            String str = (String) keys.nextElement();
            // The "Device" key is kept out of the list.
            if (!str.equals("Device")) {
                this._deviceType.addItem(str);
            }
        }
        this._deviceType.setSelectedItem("Any");
        gridBagConstraints.gridy++;
        gridBagConstraints.weighty = 1.0d;
        add(this._deviceType, gridBagConstraints);
        JPanel jPanel = new JPanel();
        // Three rows: the label and the two radio buttons.
        jPanel.setLayout(new GridLayout(3, 1));
        jPanel.setBackground(Color.white);
        this._anyAllLabel = new JLabel(labelResource.getString("WhenMultipleFilterTypes"));
        jPanel.add(this._anyAllLabel);
        ButtonGroup buttonGroup = new ButtonGroup();
        Font font = UIManager.getFont("RadioButton.font");
        // The HTML font size is the point size divided by 6 with integer division, so 12 pt gives
        // size=2.
        this._all = new JRadioButton(new StringBuffer().append("<html><font size=").append(font.getSize() / 6).append(" face=\"").append(font.getName()).append("\">").append(labelResource.getString("AllConditionsMustBeMet")).append("</font></html>").toString()) {
            // Each change of enabled state rewrites the text, adding a gray color when disabled,
            // because the color lives inside the HTML.
            public void setEnabled(boolean z) {
                super.setEnabled(z);
                setText(new StringBuffer().append("<html><font size=").append(font.getSize() / 6).append(" face=\"").append(font.getName()).append("\"").append(z ? "" : " color=gray").append(">").append(labelResource.getString("AllConditionsMustBeMet")).append("</font></html>").toString());
            }
        };
        this._all.setBorder(null);
        this._all.setBackground(Color.white);
        this._all.getAccessibleContext().setAccessibleName("All");
        buttonGroup.add(this._all);
        jPanel.add(this._all);
        this._any = new JRadioButton(new StringBuffer().append("<html><font size=").append(font.getSize() / 6).append(" face=\"").append(font.getName()).append("\">").append(labelResource.getString("AtLeastOneConditionMustBeMet")).append("</font></html>").toString()) {
            public void setEnabled(boolean z) {
                super.setEnabled(z);
                setText(new StringBuffer().append("<html><font size=").append(font.getSize() / 6).append(" face=\"").append(font.getName()).append("\"").append(z ? "" : " color=gray").append(">").append(labelResource.getString("AtLeastOneConditionMustBeMet")).append("</font></html>").toString());
            }
        };
        this._any.setBorder(null);
        this._any.setBackground(Color.white);
        this._any.getAccessibleContext().setAccessibleName("Any");
        buttonGroup.add(this._any);
        jPanel.add(this._any);
        gridBagConstraints.gridx++;
        gridBagConstraints.gridy = 0;
        // The any/all group sits right of the device-type column and spans both of its rows.
        gridBagConstraints.gridheight = 2;
        gridBagConstraints.weightx = 1.0d;
        gridBagConstraints.insets = new Insets(0, 0, 0, 0);
        add(jPanel, gridBagConstraints);
    }
}
