package com.dranotia.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;

/**
 * A configuration of dotted keys and values, read from /&lt;name&gt;.properties on the class
 * path. The keys keep the order of the file.
 */
public class ConfigResource {
    private final String _name;
    private final Map<String, String> _values = new LinkedHashMap<String, String>();

    ConfigResource(String name) {
        _name = name;
        InputStream in = ConfigResource.class.getResourceAsStream("/" + name + ".properties");
        if (in == null)
            return;
        try {
            // Properties does the parsing; the raw lines give the order of the keys.
            byte[] bytes = in.readAllBytes();
            Properties p = new Properties();
            p.load(new InputStreamReader(new java.io.ByteArrayInputStream(bytes), StandardCharsets.UTF_8));
            BufferedReader r = new BufferedReader(new InputStreamReader(new java.io.ByteArrayInputStream(bytes), StandardCharsets.UTF_8));
            String line;
            while ((line = r.readLine()) != null) {
                line = line.trim();
                if (line.length() == 0 || line.startsWith("#") || line.startsWith("!"))
                    continue;
                int end = 0;
                while (end < line.length() && "=: \t".indexOf(line.charAt(end)) < 0)
                    end++;
                String key = line.substring(0, end).replace("\\ ", " ");
                if (p.containsKey(key))
                    _values.put(key, p.getProperty(key));
            }
            for (String key : p.stringPropertyNames())
                if (!_values.containsKey(key))
                    _values.put(key, p.getProperty(key));
        } catch (IOException e) {
            throw new MissingResourceException(e.getMessage(), name, "");
        }
    }

    /** The value of the key; MissingResourceException when there is none. */
    public String getValue(String key) {
        String value = _values.get(key);
        if (value == null)
            throw new MissingResourceException("no " + key + " in " + _name, _name, key);
        return value;
    }

    /** The value of the key, or other when there is none. */
    public String getString(String key, String other) {
        String value = _values.get(key);
        return value == null ? other : value;
    }

    public boolean containsKey(String key) {
        return _values.containsKey(key);
    }

    /** The first parts of all keys. */
    public Enumeration getKeys() {
        return children("");
    }

    /**
     * The names one level below the prefix, in the file's order; MissingResourceException when
     * there are none.
     */
    public Enumeration getKeys(String prefix) {
        Enumeration e = children(prefix + ".");
        if (!e.hasMoreElements())
            throw new MissingResourceException("no keys below " + prefix + " in " + _name, _name, prefix);
        return e;
    }

    private Enumeration children(String prefix) {
        Set<String> names = new LinkedHashSet<String>();
        for (String key : _values.keySet()) {
            if (key.startsWith(prefix) && key.length() > prefix.length()) {
                String rest = key.substring(prefix.length());
                int dot = rest.indexOf('.');
                names.add(dot < 0 ? rest : rest.substring(0, dot));
            }
        }
        return new Vector<String>(names).elements();
    }
}
