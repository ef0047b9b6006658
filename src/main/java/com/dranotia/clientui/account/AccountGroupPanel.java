package com.dranotia.clientui.account;

import com.dranotia.clientui.EventListener;
import com.dranotia.clientui.MVPanel;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.OutputConduitException;
import com.dranotia.clientui.RemoveObserverAdapter;
import com.dranotia.clientui.SynchronizationListener;
import com.dranotia.clientui.SynchronizationMonitor;
import com.dranotia.clientui.VisualProxy;

import core.Element;

import java.awt.BorderLayout;
import java.awt.Component;
import java.util.Hashtable;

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
 * apply (AccountGroupPanel$9).
 */
public class AccountGroupPanel extends MVPanel implements EventListener {
    /** The target that stands for a group not created yet. */
    public static final String NEW_GROUP = "NewGroup";

    boolean _newGroup;
    final JTextField _name = new JTextField(20);
    String _accountsObjectName;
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
        _name.putClientProperty("OriginalName", "");
        _name.getDocument().addDocumentListener(new NameListener());

        setLayout(new BorderLayout(5, 5));
        setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        JPanel namePanel = new JPanel(new BorderLayout(5, 5));
        namePanel.add(new JLabel(_labels.getString("Name")), BorderLayout.WEST);
        namePanel.add(_name, BorderLayout.CENTER);
        add(namePanel, BorderLayout.NORTH);
        add(_subproxyPanel, BorderLayout.CENTER);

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
        if (_group == null)
            return;
        try {
            _accountsObjectName = _conduit.callRule("GetAccounts").stringValue();
            if (_newGroup) {
                SwingUtilities.invokeLater(() -> setGroupName(_labels.getString("NewGroupName"), ""));
            } else {
                _conduit.addObserver(_accountsObjectName, "removeGroup", this);
                _conduit.addObserver(_group, "setName", this);
                String name = _conduit.callMethod(_group, "getName").stringValue();
                SwingUtilities.invokeLater(() -> setGroupName(name, name));
            }
        } catch (OutputConduitException e) {
            eventOccurred(this, e.getMessage(), 5);
        }
    }

    /** Takes a new group: a String, or a Hashtable's "Target"; the sub-proxies get it as "Target". */
    public void refresh(Object param) {
        if (Account.target(param) != null) {
            stopObserving();
            _group = Account.target(param);
            _newGroup = _group.equals(NEW_GROUP);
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
        _name.setText(name);
        _name.putClientProperty("OriginalName", original);
        _settingName = false;
    }

    public void synchronize(SynchronizationListener listener) {
        // the changes are handed over: nothing is left to apply here
        eventOccurred(this, null, 3);
        SynchronizationMonitor monitor = new SynchronizationMonitor(this, listener, _labels.getString("ApplyingGroupChanges"),
                                                                    _labels.getString("FinishedApplyingGroupChanges"),
                                                                    _labels.getString("ErrorApplyingGroupChanges"));
        _conduit.post(new AccountGroupPanel$9(this, _name.getText(), monitor));
    }

    public void event(String objName, String eventName, Element data) {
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

        public void changedUpdate(DocumentEvent e) {
        }

        private void changed() {
            if (!_settingName)
                eventOccurred(AccountGroupPanel.this, null, 2);
        }
    }
}
