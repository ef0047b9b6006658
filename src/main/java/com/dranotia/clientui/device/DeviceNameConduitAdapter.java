package com.dranotia.clientui.device;

import com.dranotia.clientui.CachedOutputConduitAdapter;
import com.dranotia.clientui.OutputConduit;

/**
 * The device resolution layer of the main window's conduit chain. Device ids are resolved by the
 * server (the names through the getName path, kept by the cache below), so nothing in this
 * program's code asks more of it than to pass every call on.
 */
public class DeviceNameConduitAdapter extends OutputConduit {
    public DeviceNameConduitAdapter(CachedOutputConduitAdapter next) {
        super(next);
    }
}
