package com.dranotia.clientui.device.settings;

import com.dranotia.clientui.MVPanel;
import com.dranotia.clientui.OutputConduit;

import core.Element;
import core.ListElem;
import core.MapElem;
import core.StringElem;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashMap;
import java.util.Hashtable;

/**
 * The control of one device setting: it shows the setting's value for its target (one device id,
 * or several joined by ";") and marks itself dirty when the user changes it. A control made
 * without a conduit (null) edits a value only, as in a policy.
 */
public abstract class Control extends MVPanel implements ActionListener {
    /** The user changed the value since it was loaded or applied. */
    public boolean _dirty = false;
    /** The value has been loaded. */
    public boolean _initialized = false;
    /** The device ids of this control, joined by ";" (null for a policy's control). */
    public String _target;
    /** The name of the setting. */
    public String _subParam;

    public Control(OutputConduit conduit) {
        super(conduit);
    }

    /** The user changed the value. */
    public void actionPerformed(ActionEvent event) {
        _dirty = true;
    }

    /** The value shown (null when there is none). */
    public abstract Element getCurrentValue();

    /** Shows the value without marking the control dirty. */
    public abstract void setCurrentValue(Element value);

    /**
     * Adds the changed setting, as M{setting, value}, to the list kept under the target in
     * updatedSettingsMap, once per change.
     */
    public void getUpdatedSettings(Hashtable hashtable, HashMap updatedSettingsMap) {
        if (!_dirty || !_initialized)
            return;
        if (!updatedSettingsMap.containsKey(_target))
            updatedSettingsMap.put(_target, new ListElem());
        MapElem value = new MapElem();
        value.addChild("setting", new StringElem(_subParam));
        value.addChild("value", getCurrentValue());
        ((ListElem) updatedSettingsMap.get(_target)).add(value);
        _dirty = false;
    }
}
