package com.dranotia.util;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/** The user interface texts of one bundle, in the default locale. */
public class LabelResource {
    private final ResourceBundle _bundle;

    LabelResource(String name) {
        _bundle = ResourceBundle.getBundle(name);
    }

    /** The text of the key, or the key itself when there is no text. */
    public String getString(String key) {
        try {
            return _bundle.getString(key);
        } catch (MissingResourceException e) {
            return key;
        }
    }

    /** The text of the key; MissingResourceException when there is none. */
    public String getStringWithException(String key) {
        return _bundle.getString(key);
    }
}
