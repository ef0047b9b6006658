package com.dranotia.clientui.folder;

import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.VisualProxy;
import com.dranotia.clientui.device.MultiDeviceSingleProxyPage;

import java.util.Collections;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The page of a main-window task on a folder target (foldertarget=true): one proxy (Proxy) for
 * the folder, asked for with the Params Hashtable (DeviceTarget, FilteredFolder) plus Target (the
 * folder id). refresh(folder) sets the folder; refresh(Hashtable) (such as a new FilteredFolder)
 * updates the params and goes to the proxy; a device selection (event 0 from outside) goes to the
 * proxy as DeviceTarget. The proxy's events 0 and 2 to 12 are passed on to this page's listeners.
 * Otherwise as MultiDeviceSingleProxyPage, whose _target is the folder here.
 */
public class MultiFolderSingleProxyPage extends MultiDeviceSingleProxyPage {
    public MultiFolderSingleProxyPage(OutputConduit conduit, Hashtable params) {
        super(conduit, params);
    }

    public void refresh(Object param) {
        if (param instanceof String) {
            _target = (String) param;
            showProxies();
        } else if (param instanceof Hashtable) {
            _proxyParams.putAll((Hashtable) param);
            refreshProxies(param);
        }
    }

    protected void devicesSelected(String ids) {
        Hashtable target = new Hashtable(1);
        target.put("DeviceTarget", ids);
        refresh(target);
    }

    /** The page built again for the folder. */
    void showProxies() {
        showProxies(new Vector(Collections.singletonList(_target)));
    }

    protected VisualProxy createProxy(String target) {
        VisualProxy proxy = super.createProxy(target);
        if (proxy != null)
            proxy.registerForEvent(0, this);
        return proxy;
    }
}
