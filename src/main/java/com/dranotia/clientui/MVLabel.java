/*
 * Gives a JLabel the proxy life cycle MVPanel has: initialize is posted to the conduit on the
 * first addNotify or on refresh, events pass through the label's own MVEventHandler, and shutDown
 * notifies the proxy listeners.
 */
package com.dranotia.clientui;

import java.util.Vector;

import javax.swing.JLabel;
import javax.swing.Scrollable;

/**
 * A label-shaped visual proxy, initialized like MVPanel. Like MVPanel it is Scrollable, as a
 * settings page in a scroll pane asks each of its proxies.
 */
public abstract class MVLabel extends JLabel implements VisualProxy, Scrollable {
    protected OutputConduit _conduit;

    private final MVEventHandler _handler = new MVEventHandler();

    private final Vector _proxyListeners = new Vector();

    /**
     * Set on the first addNotify, so adding the label again doesn't post initialize again; refresh
     * posts regardless.
     */
    private boolean _initPosted = false;

    public MVLabel(OutputConduit conduit) {
        _conduit = conduit;
    }

    public void addNotify() {
        super.addNotify();
        if (!_initPosted) {
            _initPosted = true;
            // Only queues the call, and with a null conduit nothing is posted at all.
            MVPanel.postInitialize(this, _conduit);
        }
    }

    public void initialize() {
    }

    public void refresh() {
        _initPosted = true;
        MVPanel.postInitialize(this, _conduit);
    }

    /**
     * The param is ignored; the label reloads the same way whatever it is given.
     */
    public void refresh(Object param) {
        refresh();
    }

    public void synchronize() {
        synchronize(null);
    }

    /**
     * There is nothing to apply, so a listener is told of success at once.
     */
    public void synchronize(SynchronizationListener listener) {
        if (listener != null)
            listener.synchronizationSucceeded(this);
    }

    public void shutDown() {
        // Copied first, so a listener may remove itself while it is being told.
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
     * True only when some listener is registered for the number, unlike MVPanel, which always
     * returns true.
     */
    public boolean eventOccurred(Object source, Object data, int type) {
        return _handler.eventOccurred(source, data, type);
    }

    public java.awt.Dimension getPreferredScrollableViewportSize() {
        return getPreferredSize();
    }

    public int getScrollableUnitIncrement(java.awt.Rectangle visible, int orientation, int direction) {
        return 16;
    }

    public int getScrollableBlockIncrement(java.awt.Rectangle visible, int orientation, int direction) {
        // A block scroll moves one full visible height or width.
        return orientation == javax.swing.SwingConstants.VERTICAL ? visible.height : visible.width;
    }

    /**
     * Follows the viewport width, so there is no horizontal scrolling, while the height stays the
     * label's own and can scroll vertically.
     */
    public boolean getScrollableTracksViewportWidth() {
        return true;
    }

    public boolean getScrollableTracksViewportHeight() {
        return false;
    }
}
