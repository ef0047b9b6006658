package com.dranotia.clientui;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.JPanel;
import javax.swing.Scrollable;

/**
 * Base class of the panel proxies. initialize() is posted to the conduit when the panel is
 * first shown, and again by refresh(); events go to the listeners registered for their number.
 */
public abstract class MVPanel extends JPanel implements VisualProxy, Scrollable {
    public OutputConduit _conduit;

    private final MVEventHandler _handler = new MVEventHandler();

    private final Vector _proxyListeners = new Vector();

    private final Hashtable _handled = new Hashtable();

    private boolean _initPosted = false;

    public MVPanel(OutputConduit conduit) {
        _conduit = conduit;
    }

    public void addNotify() {
        super.addNotify();
        if (!_initPosted) {
            _initPosted = true;
            postInitialize(this, _conduit);
        }
    }

    static void postInitialize(final VisualProxy proxy, OutputConduit conduit) {
        // A proxy made without a conduit (a policy's control) loads nothing.
        if (conduit == null)
            return;
        conduit.post(new Runnable() {
            public void run() {
                proxy.initialize();
            }
        });
    }

    public void initialize() {
    }

    public void refresh() {
        _initPosted = true;
        postInitialize(this, _conduit);
    }

    public void refresh(Object param) {
        refresh();
    }

    public void synchronize() {
        synchronize(null);
    }

    public void synchronize(SynchronizationListener listener) {
        if (listener != null)
            listener.synchronizationSucceeded(this);
    }

    public void shutDown() {
        Object[] listeners = _proxyListeners.toArray();
        for (int i = 0; i < listeners.length; i++)
            ((VisualProxyListener) listeners[i]).visualProxyShutDown(this);
    }

    public String getTitle() {
        return "";
    }

    public void addListener(VisualProxyListener listener) {
        if (!_proxyListeners.contains(listener))
            _proxyListeners.add(listener);
    }

    public void removeListener(VisualProxyListener listener) {
        _proxyListeners.remove(listener);
    }

    public void registerForEvent(int type, MVEventListener listener) {
        _handler.registerForEvent(type, listener);
    }

    public void unregisterForEvent(int type, MVEventListener listener) {
        _handler.unregisterForEvent(type, listener);
    }

    /**
     * Hands the event to the listeners registered for its number. Always true: subclasses act on
     * an event after super.eventOccurred accepts it, whether or not anyone listens to them.
     */
    public boolean eventOccurred(Object source, Object data, int type) {
        _handler.eventOccurred(source, data, type);
        return true;
    }

    /**
     * True when this very event object was already seen for this number, so an event that comes
     * back round is not handled twice.
     */
    public boolean alreadyHandled(Object data, int type) {
        Integer key = Integer.valueOf(type);
        if (data != null && _handled.get(key) == data)
            return true;
        if (data != null)
            _handled.put(key, data);
        return false;
    }

    public Dimension getPreferredScrollableViewportSize() {
        return getPreferredSize();
    }

    public int getScrollableUnitIncrement(Rectangle visible, int orientation, int direction) {
        return 16;
    }

    public int getScrollableBlockIncrement(Rectangle visible, int orientation, int direction) {
        return orientation == javax.swing.SwingConstants.VERTICAL ? visible.height : visible.width;
    }

    public boolean getScrollableTracksViewportWidth() {
        return true;
    }

    public boolean getScrollableTracksViewportHeight() {
        return false;
    }
}
