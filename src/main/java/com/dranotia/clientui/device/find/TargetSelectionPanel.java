package com.dranotia.clientui.device.find;

import com.dranotia.clientui.AddObserverAdapter;
import com.dranotia.clientui.EventListener;
import com.dranotia.clientui.MVEventListener;
import com.dranotia.clientui.MVPanel;
import com.dranotia.clientui.MethodException;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.RemoveObserverAdapter;
import com.dranotia.clientui.VisualProxy;

import core.Element;
import core.ElementIterator;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * Chooses the target devices: a chooser of the server's folders (the root folder and the folders
 * below it) over the device list of the chosen folder (FindResults). The list's selection goes out
 * as event 0 (ids joined by ";"), its folder as event 1. A selection sent to this panel (event 0)
 * is shown in the list. The params (Capability, Selection, BroadcastDelay, ...) are the list's.
 * The chooser follows the folders made (folderAdded), renamed and removed on the server.
 */
public class TargetSelectionPanel extends MVPanel implements EventListener {
    static final String ROOT_FOLDER = "rootFolder";

    static final String[] FOLDER_EVENTS = { "folderAdded", "folderNameChanged", "folderBeingRemoved" };

    /** The folders of the chooser, observed. */
    Vector _observed = new Vector();

    protected FindResults _results;

    protected JComboBox _folders = new JComboBox();

    /** The controls above the device list, one per row. */
    protected JPanel _top = new JPanel(new GridBagLayout());

    protected GridBagConstraints _topC = new GridBagConstraints();

    /** Quick find by address, above the device list; the list shows the devices of its finds. */
    protected FindByAddress _find;

    /** The temp folder of the find the list shows, or null while it shows a chosen folder. */
    String _found;

    public TargetSelectionPanel(OutputConduit conduit) {
        this(conduit, new Hashtable());
    }

