package com.dranotia.clientui;

import java.awt.BorderLayout;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JSplitPane;

/**
 * A single document container: the parent proxy (a selection, such as the device list) on the
 * left, and on the right one child proxy made for the parent's current target. A selection (event
 * 0) from the parent makes a new child; the child learns its target through refresh(target).
 * "NoTarget", "NoFolder" or an empty target leave the no-selection panel in the child's place.
 * Messages and state events (2 to 12) of the children, and messages of the parent, are passed on
 * to this container's listeners.
 */
public class MVSDIContainer extends MVPanel {
    protected VisualProxy _parent;

    protected Vector _children = new Vector(1);

    /** The current target of the children. */
    protected String _param = "";

    protected String _childProxyName;

    protected Hashtable _childParams;

    protected JSplitPane _split;

    public MVSDIContainer(OutputConduit conduit, String parentProxy, String childProxy) {
        this(conduit, parentProxy, null, childProxy, null);
    }

    /** The Hashtable gives Parent and Child (proxy names) and optionally ParentParams and ChildParams. */
    public MVSDIContainer(OutputConduit conduit, Hashtable params) {
        this(conduit, (String) params.get("Parent"), (Hashtable) params.get("ParentParams"),
            (String) params.get("Child"), (Hashtable) params.get("ChildParams"));
    }

    MVSDIContainer(OutputConduit conduit, String parentProxy, Hashtable parentParams, String childProxy, Hashtable childParams) {
        super(conduit);
        _childProxyName = childProxy;
        _childParams = childParams;
        _parent = parentParams == null ? _conduit.requestVisualProxy(parentProxy)
            : _conduit.requestVisualProxy(parentProxy, parentParams);
        _parent.registerForEvent(0, this);
        _parent.registerForEvent(1, this);
        for (int i = 4; i <= 8; i++)
            _parent.registerForEvent(i, this);
        _parent.registerForEvent(11, this);
        _parent.registerForEvent(12, this);

        setLayout(new BorderLayout());
        _split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, (JComponent) _parent, getNoSelectionPanel());
        _split.setOneTouchExpandable(true);
        _split.setDividerLocation(230);
        add(_split, BorderLayout.CENTER);
    }

    /** A new target from the parent (event 0) gets its child; other events go to the listeners. */
    public boolean eventOccurred(Object source, Object data, int type) {
        if (type == 0 && source != this && !_children.contains(source) && data instanceof String) {
            setTarget((String) data);
            createChild((String) data);
            return true;
        }
        return super.eventOccurred(source, data, type);
    }

    protected void setTarget(String target) {
        _param = target;
    }

    /**
     * Takes a Hashtable: Child and ChildParams replace the kind of child, which is made again for
     * the current target; ParentParams go to the parent's refresh.
     */
    public void refresh(Object param) {
        if (!(param instanceof Hashtable)) {
            super.refresh(param);
            return;
        }
        Hashtable params = (Hashtable) param;
        if (params.containsKey("ParentParams"))
            _parent.refresh(params.get("ParentParams"));
        if (params.containsKey("Child")) {
            _childProxyName = (String) params.get("Child");
            _childParams = (Hashtable) params.get("ChildParams");
            createChild(_param);
        }
    }

    /** Makes the child for the target, in place of the current one. */
    protected void createChild(String target) {
        if (target == null || target.length() == 0 || target.equals("NoTarget") || target.equals("NoFolder")) {
            onChildRemoved(null);
            return;
        }
        VisualProxy child = _childParams == null ? _conduit.requestVisualProxy(_childProxyName)
            : _conduit.requestVisualProxy(_childProxyName, _childParams);
        child.refresh(target);
        onChildCreated(child);
    }

    /** Shows the child in place of the children before it, and passes on its events. */
    protected void onChildCreated(VisualProxy child) {
        removeChildren(child);
        for (int i = 2; i <= 12; i++)
            child.registerForEvent(i, this);
        _children.add(child);
        showRight((JComponent) child);
    }

    /** Removes the child (all children when null) and shows the no-selection panel when none is left. */
    protected void onChildRemoved(VisualProxy child) {
        if (child == null) {
            removeChildren(null);
        } else if (_children.remove(child)) {
            child.shutDown();
        }
        if (_children.isEmpty())
            showRight(getNoSelectionPanel());
    }

    void removeChildren(VisualProxy keep) {
        Object[] old = _children.toArray();
        for (int i = 0; i < old.length; i++) {
            if (old[i] != keep) {
                _children.remove(old[i]);
                for (int type = 2; type <= 12; type++)
                    ((VisualProxy) old[i]).unregisterForEvent(type, this);
                ((VisualProxy) old[i]).shutDown();
            }
        }
    }

    void showRight(JComponent component) {
        if (_split.getRightComponent() == component)
            return;
        int divider = _split.getDividerLocation();
        _split.setRightComponent(component);
        _split.setDividerLocation(divider);
        revalidate();
        repaint();
    }

    /** Sized for a child page, so a task window packed before its first child has room for one. */
    protected JComponent getNoSelectionPanel() {
        JPanel panel = new JPanel();
        panel.setPreferredSize(new java.awt.Dimension(420, 320));
        return panel;
    }

    /** Applies the children; the listener hears once all have settled. */
    public void synchronize(SynchronizationListener listener) {
        SynchronizationMonitor monitor = new SynchronizationMonitor(this, listener);
        Object[] children = _children.toArray();
        for (int i = 0; i < children.length; i++) {
            monitor.incrementCalls();
            ((VisualProxy) children[i]).synchronize(monitor);
        }
        monitor.finalCall();
    }

    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        ((JComponent) _parent).setEnabled(enabled);
    }

    public void shutDown() {
        super.shutDown();
        removeChildren(null);
        _parent.shutDown();
    }
}
