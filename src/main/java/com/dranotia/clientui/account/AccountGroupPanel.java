/*
 * Edits one group's name and, through a folder-access sub-proxy placed in its centre, the group's
 * folders. The group id comes in as the "Target" parameter, at construction or through refresh.
 * While that id is NEW_GROUP no server object exists, so nothing is observed and apply creates the
 * group. initialize reads the accounts object and the name and observes the group's setName and
 * the accounts object's removeGroup events, which event() then reflects in the editor. synchronize
 * posts a GroupSave that creates or renames the group under a name unique among the groups, hands
 * a new id to the sub-proxies and then synchronizes them under the same monitor.
 */
package com.dranotia.clientui.account;

import com.dranotia.clientui.AddObserverException;
import com.dranotia.clientui.EventListener;
import com.dranotia.clientui.MVPanel;
import com.dranotia.clientui.MethodException;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.OutputConduitException;
import com.dranotia.clientui.RemoveObserverAdapter;
import com.dranotia.clientui.SynchronizationListener;
import com.dranotia.clientui.SynchronizationMonitor;
import com.dranotia.clientui.VisualProxy;

import core.Element;
import core.ElementIterator;
import core.ListElem;

import java.awt.BorderLayout;
import java.awt.Component;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * One group's editor: its name, and its sub-proxies (its folder access) in _subproxyPanel. The
 * group comes as the "Target" parameter; the target NEW_GROUP edits a group that is created on
 * apply (GroupSave).
 */
public class AccountGroupPanel extends MVPanel implements EventListener {
    /** The target that stands for a group not created yet. */
    public static final String NEW_GROUP = "NewGroup";

    /**
     * True while _group is NEW_GROUP; GroupSave sets it false once the server has created the
     * group, so later applies rename instead of creating again.
     */
    boolean _newGroup;
    final JTextField _name = new JTextField(20);
    /**
     * Read in initialize and null until then, which stopObserving checks before removing
     * observers.
     */
    String _accountsObjectName;
    /**
     * The group id, NEW_GROUP, or null when no target was given.
     */
    String _group;
    final JPanel _subproxyPanel = new JPanel(new BorderLayout());

    /** True while the name is set from the server, which is no change of the user's. */
    private boolean _settingName;

    public AccountGroupPanel(OutputConduit conduit) {
        this(conduit, new Hashtable());
    }

    public AccountGroupPanel(OutputConduit conduit, Hashtable params) {
        super(conduit);
        _group = (String) params.get("Target");
        _newGroup = NEW_GROUP.equals(_group);
        // Starts as an empty string so GroupSave's comparison with the typed name never meets null
        // before a name has been loaded.
        _name.putClientProperty("OriginalName", "");
        _name.getDocument().addDocumentListener(new NameListener());

        setLayout(new BorderLayout(5, 5));
        setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        JPanel namePanel = new JPanel(new BorderLayout(5, 5));
        namePanel.add(new JLabel(_labels.getString("Name")), BorderLayout.WEST);
        namePanel.add(_name, BorderLayout.CENTER);
        add(namePanel, BorderLayout.NORTH);
        add(_subproxyPanel, BorderLayout.CENTER);

        // The sub-proxy gets the same parameters, so it starts on the same target as this panel.
        VisualProxy folders = conduit.requestVisualProxy("clientui.account.FolderAccess", params);
        // the sub-proxies' changes and messages are this panel's
        for (int type = 2; type <= 10; type++)
            folders.registerForEvent(type, this);
        _subproxyPanel.add((Component) folders, BorderLayout.CENTER);
    }

    public String getTitle() {
        return _labels.getString("Group");
    }

    public void initialize() {
        // Without a target there is nothing to read or observe.
        if (_group == null)
            return;
        try {
            _accountsObjectName = _conduit.callRule("GetAccounts").stringValue();
            // A new group has no server object to observe or read, so it only gets a default name
            // with an empty original.
            if (_newGroup) {
                SwingUtilities.invokeLater(() -> setGroupName(_labels.getString("NewGroupName"), ""));
            } else {
                // Only an existing group is observed; stopObserving makes the same check before
                // removing these observers.
                _conduit.addObserver(_accountsObjectName, "removeGroup", this);
                _conduit.addObserver(_group, "setName", this);
                String name = _conduit.callMethod(_group, "getName").stringValue();
                // Swing components are touched only on the event thread; the read name is also
                // recorded as the original, so GroupSave sees no rename until the user types.
                SwingUtilities.invokeLater(() -> setGroupName(name, name));
            }
        } catch (OutputConduitException e) {
            // A failure in the rule, observer or method calls is reported as event 5 with its
            // message.
            eventOccurred(this, e.getMessage(), 5);
        }
    }

