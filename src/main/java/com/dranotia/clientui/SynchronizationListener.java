package com.dranotia.clientui;

/** Told how an apply (synchronization) of a visual proxy ended. */
public interface SynchronizationListener {
    void synchronizationFailed(VisualProxy source);

    void synchronizationSucceeded(VisualProxy source);
}
