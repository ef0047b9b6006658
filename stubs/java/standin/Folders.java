/*
 * Part of the stand-in for the printer-management server: the devices, the folder tree and the
 * temp folders. The root folder holds every device; every other folder holds the devices of its
 * parent that pass its filter, and a temp folder those of its folder (or temp folder) that pass
 * its own. When a filter, a device or the tree changes, each folder whose devices changed tells
 * its observers (newDevices / devicesRemoved). Rules GetFilteredDevices, CreateTempFolder and
 * DestroyTempFolder. Seed sections "folders" (id: name, parent, filter) and "devices" (id: the
 * device's data).
 *
 * Other parts of the stand-in use of(store) to add devices (addDevice), read them (devices,
 * device) and evaluate filters (filter).
 */
package standin;

import core.Element;
import core.IntegerElem;
import core.ListElem;
import core.MapElem;
import core.StringElem;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

public class Folders {
    public static final String ROOT = "rootFolder";

    private static final Map<Store, Folders> _all = new WeakHashMap<Store, Folders>();

    private final Store _store;
    private final Map<String, Device> _devices = new LinkedHashMap<String, Device>();
    /** The folders and then the temp folders, each after the one it draws its devices from. */
    private final Map<String, Folder> _folders = new LinkedHashMap<String, Folder>();

    /** One device: its data, whose dotted paths the client reads and writes. */
    public class Device implements ServerObject {
        public final String id;
        private final Element _data;
        /** The status the device had when last read (at first the seed's); a refresh tells a change. */
        private String _status;

        Device(String id, Element data) {
            this.id = id;
            _data = data;
            _status = data.hasChild("bidiStatus") ? data.getChild("bidiStatus").stringValue() : null;
        }

        /** The device's data (read it under the lock of Folders.of(store)). */
        public Element data() {
            return _data;
        }

        public Element call(Session session, String method, ListElem args) throws StandInException {
            synchronized (Folders.this) {
                switch (method) {
                    case "getName":
                        return Data.copy(Data.get(_data, "getName"));
                    case "refresh":
                        // Reads the device again: its folders follow its data, and the observers of
                        // its status hear the status when it changed since the last read.
                        update();
                        if (_data.hasChild("bidiStatus") && !_data.getChild("bidiStatus").stringValue().equals(_status)) {
                            _status = _data.getChild("bidiStatus").stringValue();
                            _store.fire(id, "bidiStatus", Data.copy(_data.getChild("bidiStatus")));
                        }
                        return new StringElem(id);
                    default:
                        throw new StandInException("no method " + method + " on " + id);
                }
            }
        }

        public Element getData(Session session, String path) throws StandInException {
            synchronized (Folders.this) {
                return Data.copy(Data.get(_data, path));
            }
        }

        public void setData(Session session, String path, Element value) throws StandInException {
            synchronized (Folders.this) {
                if (path.isEmpty()) {
                    for (Enumeration e = value.getChildNames(); e.hasMoreElements();) {
                        String name = (String) e.nextElement();
                        setData(session, name, value.getChild(name));
                    }
                    return;
                }
                Data.put(_data, path, value);
                if (path.equals("getName"))
                    _store.fire(id, "nameChange", Data.copy(value));
                update();
            }
        }
    }

    /** A folder of the tree, or a temp folder (which has no name, parent or children). */
    class Folder implements ServerObject {
        final String id;
        final boolean temp;
        String name;
        /** The parent folder, or for a temp folder the folder it draws from; "" for the root. */
        final String base;
        Element filter;
        final List<String> children = new ArrayList<String>();
        List<String> devices = new ArrayList<String>();
        /** The map background of a folder, "Maps/<file>" or "" (data path <id>.background). */
        String background = "";

        public Element getData(Session session, String path) throws StandInException {
            synchronized (Folders.this) {
                if (temp || !path.equals("background"))
                    throw new StandInException("no data " + path + " on " + id);
                return new StringElem(background);
            }
        }

        public void setData(Session session, String path, Element value) throws StandInException {
            synchronized (Folders.this) {
                if (temp || !path.equals("background"))
                    throw new StandInException("cannot set " + path + " on " + id);
                background = value.stringValue();
            }
        }

        Folder(String id, boolean temp, String name, String base, Element filter) {
            this.id = id;
            this.temp = temp;
            this.name = name;
            this.base = base;
            this.filter = filter;
        }

        public Element call(Session session, String method, ListElem args) throws StandInException {
            synchronized (Folders.this) {
                switch (method) {
                    case "getDevices":
                        return Data.list(devices);
                    case "getDeviceCount":
                        return new IntegerElem(devices.size());
                    case "getFilter":
                        return Data.copy(filter);
                    case "setFilter":
                        filter = Data.copy(args.getChild(0));
                        if (!temp)
                            _store.fire(id, "filterChanged", Data.copy(filter));
                        update();
                        return new StringElem(id);
                }
                if (temp)
                    throw new StandInException("no method " + method + " on " + id);
                switch (method) {
                    case "getName":
                        return new StringElem(name);
                    case "setName":
                        name = args.getChild(0).stringValue();
                        _store.fire(id, "folderNameChanged", new StringElem(name));
                        return new StringElem(name);
                    case "getParentFolder":
                        if (base.isEmpty())
                            throw new StandInException(id + " has no parent");
                        return new StringElem(base);
                    case "getFolders":
                        return Data.list(children);
                    case "addFolder": {
                        String child = _store.newId(ROOT);
                        addFolder(new Folder(child, false, args.getChild(0).stringValue(), id, new ListElem()));
                        update();
                        _store.fire(id, "folderAdded", new StringElem(child));
                        return new StringElem(child);
                    }
                    case "removeFolder": {
                        String childName = args.getChild(0).stringValue();
                        for (String child : children) {
                            if (_folders.get(child).name.equals(childName)) {
                                removeFolder(child);
                                children.remove(child);
                                update();
                                return new StringElem(child);
                            }
                        }
                        throw new StandInException(id + " has no folder " + childName);
                    }
                    default:
                        throw new StandInException("no method " + method + " on " + id);
                }
            }
        }
    }

