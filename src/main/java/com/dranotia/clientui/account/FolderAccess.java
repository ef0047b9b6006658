/*
 * Shows one check box per folder of the tree below rootFolder, indented by depth, and applies the
 * user's checks to a user or group. load runs on the panel's own conduit thread. It reads the
 * tree, builds the boxes on the event thread, then replays the target's group and folder grants
 * through event(), which queues each of them as an EventUpdate on that same thread. EventUpdate
 * keeps three sets: the target's grants, the checked folders and the group's grants. It then asks
 * reset on the event thread to redraw. synchronize compares the checked folders with the grants
 * and sends one addFolder or removeFolder per difference.
 */
package com.dranotia.clientui.account;

import com.dranotia.clientui.EventListener;
import com.dranotia.clientui.MVPanel;
import com.dranotia.clientui.MethodException;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.OutputConduitException;
import com.dranotia.clientui.RemoveObserverAdapter;
import com.dranotia.clientui.SynchronizationListener;
import com.dranotia.clientui.SynchronizationMonitor;

import core.Element;
import core.ElementIterator;
import core.ListElem;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * The folders a user or group may reach, one check box per folder. Folders granted through the
 * user's group are shown checked, marked inherited and can't be changed here. The target comes as
 * the "Target" parameter; a group that is not created yet (AccountGroupPanel.NEW_GROUP) shows the
 * folders only, and keeps what was checked when it gets its id.
 */
public class FolderAccess extends MVPanel implements EventListener {
    /**
     * The folder where readFolders starts its descent, shown at depth 0.
     */
    static final String ROOT_FOLDER = "rootFolder";

    /**
     * A user or group id, NEW_GROUP, or null when no target was given.
     */
    String _target;
    /** The target's group whose folders are inherited; "None" = no group. */
    String _group = "None";
    /** The folders granted to the target on the server. */
    final Vector _access = new Vector();
    /** The folders checked here. */
    final Vector _selected = new Vector();
    /** The folders granted through _group. */
    final Vector _groupAccess = new Vector();

    /** Events and loads run in order on this worker thread. */
    private final int _threadId;
    /** The target and group whose events are observed. */
    private String _observedTarget;
    /**
     * Kept apart from _target because refresh changes _target before the old target's observers
     * are removed.
     */
    private String _observedGroup;
    /** The folders in tree order: ids, names and depths. */
    private final Vector _folderIds = new Vector();
    private final Vector _folderNames = new Vector();
    private final Vector _folderDepths = new Vector();
    private final JPanel _boxes = new JPanel(new GridLayout(0, 1));

    public FolderAccess(OutputConduit conduit) {
        this(conduit, new Hashtable());
    }

    public FolderAccess(OutputConduit conduit, Hashtable params) {
        super(conduit);
        _target = (String) params.get("Target");
        // Taken once, so load and every EventUpdate of this panel queue on the same thread.
        _threadId = conduit.getFreeThread();
        setLayout(new BorderLayout());
        setBorder(BorderFactory.createTitledBorder(_labels.getString("FolderAccess")));
        add(_boxes, BorderLayout.NORTH);
    }

    public String getTitle() {
        return _labels.getString("FolderAccess");
    }

    public void initialize() {
        // load runs on the panel's thread, so the events it replays queue behind it and apply only
        // after it has finished.
        _conduit.post(_threadId, () -> load());
    }

    /** Takes a new target: a String, or a Hashtable's "Target". */
    public void refresh(Object param) {
        String target = Account.target(param);
        if (target == null) {
            refresh();
            return;
        }
        // Because _access is still empty after this switch, the synchronize that follows sends an
        // addFolder for every folder checked here.
        if (AccountGroupPanel.NEW_GROUP.equals(_target) && !AccountGroupPanel.NEW_GROUP.equals(target)) {
            // The group was just created: what is checked here is kept for the apply that follows,
            // and its own grants will arrive as events.
            _target = target;
            try {
                observeTarget();
            } catch (OutputConduitException e) {
                eventOccurred(this, e.getMessage(), 5);
            }
        } else {
            // Every other change, including a switch to NEW_GROUP, goes through the no-argument
            // refresh.
            _target = target;
            refresh();
        }
    }

    private boolean isReal(String target) {
        // Neither null nor NEW_GROUP has a server object to read, observe or change.
        return target != null && !target.equals(AccountGroupPanel.NEW_GROUP);
    }

    private void observeTarget() throws OutputConduitException {
        // Old observers go first, so a target is never observed twice.
        stopObserving();
        if (isReal(_target)) {
            _observedTarget = _target;
            _conduit.addObserver(_target, "addFolder", this);
            _conduit.addObserver(_target, "removeFolder", this);
            _conduit.addObserver(_target, "addGroup", this);
            _conduit.addObserver(_target, "removeGroup", this);
        }
    }