    /** Takes a new group: a String, or a Hashtable's "Target"; the sub-proxies get it as "Target". */
    public void refresh(Object param) {
        if (Account.target(param) != null) {
            // Observers of the old group go before _group changes, since stopObserving removes
            // them by the current id.
            stopObserving();
            _group = Account.target(param);
            _newGroup = _group.equals(NEW_GROUP);
            // Each sub-proxy is refreshed with the new id as "Target", keeping it on the same
            // group as this panel.
            Hashtable subParams = new Hashtable(1);
            subParams.put("Target", _group);
            for (int i = 0; i < _subproxyPanel.getComponentCount(); i++)
                if (_subproxyPanel.getComponent(i) instanceof VisualProxy)
                    ((VisualProxy) _subproxyPanel.getComponent(i)).refresh(subParams);
        }
        refresh();
    }

    /** Shows the name; original is what the server holds. Run on the event thread. */
    void setGroupName(String name, String original) {
        _settingName = true;
        // setText fires the document's remove and insert events at once, while the flag is still
        // set, so NameListener reports nothing.
        _name.setText(name);
        _name.putClientProperty("OriginalName", original);
        _settingName = false;
    }

    public void synchronize(SynchronizationListener listener) {
        // the changes are handed over: nothing is left to apply here
        eventOccurred(this, null, 3);
        // GroupSave counts each call it makes on this monitor and closes it with finalCall.
        SynchronizationMonitor monitor = new SynchronizationMonitor(this, listener, _labels.getString("ApplyingGroupChanges"),
                                                                    _labels.getString("FinishedApplyingGroupChanges"),
                                                                    _labels.getString("ErrorApplyingGroupChanges"));
        // The name is read here, on the calling thread, and GroupSave works on that copy when the
        // posted task runs.
        _conduit.post(new GroupSave(_name.getText(), monitor));
    }

    public void event(String objName, String eventName, Element data) {
        // The server's new name becomes both the shown and the original name, so it is not taken
        // for the user's change.
        if (eventName.equals("setName") && objName.equals(_group)) {
            String name = data.stringValue();
            SwingUtilities.invokeLater(() -> setGroupName(name, name));
        } else if (eventName.equals("removeGroup") && data.stringValue().equals(_group)) {
            SwingUtilities.invokeLater(() -> {
                _name.setEnabled(false);
                _subproxyPanel.setVisible(false);
            });
        }
    }

    private void stopObserving() {
        // A new group has no observers, and a null accounts name means initialize added none.
        if (_accountsObjectName != null && !_newGroup) {
            RemoveObserverAdapter adapter = new RemoveObserverAdapter();
            _conduit.removeObserver(_accountsObjectName, "removeGroup", this, adapter);
            _conduit.removeObserver(_group, "setName", this, adapter);
        }
    }

    public void shutDown() {
        super.shutDown();
        stopObserving();
        for (int i = 0; i < _subproxyPanel.getComponentCount(); i++)
            if (_subproxyPanel.getComponent(i) instanceof VisualProxy)
                ((VisualProxy) _subproxyPanel.getComponent(i)).shutDown();
    }

    /** A name typed by the user is a change. */
    class NameListener implements DocumentListener {
        public void insertUpdate(DocumentEvent e) {
            changed();
        }

        public void removeUpdate(DocumentEvent e) {
            changed();
        }

        /**
         * Attribute changes leave the text as it was, so they are no name change.
         */
        public void changedUpdate(DocumentEvent e) {
        }

        private void changed() {
            if (!_settingName)
                eventOccurred(AccountGroupPanel.this, null, 2);
        }
    }

    class GroupSave implements Runnable {
        private final String name;
        private final SynchronizationMonitor monitor;

