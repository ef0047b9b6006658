package com.dranotia.clientui.messages;

import com.dranotia.clientui.device.DeviceNameConduitAdapter;

import java.awt.Component;
import java.awt.Cursor;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.SwingUtilities;

/**
 * A conduit layer that shows the wait cursor on its components while calls run through it. There
 * is one per server connection, found by the conduit's name, so task windows can add themselves.
 */
public class CursorManager extends BusyConduit {
    static final Hashtable _managers = new Hashtable();

    private final Vector _components = new Vector();

    CursorManager(DeviceNameConduitAdapter next) {
        super(next);
    }

    /** Makes the cursor manager of the conduit's server; it replaces an earlier one of that name. */
    public static CursorManager createCursorManager(DeviceNameConduitAdapter next) {
        CursorManager manager = new CursorManager(next);
        _managers.put(next.getConduitName(), manager);
        return manager;
    }

    /** The cursor manager of the named conduit, or null when none was made. */
    public static CursorManager getCursorManager(String conduitName) {
        return (CursorManager) _managers.get(conduitName);
    }

    public void addComponent(Component component) {
        if (!_components.contains(component))
            _components.add(component);
        if (isBusy())
            setCursor(component, true);
    }

    public void removeComponent(Component component) {
        _components.remove(component);
    }

    static void setCursor(Component component, boolean busy) {
        component.setCursor(busy ? Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR) : Cursor.getDefaultCursor());
    }

    protected void busyChanged(boolean busy) {
        Runnable update = new Runnable() {
            public void run() {
                // The state is read again here, so the last of several queued updates wins.
                boolean now = isBusy();
                Object[] components = _components.toArray();
                for (int i = 0; i < components.length; i++)
                    setCursor((Component) components[i], now);
            }
        };
        if (SwingUtilities.isEventDispatchThread())
            update.run();
        else
            SwingUtilities.invokeLater(update);
    }
}