    private void stopObserving() {
        RemoveObserverAdapter adapter = new RemoveObserverAdapter();
        // The four target events are removed by the id that was observed, not by the current
        // _target.
        if (_observedTarget != null) {
            _conduit.removeObserver(_observedTarget, "addFolder", this, adapter);
            _conduit.removeObserver(_observedTarget, "removeFolder", this, adapter);
            _conduit.removeObserver(_observedTarget, "addGroup", this, adapter);
            _conduit.removeObserver(_observedTarget, "removeGroup", this, adapter);
            _observedTarget = null;
        }
        // _group is left as it is here; load resets it, and removeGroup events reset it after
        // their own removal.
        if (!_group.equals("None")) {
            _conduit.removeObserver(_group, "addFolder", this, adapter);
            _conduit.removeObserver(_group, "removeFolder", this, adapter);
        }
    }

    /** Reads the folders, then replays the target's group and grants as events. */
    private void load() {
        try {
            stopObserving();
            // All state is cleared and rebuilt from the replayed events, so nothing from the
            // previous target survives.
            _group = "None";
            _access.clear();
            _selected.clear();
            _groupAccess.clear();
            Vector ids = new Vector(), names = new Vector(), depths = new Vector();
            // Depth-first, parent before children: root with child A (child A1) and child B gives
            // ids [root, A, A1, B] and depths [0, 1, 2, 1].
            readFolders(ROOT_FOLDER, 0, ids, names, depths);
            // The fresh vectors go to the event thread, where setFolders copies them into the
            // fields that reset reads.
            SwingUtilities.invokeLater(() -> setFolders(ids, names, depths));
            observeTarget();
            if (isReal(_target)) {
                // Replayed events are tagged with this copy, the id being loaded.
                String target = _target;
                Element groups;
                try {
                    groups = _conduit.callMethod(target, "getGroups");
                } catch (MethodException e) {
                    // a group has no groups of its own
                    groups = new ListElem();
                }
                // Groups are queued before folders, so an EventUpdate for a group starts observing
                // it before the target's own grants apply.
                for (ElementIterator i = groups.iterator(); i.hasNext();)
                    event(target, "addGroup", i.next());
                for (ElementIterator i = _conduit.callMethod(target, "getFolders").iterator(); i.hasNext();)
                    event(target, "addFolder", i.next());
            }
        } catch (OutputConduitException e) {
            // A failure at any step is reported as event 5 with its message; whatever was read
            // before it stays.
            eventOccurred(this, e.getMessage(), 5);
        }
    }

    private void readFolders(String folder, int depth, Vector ids, Vector names, Vector depths) throws MethodException {
        ids.add(folder);
        // Each folder costs two calls, one for its name and one for its children.
        names.add(_conduit.callMethod(folder, "getName").stringValue());
        depths.add(Integer.valueOf(depth));
        for (ElementIterator i = _conduit.callMethod(folder, "getFolders").iterator(); i.hasNext();)
            readFolders(i.next().stringValue(), depth + 1, ids, names, depths);
    }

    private void setFolders(Vector ids, Vector names, Vector depths) {
        _folderIds.clear();
        _folderIds.addAll(ids);
        _folderNames.clear();
        _folderNames.addAll(names);
        _folderDepths.clear();
        _folderDepths.addAll(depths);
        _boxes.removeAll();
        for (int i = 0; i < ids.size(); i++) {
            final String folder = (String) ids.get(i);
            final JCheckBox box = new JCheckBox();
            // Indents 20 pixels per level: a folder at depth 2 gets a 40-pixel left border.
            box.setBorder(BorderFactory.createEmptyBorder(0, 20 * ((Integer) depths.get(i)).intValue(), 0, 0));
            // A click changes only _selected; the server learns of it in synchronize.
            box.addActionListener(e -> {
                if (box.isSelected())
                    _selected.add(folder);
                else
                    _selected.remove(folder);
                eventOccurred(this, null, 2);
            });
            _boxes.add(box);
        }
        // Shows the access known so far on the new boxes.
        reset();
        revalidate();
        repaint();
    }

    /** Shows the current access: run on the event thread. */
    void reset() {
        // Stops at the shorter of the folder list and the box list.
        for (int i = 0; i < _folderIds.size() && i < _boxes.getComponentCount(); i++) {
            String folder = (String) _folderIds.get(i);
            JCheckBox box = (JCheckBox) _boxes.getComponent(i);
            // A folder granted through the group is shown checked and disabled, whatever _selected
            // holds, and its label gets the inherited text.
            boolean inherited = _groupAccess.contains(folder);
            box.setText(_folderNames.get(i) + (inherited ? " " + _labels.getString("Inherited") : ""));
            box.setSelected(inherited || _selected.contains(folder));
            box.setEnabled(!inherited);
        }
    }