    public TargetSelectionPanel(OutputConduit conduit, Hashtable params) {
        super(conduit);
        Hashtable props = new Hashtable(params);
        if (!props.containsKey("Title"))
            props.put("Title", new JLabel(VisualProxy._labels.getString("Devices")));
        // The list can be narrowed by a saved filter.
        if (!props.containsKey("Filtering"))
            props.put("Filtering", Boolean.TRUE);
        _results = new FindResults(conduit, props);

        // The list's events go out as this panel's.
        MVEventListener relay = new MVEventListener() {
            public boolean eventOccurred(Object source, Object data, int type) {
                // A selection this panel handed to the list is not sent back.
                if (source == TargetSelectionPanel.this)
                    return false;
                // While the list shows a find, the find tells its folder (event 1) itself.
                if (type == 1 && _found != null && ((String) data).startsWith(_found))
                    return false;
                return TargetSelectionPanel.super.eventOccurred(TargetSelectionPanel.this, data, type);
            }
        };
        _results.registerForEvent(0, relay);
        _results.registerForEvent(1, relay);

        _folders.getAccessibleContext().setAccessibleName("FolderChooser");
        _folders.setEnabled(false);
        _folders.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                Folder folder = (Folder) _folders.getSelectedItem();
                if (folder != null) {
                    _found = null;
                    Hashtable attributes = new Hashtable(1);
                    attributes.put("Folder", folder._id);
                    _results.refresh(attributes);
                }
            }
        });

        setLayout(new BorderLayout());
        _topC.gridx = 0;
        _topC.gridy = 0;
        _topC.weightx = 1;
        _topC.fill = GridBagConstraints.HORIZONTAL;
        _topC.insets = new Insets(5, 5, 0, 5);
        JPanel chooser = new JPanel(new BorderLayout(5, 0));
        chooser.add(new JLabel(VisualProxy._labels.getString("Folder")), BorderLayout.WEST);
        chooser.add(_folders, BorderLayout.CENTER);
        _top.add(chooser, _topC);
        _topC.gridy++;
        _find = new FindByAddress(conduit);
        // A find ("rootFolder;<temp folder>") shows its temp folder in the list and goes out as
        // this panel's folder; its messages go out as this panel's.
        _find.registerForEvent(1, new MVEventListener() {
            public boolean eventOccurred(Object source, Object data, int type) {
                String target = (String) data;
                _found = target.substring(target.indexOf(';') + 1);
                Hashtable attributes = new Hashtable(1);
                attributes.put("Folder", _found);
                _results.refresh(attributes);
                return TargetSelectionPanel.super.eventOccurred(TargetSelectionPanel.this, data, type);
            }
        });
        MVEventListener messages = new MVEventListener() {
            public boolean eventOccurred(Object source, Object data, int type) {
                return TargetSelectionPanel.super.eventOccurred(TargetSelectionPanel.this, data, type);
            }
        };
        for (int i = 4; i <= 8; i++)
            _find.registerForEvent(i, messages);
        _find.registerForEvent(11, messages);
        _find.registerForEvent(12, messages);
        _top.add(_find, _topC);
        _topC.gridy++;
        add(_top, BorderLayout.NORTH);
        add(_results, BorderLayout.CENTER);
    }

    /** One entry of the folder chooser, indented by its depth below the root. */
    static class Folder {
        final String _id;
        String _name;
        final int _depth;

        Folder(String id, String name, int depth) {
            _id = id;
            _name = name;
            _depth = depth;
        }

        public String toString() {
            StringBuffer s = new StringBuffer();
            for (int i = 0; i < _depth; i++)
                s.append("    ");
            return s.append(_name).toString();
        }
    }

    /** Reads the folders from the server (on the conduit's thread) and fills the chooser. */
    public void initialize() {
        final Vector folders = new Vector();
        try {
            addFolder(ROOT_FOLDER, 0, folders);
        } catch (MethodException e) {
            eventOccurred(this, e.getMessage(), 5);
        }
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                Folder old = (Folder) _folders.getSelectedItem();
                Folder select = folders.isEmpty() ? null : (Folder) folders.firstElement();
                _folders.removeAllItems();
                Vector ids = new Vector();
                for (int i = 0; i < folders.size(); i++) {
                    Folder f = (Folder) folders.get(i);
                    _folders.addItem(f);
                    ids.add(f._id);
                    if (old != null && f._id.equals(old._id))
                        select = f;
                }
                _folders.setEnabled(!folders.isEmpty());
                _folders.setSelectedItem(select);
                observe(ids);
            }
        });
    }

    /** A folder was made under a folder of the chooser, or one was renamed or is being removed. */
    public void event(final String folder, final String event, final Element data) {
        final String name;
        try {
            name = event.equals("folderAdded") ? _conduit.callMethod(data.stringValue(), "getName").stringValue() : data.stringValue();
        } catch (MethodException e) {
            return;
        }
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                int i = indexOf(folder);
                if (i < 0)
                    return;
                Folder parent = (Folder) _folders.getItemAt(i);
                if (event.equals("folderAdded") && indexOf(data.stringValue()) < 0) {
                    // the new folder goes after the folders below its parent
                    int at = i + 1;
                    while (at < _folders.getItemCount() && ((Folder) _folders.getItemAt(at))._depth > parent._depth)
                        at++;
                    _folders.insertItemAt(new Folder(data.stringValue(), name, parent._depth + 1), at);
                    Vector added = new Vector(1);
                    added.add(data.stringValue());
                    observe(added);
                } else if (event.equals("folderNameChanged")) {
                    parent._name = name;
                    _folders.repaint();
                } else if (event.equals("folderBeingRemoved")) {
                    // the chosen folder being removed gives way to the root folder
                    if (_folders.getSelectedIndex() == i)
                        _folders.setSelectedIndex(0);
                    _folders.removeItemAt(i);
                    _observed.remove(folder);
                }
            }
        });
    }

    int indexOf(String id) {
        for (int i = 0; i < _folders.getItemCount(); i++)
            if (((Folder) _folders.getItemAt(i))._id.equals(id))
                return i;
        return -1;
    }

    /** Observes the folders not observed yet. */
    void observe(Vector folders) {
        Vector added = new Vector(folders);
        added.removeAll(_observed);
        _observed.addAll(added);
        for (int i = 0; i < FOLDER_EVENTS.length; i++)
            _conduit.addObserver(added, FOLDER_EVENTS[i], this, new AddObserverAdapter());
    }

    void addFolder(String id, int depth, Vector folders) throws MethodException {
        folders.add(new Folder(id, _conduit.callMethod(id, "getName").stringValue(), depth));
        for (ElementIterator i = _conduit.callMethod(id, "getFolders").iterator(); i.hasNext();)
            addFolder(i.next().stringValue(), depth + 1, folders);
    }

    /** A Hashtable (Capability, Folder) goes to the device list. */
    public void refresh(Object param) {
        if (param instanceof Hashtable)
            _results.refresh(param);
        else
            refresh();
    }

    /** A selection from outside (event 0) is shown in the list without being sent out again. */
    public boolean eventOccurred(Object source, Object data, int type) {
        if (type == 0 && source != this && source != _results) {
            _results.eventOccurred(this, data, 0);
            return true;
        }
        return super.eventOccurred(source, data, type);
    }

    public String getTitle() {
        return VisualProxy._labels.getString("DeviceSelection");
    }

    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        _folders.setEnabled(enabled);
        _results.setEnabled(enabled);
    }

    public void shutDown() {
        super.shutDown();
        _results.shutDown();
        _find.shutDown();
        for (int i = 0; i < FOLDER_EVENTS.length; i++)
            _conduit.removeObserver(_observed, FOLDER_EVENTS[i], this, new RemoveObserverAdapter());
    }
}
