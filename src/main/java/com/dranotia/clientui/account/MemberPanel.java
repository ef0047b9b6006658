/*
 * Shows and edits one user's group as a column of radio buttons, one per group id, and applies the
 * choice to the server. initialize and UserLoad read the accounts object, the group names and the
 * user, then replay what they read through event() as if the server had sent it, so loaded data
 * and live changes take one path. event() moves every UI change onto the event thread. _group
 * follows the server and _chosen follows the buttons. synchronize posts the removeGroup/addGroup
 * calls that turn one into the other, and _group changes only when the server's events come back.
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

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.SwingUtilities;

/**
 * The group a user belongs to, chosen among all groups or "None". The user comes as the "Target"
 * parameter. The user's name, its group and the group names are kept current through the user's
 * addGroup/removeGroup and the accounts object's renameUser/renameGroup events.
 */
public class MemberPanel extends MVPanel implements EventListener {
    /**
     * Action command of the no-group button; its text is the "None" label instead, and synchronize
     * never passes it to addGroup or removeGroup.
     */
    static final String NONE = "None";

    /**
     * Name from the GetAccounts rule; null until initialize gets it, so stopObserving skips it
     * before then.
     */
    String _accountsObjectName;
    /**
     * Id of the user; with no Target it is null, initialize does nothing and synchronize posts no
     * calls.
     */
    private String _target;
    /** The user's group on the server, and the one chosen here; both only read and set on the event thread. */
    private String _group = NONE;
    private String _chosen = NONE;
    private final JLabel _user = new JLabel(" ");
    private final JPanel _groups = new JPanel(new GridLayout(0, 1));
    private final ButtonGroup _buttons = new ButtonGroup();

    public MemberPanel(OutputConduit conduit) {
        this(conduit, new Hashtable());
    }

    public MemberPanel(OutputConduit conduit, Hashtable params) {
        super(conduit);
        _target = (String) params.get("Target");
        setLayout(new BorderLayout(5, 5));
        setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        add(_user, BorderLayout.NORTH);
        JPanel groups = new JPanel(new BorderLayout());
        groups.setBorder(BorderFactory.createTitledBorder(_labels.getString("Group")));
        groups.add(_groups, BorderLayout.NORTH);
        add(groups, BorderLayout.CENTER);
        // Creates the no-group button at once, selected because _chosen starts as NONE.
        button(NONE).setText(_labels.getString("None"));
    }

    public String getTitle() {
        return _labels.getString("GroupMembership");
    }

    public void initialize() {
        if (_target == null)
            return;
        try {
            _accountsObjectName = _conduit.callRule("GetAccounts").stringValue();
            _conduit.addObserver(_accountsObjectName, "renameUser", this);
            _conduit.addObserver(_accountsObjectName, "renameGroup", this);
            // Each name lookup queues its button update before UserLoad queues the user's addGroup
            // events, so named buttons come first.
            for (ElementIterator i = _conduit.callMethod(_accountsObjectName, "getGroups").iterator(); i.hasNext();)
                new GroupNameLookup(i.next().stringValue()).run();
            new UserLoad(_target).run();
        } catch (OutputConduitException e) {
            // A failed GetAccounts or getGroups call is reported as event 5 with the conduit's
            // message.
            eventOccurred(this, e.getMessage(), 5);
        }
    }

    /** Takes a new user: a String, or a Hashtable's "Target". */
    public void refresh(Object param) {
        if (Account.target(param) != null) {
            // The old user's observers must go before _target changes, as stopObserving finds them
            // by the current _target.
            stopObserving();
            _target = Account.target(param);
            // The reset is queued on the event thread behind any updates already pending for the
            // old user.
            SwingUtilities.invokeLater(() -> {
                _group = NONE;
                _chosen = NONE;
                button(NONE).setSelected(true);
            });
        }
        refresh();
    }

    /** The radio button of the group, added when there is none yet. Run on the event thread. */
    private JRadioButton button(String group) {
        for (int i = 0; i < _groups.getComponentCount(); i++) {
            JRadioButton b = (JRadioButton) _groups.getComponent(i);
            if (b.getActionCommand().equals(group))
                return b;
        }
        // A new button shows the group id as its text until a renameGroup event sets the name; the
        // addGroup handler relies on this to tell whether a name is still unknown.
        JRadioButton b = new JRadioButton(group, group.equals(_chosen));
        b.setActionCommand(group);
        b.addActionListener(e -> {
            _chosen = group;
            // Event 3 when the pick matches the server's group, 2 otherwise; with server group
            // "g1", clicking "g2" fires 2 and clicking back on "g1" fires 3.
            eventOccurred(this, null, _chosen.equals(_group) ? 3 : 2);
        });
        _buttons.add(b);
        _groups.add(b);
        _groups.revalidate();
        return b;
    }