    /** An event of the target or its group, applied in order on this panel's thread. */
    public void event(String objName, String eventName, Element data) {
        // Events are queued rather than applied here, so they apply in order behind any load
        // queued before them.
        _conduit.post(_threadId, new EventUpdate(objName, eventName, data));
    }

    public void synchronize(SynchronizationListener listener) {
        // the changes are handed over: nothing is left to apply here
        eventOccurred(this, null, 3);
        SynchronizationMonitor monitor = new SynchronizationMonitor(this, listener);
        String target = _target;
        if (isReal(target)) {
            // Array copies are iterated while the vectors themselves are checked. Example: with
            // _access {A, B} and _selected {B, C}, C gets addFolder and A gets removeFolder.
            Object[] selected = _selected.toArray();
            Object[] access = _access.toArray();
            for (int i = 0; i < selected.length; i++)
                if (!_access.contains(selected[i])) {
                    // Each call is counted before it is made; finalCall below also runs when
                    // nothing was sent, as for NEW_GROUP or a null target.
                    monitor.incrementCalls();
                    _conduit.callMethod(target, "addFolder", new ListElem().add(selected[i]), monitor);
                }
            for (int i = 0; i < access.length; i++)
                if (!_selected.contains(access[i])) {
                    monitor.incrementCalls();
                    _conduit.callMethod(target, "removeFolder", new ListElem().add(access[i]), monitor);
                }
        }
        monitor.finalCall();
    }

    public void shutDown() {
        super.shutDown();
        stopObserving();
    }

    class EventUpdate implements Runnable {
        private final String objName;
        private final String event;
        private final Element data;

        public void run()
        {
            boolean reset = false;
            // Events from the target itself change its own grants or its group; those from any
            // other object are taken as the group's folder events.
            if(_target.equals(objName)) {
                if(event.equals("addFolder")) {
                    String folder = data.stringValue();
                    // A grant is both held and checked; a folder the user already checked is not
                    // added to _selected twice.
                    _access.add(folder);
                    if(!_selected.contains(data.stringValue()))
                        _selected.add(folder);
                    reset = true;
                } else
                if(event.equals("removeFolder")) {
                    String folder = data.stringValue();
                    // Losing a grant also clears the user's check on that folder.
                    _access.remove(folder);
                    if(_selected.contains(folder))
                        _selected.remove(folder);
                    reset = true;
                } else
                if(event.equals("addGroup")) {
                    // The same group again is ignored, so it is not observed twice.
                    if(!_group.equals(data.stringValue())) {
                        _group = data.stringValue();
                        if(!_group.equals("None"))
                            try {
                                _conduit.addObserver(_group, "addFolder", FolderAccess.this);
                                _conduit.addObserver(_group, "removeFolder", FolderAccess.this);
                                // The group's folders are replayed through event(), so they queue
                                // behind this update and fill _groupAccess in order.
                                ElementIterator iterator = _conduit.callMethod(_group, "getFolders").iterator();
                                while(iterator.hasNext())
                                    FolderAccess.this.event(_group, "addFolder", iterator.next());
                            }
                            catch(OutputConduitException e) {
                                // The failure is reported on the event thread as event 5.
                                SwingUtilities.invokeLater(new GroupFoldersError());
                            }
                    }
                } else
                if(event.equals("removeGroup") && !_group.equals("None")) {
                    // Stops observing the group and drops every inherited folder, so reset enables
                    // those boxes again.
                    RemoveObserverAdapter adapter = new RemoveObserverAdapter();
                    _conduit.removeObserver(_group, "addFolder", FolderAccess.this, adapter);
                    _conduit.removeObserver(_group, "removeFolder", FolderAccess.this, adapter);
                    _group = "None";
                    _groupAccess.clear();
                    reset = true;
                }
            } else
            if(event.equals("addFolder")) {
                // A group grant marks the folder as inherited; any other event from the group
                // takes the mark away.
                _groupAccess.add(data.stringValue());
                reset = true;
            } else {
                _groupAccess.remove(data.stringValue());
                reset = true;
            }
            // Only changes to the shown sets redraw; an addGroup itself does not, since its
            // folders arrive as queued addFolder events.
            if(reset)
                SwingUtilities.invokeLater(new ShowAccess());
        }

        EventUpdate(String objName, String event, Element data) {
            this.objName = objName;
            this.event = event;
            this.data = data;
        }
    }

    /**
     * Reports on the event thread that the folders of the target's new group could not be read.
     */
    class GroupFoldersError implements Runnable {
        public void run()
        {
            // Reported as event 5 with the label text, from the event thread.
            eventOccurred(FolderAccess.this, FolderAccess._labels.getString("ErrorReadingGroupFolders"), 5);
        }
    }

    /**
     * Shows the changed access on the event thread.
     */
    class ShowAccess implements Runnable {
        public void run()
        {
            // Runs on the event thread, where reset reads the sets that EventUpdate changed.
            reset();
        }
    }
}
