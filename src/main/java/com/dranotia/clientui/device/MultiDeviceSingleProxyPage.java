package com.dranotia.clientui.device;

import com.dranotia.clientui.MVPanel;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.RuleException;
import com.dranotia.clientui.SynchronizationListener;
import com.dranotia.clientui.SynchronizationMonitor;
import com.dranotia.clientui.VisualProxy;

import core.Element;
import core.ElementIterator;
import core.ListElem;

import java.awt.BorderLayout;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

/**
 * The page of a device task for the selected devices (';'-joined ids, from refresh(ids) or event
 * 0): one proxy (Proxy) for all the devices the task can serve (Capability). The proxy is asked
 * for with the Params Hashtable plus Target (the ids), DeviceType and ObserveBidi. The proxy's
 * events 2 to 12 are passed on to this page's listeners.
 */
public class MultiDeviceSingleProxyPage extends MVPanel {
    protected final String _proxyName;

    protected final Hashtable _proxyParams;

    protected final String _capability;

    protected final Vector _proxies = new Vector();

    protected String _target = "";

    protected final JPanel _content = new JPanel(new BorderLayout());

    public MultiDeviceSingleProxyPage(OutputConduit conduit, Hashtable params) {
        super(conduit);
        _proxyName = (String) params.get("Proxy");
        _proxyParams = new Hashtable();
        if (params.get("Params") instanceof Hashtable)
            _proxyParams.putAll((Hashtable) params.get("Params"));
        if (params.containsKey("DeviceType") && !_proxyParams.containsKey("DeviceType"))
            _proxyParams.put("DeviceType", params.get("DeviceType"));
        if (params.containsKey("ObserveBidi") && !_proxyParams.containsKey("ObserveBidi"))
            _proxyParams.put("ObserveBidi", params.get("ObserveBidi"));
        _capability = params.containsKey("Capability") ? (String) params.get("Capability") : "true\n";
        setLayout(new BorderLayout());
        add(_content, BorderLayout.CENTER);
    }

    /** A String is the new device selection; other values go to the proxies' refresh. */
    public void refresh(Object param) {
        if (param instanceof String)
            setTarget((String) param);
        else
            refreshProxies(param);
    }

    /** The proxies see the change of params. */
    protected void refreshProxies(Object param) {
        Object[] proxies = _proxies.toArray();
        for (int i = 0; i < proxies.length; i++)
            ((VisualProxy) proxies[i]).refresh(param);
    }

    public boolean eventOccurred(Object source, Object data, int type) {
        if (type == 0 && source != this && !_proxies.contains(source) && data instanceof String) {
            devicesSelected((String) data);
            return true;
        }
        return super.eventOccurred(source, data, type);
    }

    /** A device selection from outside (event 0). */
    protected void devicesSelected(String ids) {
        setTarget(ids);
    }

    /** Finds the devices the task can serve, then builds the page for them on the Swing thread. */
    void setTarget(final String ids) {
        _target = ids;
        _conduit.post(new Runnable() {
            public void run() {
                final Vector capable = capableDevices(ids);
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        // A later selection replaces this one.
                        if (ids.equals(_target))
                            showProxies(capable);
                    }
                });
            }
        });
    }

    /**
     * The ids the capability accepts: all for "true\n", none for "false\n", else those the server
     * finds among them with the capability's terms.
     */
    Vector capableDevices(String ids) {
        Vector all = new Vector();
        ListElem list = new ListElem();
        for (StringTokenizer st = new StringTokenizer(ids, ";"); st.hasMoreTokens();) {
            String id = st.nextToken();
            all.add(id);
            list.add(id);
        }
        if (_capability.equals("true\n") || all.isEmpty())
            return all;
        if (_capability.equals("false\n"))
            return new Vector();
        ListElem terms = new ListElem();
        // Each "\n" ends one term, as in the device list.
        StringTokenizer tokenizer = new StringTokenizer(_capability, "\n", true);
        String term = "";
        while (tokenizer.hasMoreTokens()) {
            String s = tokenizer.nextToken();
            if (s.equals("\n")) {
                terms.add(term);
                term = "";
            } else {
                term = s;
            }
        }
        try {
            Element found = _conduit.callRule("GetFilteredDevices", new ListElem().add(terms).add(list));
            Vector capable = new Vector();
            for (ElementIterator i = found.iterator(); i.hasNext();) {
                String id = i.next().stringValue();
                // Kept in the order of the selection.
                if (all.contains(id) && !capable.contains(id))
                    capable.add(id);
            }
            Vector ordered = new Vector();
            for (int i = 0; i < all.size(); i++)
                if (capable.contains(all.get(i)))
                    ordered.add(all.get(i));
            return ordered;
        } catch (RuleException e) {
            eventOccurred(this, e.getMessage(), 5);
            return all;
        }
    }

    /** Replaces the proxies with those for the devices. */
    protected void showProxies(Vector devices) {
        removeProxies();
        if (devices.isEmpty()) {
            JLabel none = new JLabel(VisualProxy._labels.getString("NoCapableDevicesSelected"));
            none.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
            _content.add(none, BorderLayout.NORTH);
        } else {
            buildProxies(devices);
        }
        revalidate();
        repaint();
    }

    /** One proxy for all the devices. */
    protected void buildProxies(Vector devices) {
        VisualProxy proxy = createProxy(String.join(";", devices));
        if (proxy != null)
            _content.add((JComponent) proxy, BorderLayout.CENTER);
    }

    /** One proxy per device, stacked. */
    protected void stackProxies(Vector devices) {
        JPanel stack = new JPanel();
        stack.setLayout(new BoxLayout(stack, BoxLayout.Y_AXIS));
        for (int i = 0; i < devices.size(); i++) {
            VisualProxy proxy = createProxy((String) devices.get(i));
            if (proxy != null) {
                ((JComponent) proxy).setAlignmentX(LEFT_ALIGNMENT);
                stack.add((JComponent) proxy);
            }
        }
        JPanel top = new JPanel(new BorderLayout());
        top.add(stack, BorderLayout.NORTH);
        JScrollPane scroll = new JScrollPane(top);
        scroll.setBorder(null);
        scroll.getVerticalScrollBar().setUnitIncrement(16);
        _content.add(scroll, BorderLayout.CENTER);
    }

    /** The proxy for the ';'-joined ids, its events 2 to 12 passed on; null when it can't be made. */
    protected VisualProxy createProxy(String ids) {
        Hashtable params = new Hashtable(_proxyParams);
        params.put("Target", ids);
        try {
            VisualProxy proxy = _conduit.requestVisualProxy(_proxyName, params);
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
