/*
 * Wraps another OutputConduit and counts the calls in flight, reporting only the transitions
 * between zero and non-zero through busyChanged. Synchronous calls count from entry until they
 * return or throw. Asynchronous calls get a substitute listener that ends the count and then
 * passes the outcome on to the caller's listener. setData counts a whole batch as one call, which
 * ends once every path has reported.
 */
package com.dranotia.clientui.messages;

import com.dranotia.clientui.AddObserverException;
import com.dranotia.clientui.EventListener;
import com.dranotia.clientui.GetDataException;
import com.dranotia.clientui.MethodException;
import com.dranotia.clientui.MethodListener;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.OutputConduitException;
import com.dranotia.clientui.RemoveObserverException;
import com.dranotia.clientui.RuleAdapter;
import com.dranotia.clientui.RuleException;
import com.dranotia.clientui.RuleListener;
import com.dranotia.clientui.SetDataListener;

import core.Element;
import core.ListElem;

import java.util.Hashtable;
import java.util.Vector;

/**
 * A conduit layer that counts the calls running through it: busyChanged(true) when the first
 * starts, busyChanged(false) when the last has ended. Asynchronous calls count until their
 * listener is told the outcome.
 */
abstract class BusyConduit extends OutputConduit {
    /**
     * Calls in flight, guarded by this object's lock.
     */
    private int _running = 0;

    BusyConduit(OutputConduit next) {
        super(next);
    }

    /** Called (on the calling thread) when the layer becomes busy or idle. */
    protected abstract void busyChanged(boolean busy);

    final void begin() {
        boolean changed;
        synchronized (this) {
            // Only the step from 0 to 1 reports busy, and busyChanged runs after the lock is
            // released. Example: two overlapping calls go 0→1 (busy), 1→2, 2→1, 1→0 (idle), so
            // busyChanged fires twice in all.
            changed = _running++ == 0;
        }
        if (changed)
            busyChanged(true);
    }

    final void end() {
        boolean changed;
        synchronized (this) {
            // Only the step back to zero reports idle.
            changed = --_running == 0;
        }
        if (changed)
            busyChanged(false);
    }

    synchronized boolean isBusy() {
        return _running > 0;
    }

    public Element callMethod(String objName, String method, ListElem parms) throws MethodException {
        begin();
        try {
            return super.callMethod(objName, method, parms);
        } finally {
            // finally keeps the count balanced when the wrapped call throws.
            end();
        }
    }

    public void callMethod(String objName, String method, ListElem parms, final MethodListener listener) {
        begin();
        super.callMethod(objName, method, parms, new MethodListener() {
            public void methodSucceeded(String o, String m, ListElem p, Element result) {
                // The count ends before the caller's listener runs, so isBusy already reflects the
                // finished call inside it; with a null listener the callback only ends the count.
                end();
                if (listener != null)
                    listener.methodSucceeded(o, m, p, result);
            }

            public void methodFailed(MethodException e) {
                end();
                if (listener != null)
                    listener.methodFailed(e);
            }
        });
    }

    public Element callRule(String rule, ListElem parms) throws RuleException {
        begin();
        try {
            return super.callRule(rule, parms);
        } finally {
            end();
        }
    }

    public void callRule(String rule, ListElem parms, final RuleListener listener) {
        begin();
        super.callRule(rule, parms, new RuleListener() {
            public void ruleSucceeded(String r, ListElem p, Element result) {
                end();
                if (listener != null)
                    listener.ruleSucceeded(r, p, result);
            }

            public void ruleFailed(RuleException e) {
                end();
                if (listener != null)
                    listener.ruleFailed(e);
            }
        });
    }

    public void addObserver(String objName, String event, EventListener listener) throws AddObserverException {
        begin();
        try {
            super.addObserver(objName, event, listener);
        } finally {
            end();
        }
    }

    public void removeObserver(String objName, String event, EventListener listener) throws RemoveObserverException {
        begin();
        try {
            super.removeObserver(objName, event, listener);
        } finally {
            end();
        }
    }

    public void removeObserver(Vector objNames, String event, EventListener listener) throws RemoveObserverException {
        begin();
        try {
            super.removeObserver(objNames, event, listener);
        } finally {
            end();
        }
    }

    public Element getData(String path) throws GetDataException {
        begin();
        try {
            return super.getData(path);
        } finally {
            end();
        }
    }

    public void getData(Vector paths, final RuleAdapter listener) {
        begin();
        super.getData(paths, new RuleAdapter() {
            public void ruleSucceeded(String r, ListElem p, Element result) {
                end();
                if (listener != null)
                    listener.ruleSucceeded(r, p, result);
            }

            public void ruleFailed(RuleException e) {
                end();
                if (listener != null)
                    listener.ruleFailed(e);
            }
        });
    }

    public void setData(Hashtable data, final SetDataListener listener) {
        // A one-element array so the anonymous listener can decrement it; it starts at the number
        // of paths and expects exactly one success or failure callback per path.
        final int[] left = {data.size()};
        // An empty table is passed straight through uncounted; if it were counted, settled could
        // never bring left from 0 back to 0, so end would never match begin.
        if (left[0] == 0) {
            super.setData(data, listener);
            return;
        }
        begin();
        super.setData(data, new SetDataListener() {
            void settled() {
                boolean last;
                // Locks on the array because different paths may settle on different threads; only
                // the callback that brings left to zero calls end. Example: with three paths, the
                // third report ends the count, whether it is a success or a failure.
                synchronized (left) {
                    last = --left[0] == 0;
                }
                if (last)
                    end();
            }

            public void setDataSucceeded(String path, Element value) {
                settled();
                if (listener != null)
                    listener.setDataSucceeded(path, value);
            }

            public void setDataFailed(String path, OutputConduitException e) {
                settled();
                if (listener != null)
                    listener.setDataFailed(path, e);
            }
        });
    }
}
