package com.dranotia.clientui;

import com.dranotia.util.ConfigResource;

import core.Element;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.MissingResourceException;
import java.util.Vector;

/**
 * A conduit layer that keeps the getData results of the paths its configuration group lists
 * (&lt;group&gt;.&lt;n&gt;=&lt;path suffix&gt;, e.g. Cache.1=.familyId), so each of those values is
 * asked of the server once. Setting a path drops its kept value.
 */
public class CachedOutputConduitAdapter extends OutputConduit {
    private final Vector _suffixes = new Vector();

    private final Hashtable _cache = new Hashtable();

    public CachedOutputConduitAdapter(DataModelImpl next, ConfigResource config, String group) {
        super(next);
        try {
            for (Enumeration e = config.getKeys(group); e.hasMoreElements();)
                _suffixes.add(config.getValue(group + "." + e.nextElement()));
        } catch (MissingResourceException e) {
            // No group: nothing is kept.
        }
    }

    boolean isCached(String path) {
        for (int i = 0; i < _suffixes.size(); i++)
            if (path.endsWith((String) _suffixes.get(i)))
                return true;
        return false;
    }

    public Element getData(String path) throws GetDataException {
        if (!isCached(path))
            return super.getData(path);
        Element value = (Element) _cache.get(path);
        if (value == null) {
            value = super.getData(path);
            _cache.put(path, value);
        }
        return value;
    }

    public void setData(Hashtable data, SetDataListener listener) {
        for (Enumeration e = data.keys(); e.hasMoreElements();)
            _cache.remove(e.nextElement());
        super.setData(data, listener);
    }
}
