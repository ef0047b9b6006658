/*
 * Keeps key-value settings on this machine in a map that is loaded once from a serialized file in
 * the home folder and written back whole on every change. getInstance shares one instance per
 * process, and getData and setData are synchronized on it so that reads and writes don't overlap.
 */
package com.dranotia.clientui.conduit;

import com.dranotia.clientui.GetDataException;
import com.dranotia.clientui.OutputConduitException;
import com.dranotia.clientui.ServerConduit;

import core.Element;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The settings kept on this machine: the data paths LocalSettings.&lt;key&gt;. The values are
 * Elements, kept serialized in a file in the user's home folder.
 */
public class LocalConduit extends ServerConduit {
    public static final String NAME = "LocalSettings";

    private static LocalConduit _instance;

    private final File _file;
    private final Map<String, Element> _settings;

    /**
     * Created on first use, which is when the file is read.
     */
    public static synchronized LocalConduit getInstance() {
        if (_instance == null)
            _instance = new LocalConduit(new File(System.getProperty("user.home"), ".markvision-local.ser"));
        return _instance;
    }

    LocalConduit(File file) {
        _file = file;
        _settings = read(file);
    }

    private static Map<String, Element> read(File file) {
        // A missing or unreadable file, or one that can't be read back as a map, gives an empty
        // map; the next setData then replaces the file.
        if (file.canRead()) {
            try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
                return (Map<String, Element>) in.readObject();
            } catch (IOException | ClassNotFoundException | ClassCastException e) {
                System.err.println("Cannot read the local settings " + file + ": " + e);
            }
        }
        return new LinkedHashMap<String, Element>();
    }

    public String getConduitName() {
        return NAME;
    }

    public synchronized Element getData(String path) throws GetDataException {
        Element value = _settings.get(path);
        // A key that was never set throws instead of returning null.
        if (value == null)
            throw new GetDataException("no local setting " + path);
        return value;
    }

    public synchronized void setData(String path, Element value) throws OutputConduitException {
        _settings.put(path, value);
        // The whole map is rewritten each time. If the write fails, the new value is already in
        // memory, so getData returns it for the rest of the process even though the file lacks it.
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(_file))) {
            out.writeObject(_settings);
        } catch (IOException e) {
            throw new OutputConduitException("cannot write the local settings " + _file + ": " + e.getMessage(), e);
        }
    }
}