    private Folders(Store store) {
        _store = store;
    }

    /** The devices and folders of the store. */
    public static Folders of(Store store) {
        synchronized (_all) {
            return _all.get(store);
        }
    }

    public static void install(final Store store) {
        final Folders folders = new Folders(store);
        synchronized (_all) {
            _all.put(store, folders);
        }
        Element devices = store.section("devices");
        for (Enumeration e = devices.getChildNames(); e.hasMoreElements();) {
            String id = (String) e.nextElement();
            folders.addDevice(id, devices.getChild(id));
        }
        folders.seedFolder(store.section("folders"), ROOT, "");
        folders.update();
        store.rule("GetFilteredDevices", new Rule() {
            public Element call(Session session, ListElem args) throws StandInException {
                synchronized (folders) {
                    Collection<String> candidates = args.getNumChildren() > 1 ? Data.strings(args.getChild(1)) : folders._devices.keySet();
                    return Data.list(folders.filter(args.getChild(0), candidates));
                }
            }
        });
        store.rule("CreateTempFolder", new Rule() {
            public Element call(Session session, ListElem args) throws StandInException {
                Element spec = args.getChild(0);
                synchronized (folders) {
                    String base = spec.getChild("folder").stringValue();
                    if (!folders._folders.containsKey(base))
                        throw new StandInException("no folder " + base);
                    String id = store.newId("tempFolder");
                    folders.addFolder(folders.new Folder(id, true, "", base, Data.copy(spec.getChild("filter"))));
                    folders.update();
                    return new StringElem(id);
                }
            }
        });
        store.rule("DestroyTempFolder", new Rule() {
            public Element call(Session session, ListElem args) throws StandInException {
                String id = args.getChild(0).stringValue();
                synchronized (folders) {
                    Folder f = folders._folders.get(id);
                    if (f == null || !f.temp)
                        throw new StandInException("no temp folder " + id);
                    folders.removeFolder(id);
                    return new StringElem(id);
                }
            }
        });
    }

    /** Adds the seeded folder and, depth first, its seeded children. */
    private void seedFolder(Element seed, String id, String parent) {
        Element f = seed.hasChild(id) ? seed.getChild(id) : new MapElem();
        addFolder(new Folder(id, false, f.hasChild("name") ? f.getChild("name").stringValue() : id, parent,
                             f.hasChild("filter") ? f.getChild("filter") : new ListElem()));
        for (Enumeration e = seed.getChildNames(); e.hasMoreElements();) {
            String child = (String) e.nextElement();
            Element c = seed.getChild(child);
            if (c.hasChild("parent") && c.getChild("parent").stringValue().equals(id))
                seedFolder(seed, child, id);
        }
    }

    private void addFolder(Folder folder) {
        _folders.put(folder.id, folder);
        _store.put(folder.id, folder);
        Folder base = _folders.get(folder.base);
        if (base != null && !folder.temp)
            base.children.add(folder.id);
    }

    /** Removes the folder with its children and the temp folders over it. */
    private void removeFolder(String id) {
        Folder f = _folders.remove(id);
        if (f == null)
            return;
        if (!f.temp)
            _store.fire(id, "folderBeingRemoved", new StringElem(id));
        _store.remove(id);
        for (String child : new ArrayList<String>(f.children))
            removeFolder(child);
        for (Folder other : new ArrayList<Folder>(_folders.values()))
            if (other.temp && other.base.equals(id))
                removeFolder(other.id);
    }

    /** Works out each folder's devices again and tells the observers of the changes. */
    private void update() {
        for (Folder f : _folders.values()) {
            Folder base = _folders.get(f.base);
            Collection<String> candidates = base == null ? _devices.keySet() : base.devices;
            List<String> now;
            try {
                now = filter(f.filter, candidates);
            } catch (StandInException e) {
                now = new ArrayList<String>();
            }
            List<String> added = new ArrayList<String>(now);
            added.removeAll(f.devices);
            List<String> removed = new ArrayList<String>(f.devices);
            removed.removeAll(now);
            f.devices = now;
            if (!added.isEmpty())
                _store.fire(f.id, "newDevices", Data.list(added));
            if (!removed.isEmpty())
                _store.fire(f.id, "devicesRemoved", Data.list(removed));
        }
    }

    /** The devices among the candidates that pass the filter. */
    public synchronized List<String> filter(Element terms, Collection<String> candidates) throws StandInException {
        List<String> result = new ArrayList<String>();
        for (String id : candidates) {
            Device d = _devices.get(id);
            if (d != null && Filter.matches(terms, d._data))
                result.add(id);
        }
        return result;
    }

    /** Adds a device (or replaces its data); the folders it belongs to tell their observers. */
    public synchronized Device addDevice(String id, Element data) {
        Device d = new Device(id, data);
        _devices.put(id, d);
        _store.put(id, d);
        update();
        return d;
    }

    public synchronized Collection<Device> devices() {
        return new ArrayList<Device>(_devices.values());
    }
}
