package com.dranotia.clientui.folder;

import com.dranotia.clientui.MVPanel;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.SynchronizationListener;
import com.dranotia.clientui.SynchronizationMonitor;
import com.dranotia.clientui.VisualProxy;

import java.awt.BorderLayout;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * The page of a main-window task on a folder target (foldertarget=true): one proxy (Proxy) for
 * the folder, asked for with the Params Hashtable (DeviceTarget, FilteredFolder) plus Target (the
 * folder id). refresh(folder) sets the folder; refresh(Hashtable) (such as a new FilteredFolder)
 * updates the params and goes to the proxy; a device selection (event 0 from outside) goes to the
 * proxy as DeviceTarget. The proxy's events 0 and 2 to 12 are passed on to this page's listeners.
 */
public class MultiFolderSingleProxyPage extends MVPanel {
    protected final String _proxyName;

    protected final Hashtable _proxyParams = new Hashtable();

    protected final Vector _proxies = new Vector();

    protected String _folder = "";

    protected final JPanel _content = new JPanel(new BorderLayout());

    public MultiFolderSingleProxyPage(OutputConduit conduit, Hashtable params) {
        super(conduit);
        _proxyName = (String) params.get("Proxy");
        if (params.get("Params") instanceof Hashtable)
            _proxyParams.putAll((Hashtable) params.get("Params"));
        setLayout(new BorderLayout());
        add(_content, BorderLayout.CENTER);
    }

    public void refresh(Object param) {
        if (param instanceof String) {
            _folder = (String) param;
            showProxies();
        } else if (param instanceof Hashtable) {
            _proxyParams.putAll((Hashtable) param);
            refreshProxies(param);
        }
    }

    /** The proxies see the change of params. */
    protected void refreshProxies(Object param) {
        Object[] proxies = _proxies.toArray();
        for (int i = 0; i < proxies.length; i++)
            ((VisualProxy) proxies[i]).refresh(param);
    }

    public boolean eventOccurred(Object source, Object data, int type) {
        if (type == 0 && source != this && !_proxies.contains(source) && data instanceof String) {
            Hashtable target = new Hashtable(1);
            target.put("DeviceTarget", data);
            _proxyParams.putAll(target);
            refreshProxies(target);
            return true;
        }
        return super.eventOccurred(source, data, type);
    }

    void showProxies() {
        removeProxies();
        buildProxies();
        revalidate();
        repaint();
    }

    /** One proxy for the folder. */
    protected void buildProxies() {
        VisualProxy proxy = createProxy(_folder);
        if (proxy != null)
            _content.add((JComponent) proxy, BorderLayout.CENTER);
    }

    /** The proxy for the target, its events 0 and 2 to 12 passed on; null when it can't be made. */
    protected VisualProxy createProxy(String target) {
        Hashtable params = new Hashtable(_proxyParams);
        params.put("Target", target);
        try {
            VisualProxy proxy = _conduit.requestVisualProxy(_proxyName, params);
            proxy.registerForEvent(0, this);
            for (int i = 2; i <= 12; i++)
                proxy.registerForEvent(i, this);
            _proxies.add(proxy);
            return proxy;
        } catch (RuntimeException e) {
            eventOccurred(this, VisualProxy._labels.getString("ErrorLoadingPage") + ": " + _proxyName, 5);
            return null;
        }
    }

    void removeProxies() {
        Object[] proxies = _proxies.toArray();
        _proxies.clear();
        for (int i = 0; i < proxies.length; i++)
            ((VisualProxy) proxies[i]).shutDown();
        _content.removeAll();
    }

    public String getTitle() {
        return _proxies.isEmpty() ? "" : ((VisualProxy) _proxies.firstElement()).getTitle();
    }

    /** Applies every proxy; the listener hears once all have settled. */
    public void synchronize(SynchronizationListener listener) {
        SynchronizationMonitor monitor = new SynchronizationMonitor(this, listener);
        Object[] proxies = _proxies.toArray();
        for (int i = 0; i < proxies.length; i++) {
            monitor.incrementCalls();
            ((VisualProxy) proxies[i]).synchronize(monitor);
        }
        monitor.finalCall();
    }

    public void shutDown() {
        super.shutDown();
        removeProxies();
    }
}
