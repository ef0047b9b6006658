package com.dranotia.clientui;

import java.util.Vector;

import javax.swing.JLabel;

/** A label-shaped visual proxy, initialized like MVPanel. */
public abstract class MVLabel extends JLabel implements VisualProxy {
    protected OutputConduit _conduit;

    private final MVEventHandler _handler = new MVEventHandler();

    private final Vector _proxyListeners = new Vector();

    private boolean _initPosted = false;

    public MVLabel(OutputConduit conduit) {
        _conduit = conduit;
    }

    public void addNotify() {
        super.addNotify();
        if (!_initPosted) {
            _initPosted = true;
            MVPanel.postInitialize(this, _conduit);
        }
    }

    public void initialize() {
    }

    public void refresh() {
        _initPosted = true;
        MVPanel.postInitialize(this, _conduit);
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

    public boolean eventOccurred(Object source, Object data, int type) {
        return _handler.eventOccurred(source, data, type);
    }
}