        public void run()
        {
            // Server work is needed only to create a new group or when the typed name differs from
            // the one last read; otherwise only the sub-proxies are synchronized.
            if(_newGroup || !_name.getClientProperty("OriginalName").equals(name)) {
                try {
                    // This one count is settled by methodSucceeded for a created group, by the
                    // rename call through its monitor listener, or by methodFailed.
                    monitor.incrementCalls();
                    Element folders = _conduit.callMethod(_accountsObjectName, "getGroups");
                    Vector validNames = new Vector(folders.getNumChildren(), 1);
                    ElementIterator iterator = folders.iterator();
                    // Collects the name of every other group; an existing group's own id is
                    // skipped, so keeping its own name is no clash.
                    do {
                        if(!iterator.hasNext())
                            break;
                        String nextOid = iterator.next().stringValue();
                        if(_newGroup || !_group.equals(nextOid))
                            validNames.addElement(_conduit.callMethod(nextOid, "getName").stringValue());
                    } while(true);
                    // Append " (n)" until the name is not used by any other group
                    String uniqueName = name;
                    int count = 2;
                    // Example: typed "Sales" with "Sales" and "Sales (2)" taken tries "Sales (2)",
                    // then "Sales (3)", which is free.
                    for(; validNames.contains(uniqueName); count++)
                        uniqueName = name + " (" + count + ")";

                    if(_newGroup) {
                        // newGroup returns the id of the created group, which replaces NEW_GROUP
                        // from here on.
                        _group = _conduit.callMethod(_accountsObjectName, "newGroup", (new ListElem()).add(uniqueName)).stringValue();
                        _newGroup = false;
                        try {
                            // An observer failure does not undo the creation; it is only reported
                            // through ObservingError.
                            _conduit.addObserver(_accountsObjectName, "removeGroup", AccountGroupPanel.this);
                            _conduit.addObserver(_group, "setName", AccountGroupPanel.this);
                        }
                        catch(AddObserverException e) {
                            SwingUtilities.invokeLater(new ObservingError());
                        }
                        // Shows the final name, suffix included, as both text and original, so
                        // NameListener reports no change.
                        SwingUtilities.invokeLater(new CreatedName(uniqueName));
                        Hashtable responseParameters = new Hashtable(1);
                        responseParameters.put("Target", _group);
                        // This must come before the synchronize loop below: a folder-access
                        // sub-proxy applies nothing while its target is NEW_GROUP, and on this
                        // switch it keeps its checks for that loop to send.
                        for(int i = 0; i < _subproxyPanel.getComponentCount(); i++) {
                            Component c = _subproxyPanel.getComponent(i);
                            if(c instanceof VisualProxy)
                                ((VisualProxy)c).refresh(responseParameters);
                        }

                        monitor.methodSucceeded(null, null, null, null);
                    } else {
                        // The rename call reports its own outcome to the monitor, which is passed
                        // as its listener.
                        _conduit.callMethod(_accountsObjectName, "renameGroup", (new ListElem()).add(_group).add(uniqueName), monitor);
                    }
                }
                catch(MethodException e) {
                    // A failed lookup or create ends the server work, but the sub-proxies are
                    // still synchronized below; after a failed create their target is still
                    // NEW_GROUP.
                    monitor.methodFailed(e);
                }
            }
            for(int i = 0; i < _subproxyPanel.getComponentCount(); i++) {
                Component c = _subproxyPanel.getComponent(i);
                if(c instanceof VisualProxy) {
                    monitor.incrementCalls();
                    ((VisualProxy)c).synchronize(monitor);
                }
            }

            // Called after every counted call has been started, so the monitor knows no more will
            // follow.
            monitor.finalCall();
        }

        GroupSave(String name, SynchronizationMonitor monitor) {
            this.name = name;
            this.monitor = monitor;
        }
    }

    /**
     * Reports on the event thread that the new group's events can't be observed.
     */
    class ObservingError implements Runnable {
        public void run()
        {
            // Reported as event 6 with the label text, from the event thread.
            eventOccurred(AccountGroupPanel.this, AccountGroupPanel._labels.getString("ErrorObservingGroup"), 6);
        }
    }

    /**
     * Shows the name the new group was created with (it may have got a " (n)" suffix) as its saved
     * name.
     */
    class CreatedName implements Runnable {
        private final String finalName;

        public void run()
        {
            setGroupName(finalName, finalName);
        }

        CreatedName(String finalName) {
            this.finalName = finalName;
        }
    }
}
