package com.dranotia.util;

import java.util.Hashtable;

/** Hands out the configurations by name, each read once. */
public class ConfigResourceManager {
    private static final Hashtable _resources = new Hashtable();

    public static synchronized ConfigResource getConfigResource(String name) {
        ConfigResource res = (ConfigResource) _resources.get(name);
        if (res == null)
            _resources.put(name, res = new ConfigResource(name));
        return res;
    }
}
