package com.dranotia.util;

import java.util.Hashtable;

/** Hands out the label bundles by name, each read once. */
public class LabelResourceManager {
    private static final Hashtable _resources = new Hashtable();

    public static synchronized LabelResource getLabelResource(String name) {
        LabelResource res = (LabelResource) _resources.get(name);
        if (res == null)
            _resources.put(name, res = new LabelResource(name));
        return res;
    }
}
