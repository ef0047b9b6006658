package com.dranotia.clientui;

import com.dranotia.util.ConfigResource;
import com.dranotia.util.ConfigResourceManager;
import com.dranotia.util.LabelResource;
import com.dranotia.util.LabelResourceManager;

/**
 * A UI component bound to the conduit: it loads its data (initialize, refresh), applies its
 * changes (synchronize), shuts down and exchanges numbered events.
 */
public interface VisualProxy extends MVEventSource {
    LabelResource _labels = LabelResourceManager.getLabelResource("Label");

    ConfigResource _core = ConfigResourceManager.getConfigResource("Core");

    ConfigResource _charac = ConfigResourceManager.getConfigResource("Characteristic");

    void initialize();

    void refresh();

    void refresh(Object param);

    void synchronize();

    void synchronize(SynchronizationListener listener);

    void shutDown();

    String getTitle();

    void addListener(VisualProxyListener listener);

    void removeListener(VisualProxyListener listener);
}