    public void event(String objName, String eventName, Element data) {
        // For the accounts object the data is a list of id then new name; for the user it is the
        // group id alone.
        if (objName.equals(_accountsObjectName)) {
            String id = data.getChild(0).stringValue();
            String name = data.getChild(1).stringValue();
            if (eventName.equals("renameUser")) {
                if (id.equals(_target))
                    SwingUtilities.invokeLater(() -> _user.setText(name));
            } else if (eventName.equals("renameGroup"))
                SwingUtilities.invokeLater(() -> button(id).setText(name));
        } else if (objName.equals(_target)) {
            String group = data.stringValue();
            if (eventName.equals("addGroup")) {
                SwingUtilities.invokeLater(() -> {
                    // Text still equal to the id means no name has arrived yet, so one is looked
                    // up; NONE is excluded since its text is the label.
                    boolean known = !button(group).getText().equals(group);
                    if (!known && !group.equals(NONE))
                        _conduit.post(new GroupNameLookup(group));
                    _group = group;
                    _chosen = group;
                    button(group).setSelected(true);
                });
            } else if (eventName.equals("removeGroup")) {
                SwingUtilities.invokeLater(() -> {
                    // A removal of any group other than the one shown is ignored, so a stale
                    // removeGroup after a later addGroup keeps the selection.
                    if (_group.equals(group)) {
                        _group = NONE;
                        _chosen = NONE;
                        button(NONE).setSelected(true);
                    }
                });
            }
        }
    }

    /** Moves the user from its group to the chosen one, one call after the other. */
    public void synchronize(SynchronizationListener listener) {
        // the changes are handed over: nothing is left to apply here
        eventOccurred(this, null, 3);
        SynchronizationMonitor monitor = new SynchronizationMonitor(this, listener, _labels.getString("ApplyingMembershipChanges"),
                                                                    _labels.getString("FinishedApplyingMembershipChanges"),
                                                                    _labels.getString("ErrorApplyingMembershipChanges"));
        // Copied now, so later clicks or a change of user don't alter the posted calls; from "g1"
        // to "g2" posts removeGroup g1 then addGroup g2, from NONE to "g2" only addGroup g2.
        String target = _target, from = _group, to = _chosen;
        _conduit.post(() -> {
            if (target != null && !from.equals(to)) {
                if (!from.equals(NONE))
                    call(monitor, target, "removeGroup", from);
                if (!to.equals(NONE))
                    call(monitor, target, "addGroup", to);
            }
            // Reached on every path, including when no call was made.
            monitor.finalCall();
        });
    }

    private void call(SynchronizationMonitor monitor, String target, String method, String group) {
        // Counted before the call is made, so a failing call is counted too.
        monitor.incrementCalls();
        try {
            ListElem parms = new ListElem().add(group);
            monitor.methodSucceeded(target, method, parms, _conduit.callMethod(target, method, parms));
        } catch (MethodException e) {
            monitor.methodFailed(e);
        }
    }

    private void stopObserving() {
        // One adapter serves all four removals.
        RemoveObserverAdapter adapter = new RemoveObserverAdapter();
        if (_accountsObjectName != null) {
            _conduit.removeObserver(_accountsObjectName, "renameUser", this, adapter);
            _conduit.removeObserver(_accountsObjectName, "renameGroup", this, adapter);
        }
        if (_target != null) {
            _conduit.removeObserver(_target, "addGroup", this, adapter);
            _conduit.removeObserver(_target, "removeGroup", this, adapter);
        }
    }

    public void shutDown() {
        super.shutDown();
        // Null names are skipped, so this also runs on a panel that never initialized.
        stopObserving();
    }

    /**
     * Observes the user's group changes, then replays its name and its groups as events.
     */
    class UserLoad implements Runnable {
        private final String acct;

        public void run()
        {
            try {
                // Observing starts before the name and groups are read, so a change made after the
                // read still arrives as an event.
                _conduit.addObserver(acct, "addGroup", MemberPanel.this);
                _conduit.addObserver(acct, "removeGroup", MemberPanel.this);
                // acct goes in as the id, which matches _target while this user is shown, so the
                // label is set.
                event(_accountsObjectName, "renameUser", (new ListElem()).add(acct).add(_conduit.callMethod(acct, "getName")));
                ElementIterator iterator = _conduit.callMethod(acct, "getGroups").iterator();
                // Each current group replays as addGroup, so the last one listed ends up selected.
                while(iterator.hasNext())
                    event(acct, "addGroup", iterator.next());
            }
            catch(OutputConduitException e) {
                SwingUtilities.invokeLater(new UserLoadError());
            }
        }

        UserLoad(String acct) {
            this.acct = acct;
        }
    }

    /**
     * Reports on the event thread that the user's groups could not be read.
     */
    class UserLoadError implements Runnable {
        public void run()
        {
            eventOccurred(MemberPanel.this, MemberPanel._labels.getString("ErrorReadingUserGroups"), 5);
        }
    }

    /**
     * Reads one group's name and passes it to event() as the accounts object's renameGroup, so the
     * button text is set on the event thread; a failed read is reported instead.
     */
    class GroupNameLookup implements Runnable {
        private final String group;

        public void run()
        {
            try {
                event(_accountsObjectName, "renameGroup", (new ListElem()).add(group).add(_conduit.callMethod(group, "getName")));
            }
            catch(MethodException e) {
                SwingUtilities.invokeLater(new GroupNameLookupError());
            }
        }

        GroupNameLookup(String group) {
            this.group = group;
        }
    }

    /**
     * Reports on the event thread that a group's name could not be read.
     */
    class GroupNameLookupError implements Runnable {
        public void run()
        {
            eventOccurred(MemberPanel.this, MemberPanel._labels.getString("ErrorReadingGroup"), 5);
        }
    }
}
