package com.dranotia.clientui.device.settings;

import com.dranotia.util.LimitInputCharactersDocument;

import core.Element;
import core.MapElem;
import core.StringElem;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.util.Hashtable;

import javax.swing.JTextArea;
import javax.swing.UIManager;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.PlainDocument;

/**
 * Builds the control that edits a setting from the setting's information, as the server's
 * GetSettingInfo / GetSettingInfoByType give it:
 * M{variableInformation: M{type, maxLength?, supportedCharacters?}, current?, "0.value", "1.value", ...},
 * where "current" (when the value is known) is the index i of the current value "i.value".
 * A setting whose type is "string" gets a text control; any other setting is a choice among
 * the "i.value" entries, shown by a GradedDarknessPanel.
 */
public class ControlFactory {
    /** The font of a value that is not known or not the same for every device. */
    public static final Font INDETERMINATE_FONT =
        new Font(UIManager.getFont("Label.font").getName(), Font.ITALIC, UIManager.getFont("Label.font").getSize());

    public ControlFactory() {
    }

    /** A control, without a conduit, for the setting of the given name. */
    public Control createControl(String settingName, MapElem settingInfo) {
        Hashtable params = new Hashtable(4);
        params.put("Parameter", settingName);
        params.put("ReadOnly", Boolean.FALSE);
        Element info = settingInfo.getChild("variableInformation");
        Control control;
        if (info.hasChild("type") && info.getChild("type").stringValue().equals("string"))
            control = new VMTextAreaControl(params, settingInfo);
        else
            control = new GradedDarknessPanel(params, settingInfo);
        if (settingInfo.hasChild("current"))
            control.setCurrentValue(settingInfo.getChild(settingInfo.getChild("current").stringValue() + ".value"));
        return control;
    }

    /**
     * A text setting: a text area limited to the setting's maxLength and, where the setting names
     * them, to its supportedCharacters.
     */
    public static class VMTextAreaControl extends Control implements DocumentListener {
        JTextArea _text;
        Element _variableInfo;

        public VMTextAreaControl(Hashtable params, MapElem settingInfo) {
            super(null);
            _subParam = (String) params.get("Parameter");
            _target = (String) params.get("Target");
            _variableInfo = settingInfo.getChild("variableInformation");
            int max = _variableInfo.hasChild("maxLength") ? _variableInfo.getChild("maxLength").intValue() : Integer.MAX_VALUE;
            PlainDocument document = _variableInfo.hasChild("supportedCharacters") ?
                new SupportedCharactersDocument(this, _variableInfo.getChild("supportedCharacters").stringValue(), max) :
                new LimitInputCharactersDocument(max);

            setLayout(new BorderLayout());
            _text = new JTextArea(document, null, 2, 20);
            _text.setLineWrap(true);
            _text.setBorder(javax.swing.BorderFactory.createLineBorder(Color.gray));
            _text.getDocument().addDocumentListener(this);
            add(_text, BorderLayout.CENTER);
            setBackground(Color.white);
            putClientProperty("Editable", Boolean.valueOf(!((Boolean) params.get("ReadOnly")).booleanValue()));
            _text.setEditable(!((Boolean) params.get("ReadOnly")).booleanValue());
            _initialized = true;
        }

        public Element getCurrentValue() {
            return new StringElem(_text.getText());
        }

        public void setCurrentValue(Element value) {
            _text.getDocument().removeDocumentListener(this);
            _text.setText(value != null ? value.stringValue() : "");
            _text.getDocument().addDocumentListener(this);
        }

        public String getTitle() {
            return _text.getText();
        }

        public String toString() {
            return _text.getText();
        }

        public void setEnabled(boolean enabled) {
            super.setEnabled(enabled);
            _text.setEnabled(enabled);
        }

        public void insertUpdate(DocumentEvent ev) {
            changedUpdate(ev);
        }

        public void removeUpdate(DocumentEvent ev) {
            changedUpdate(ev);
        }

        /** The user changed the text. */
        public void changedUpdate(DocumentEvent ev) {
            _dirty = true;
            eventOccurred(this, new String(), 2);
        }
    }
}
