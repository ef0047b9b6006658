package com.dranotia.clientui;

import core.Element;
import core.ListElem;

/**
 * Counts the calls of one apply and reports the outcome to its listener once finalCall() was
 * made and every counted call has settled, or on a failure once no counted call is outstanding.
 * The optional messages go out from the proxy as a progress event (7) at the start and at a
 * successful end, and as an error event (5) at a failed end. With showFailures, each failed
 * call's message is sent as an error event too.
 */
public class SynchronizationMonitor
    implements SynchronizationListener, RuleListener, MethodListener, SetDataListener {
    private final VisualProxy _proxy;
    private final SynchronizationListener _listener;
    private final String _finish;
    private final String _error;
    private final boolean _showFailures;
    private int _calls = 0;
    private boolean _final = false;
    private boolean _failed = false;
    private boolean _reported = false;

    public SynchronizationMonitor(VisualProxy proxy, SynchronizationListener listener) {
        this(proxy, listener, null, null, null, true);
    }

    public SynchronizationMonitor(VisualProxy proxy, SynchronizationListener listener, boolean showFailures) {
        this(proxy, listener, null, null, null, showFailures);
    }

    public SynchronizationMonitor(VisualProxy proxy, SynchronizationListener listener,
                                  String start, String finish, String error) {
        this(proxy, listener, start, finish, error, true);
    }

    public SynchronizationMonitor(VisualProxy proxy, SynchronizationListener listener,
                                  String start, String finish, String error, boolean showFailures) {
        _proxy = proxy;
        _listener = listener;
        _finish = finish;
        _error = error;
        _showFailures = showFailures;
        if (start != null)
            _proxy.eventOccurred(_proxy, start, 7);
    }

    public synchronized void incrementCalls() {
        _calls++;
    }

    public synchronized void incrementCalls(int count) {
        _calls += count;
    }

    /** All the calls of this apply have been made. */
    public void finalCall() {
        synchronized (this) {
            _final = true;
        }
        check();
    }

    private void settle(boolean failed, String message) {
        synchronized (this) {
            // A result that was never counted is the outcome of a nested apply that this monitor
            // only relays (DatabasePanelWithPS, a failure reported without incrementCalls): it ends the apply.
            if (--_calls < 0)
                _final = true;
            _failed |= failed;
        }
        if (failed && _showFailures && message != null)
            _proxy.eventOccurred(_proxy, message, 5);
        check();
    }

    private void check() {
        boolean failed;
        synchronized (this) {
            // A failure waits only for the counted calls outstanding: callers that fail make no
            // finalCall.
            if (_reported || _calls > 0 || !_failed && !_final)
                return;
            _reported = true;
            failed = _failed;
        }
        if (failed) {
            if (_error != null)
                _proxy.eventOccurred(_proxy, _error, 5);
            if (_listener != null)
                _listener.synchronizationFailed(_proxy);
        } else {
            if (_finish != null)
                _proxy.eventOccurred(_proxy, _finish, 7);
            if (_listener != null)
                _listener.synchronizationSucceeded(_proxy);
        }
    }

    public void synchronizationFailed(VisualProxy source) {
        settle(true, null);
    }

    public void synchronizationSucceeded(VisualProxy source) {
        settle(false, null);
    }

    public void ruleSucceeded(String ruleName, ListElem parms, Element result) {
        settle(false, null);
    }

    public void ruleFailed(RuleException exception) {
        settle(true, exception.getMessage());
    }

    public void methodSucceeded(String objName, String method, ListElem parms, Element result) {
        settle(false, null);
    }

    public void methodFailed(MethodException exception) {
        settle(true, exception.getMessage());
    }

    public void setDataSucceeded(String path, Element value) {
        settle(false, null);
    }

    public void setDataFailed(String path, OutputConduitException exception) {
        settle(true, exception.getMessage());
    }
}
