package com.dranotia.clientui.device;

import com.dranotia.clientui.OutputConduit;

import java.util.Hashtable;
import java.util.Vector;

/**
 * The page of a device task that shows one proxy per selected device, stacked, each asked for
 * with its own Target. Otherwise as MultiDeviceSingleProxyPage.
 */
public class MultiDeviceMultiProxyPage extends MultiDeviceSingleProxyPage {
    public MultiDeviceMultiProxyPage(OutputConduit conduit, Hashtable params) {
        super(conduit, params);
    }

    protected void buildProxies(Vector devices) {
        stackProxies(devices);
    }
}
