/*
 * Routes every synchronous call by the first dotted part of its name to a local ServerConduit from
 * the table, falling back to the server Conduit. Each asynchronous call wraps the matching
 * synchronous one and runs it on a pool thread, so listeners are called from worker threads, not
 * the caller's. Ten single-thread executors, each with a counter of unfinished tasks, let
 * getFreeThread pick the least busy id for post(threadId, task). shutDown stops every executor and
 * closes the server conduit, and posts made after it are dropped.
 */
package com.dranotia.clientui;

import com.dranotia.clientui.conduit.Conduit;

import core.Element;
import core.ListElem;
import core.NullElem;
import core.OneMapElem;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The innermost conduit. Each rule, method and data path goes, by its first dotted part, to the
 * matching ServerConduit, else to the server Conduit. The asynchronous calls and posted tasks
 * run on worker threads; post(threadId, task) runs the tasks of one id (0-9) in order, and the
 * asynchronous observer calls run in the order they were made.
 */
public class DataModelImpl extends OutputConduit {
    /**
     * The server side, which takes every name that no entry of _conduits claims.
     */
    private final Conduit _conduit;
    /**
     * Keyed by the first dotted part of a name (the whole name when it has no dot), valued by
     * ServerConduit.
     */
    private final Hashtable _conduits;
    private final ExecutorService _pool = Executors.newCachedThreadPool();
    /**
     * A single thread, so batches of addObserver and removeObserver calls run one after another in
     * the order they were queued.
     */
    private final ExecutorService _observers = Executors.newSingleThreadExecutor();
    private final ExecutorService[] _threads = new ExecutorService[10];
    /**
     * Per thread id, the tasks posted but not yet finished; raised before queueing and lowered in
     * a finally, so a task that throws still counts down.
     */
    private final AtomicInteger[] _queued = new AtomicInteger[10];

    public DataModelImpl(Conduit conduit, Hashtable conduits) {
        super(null);
        _conduit = conduit;
        _conduits = conduits;
        // Each id gets its own executor and counter; an id outside 0-9 makes post throw
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < _threads.length; i++) {
            _threads[i] = Executors.newSingleThreadExecutor();
            _queued[i] = new AtomicInteger();
        }
    }

    /**
     * A null name gives null, so it goes to the server conduit. Example: "printer3.status" looks
     * up "printer3", and "printer3" alone looks up itself.
     */
    private ServerConduit route(String name) {
        if (name == null)
            return null;
        int dot = name.indexOf('.');
        return (ServerConduit) _conduits.get(dot < 0 ? name : name.substring(0, dot));
    }

    public Element callMethod(String objName, String method, ListElem parms) throws MethodException {
        ServerConduit local = route(objName);
        return local != null ? local.callMethod(objName, method, parms) : _conduit.callMethod(objName, method, parms);
    }

    /**
     * Runs the synchronous callMethod on a pool thread; only a MethodException reaches the
     * listener, through methodFailed.
     */
    public void callMethod(final String objName, final String method, final ListElem parms, final MethodListener listener) {
        _pool.execute(new Runnable() {
            public void run() {
                try {
                    Element result = callMethod(objName, method, parms);
                    listener.methodSucceeded(objName, method, parms, result);
                } catch (MethodException e) {
                    listener.methodFailed(e);
                }
            }
        });
    }

    public Element callRule(String rule, ListElem parms) throws RuleException {
        ServerConduit local = route(rule);
        return local != null ? local.callRule(rule, parms) : _conduit.callRule(rule, parms);
    }

    /**
     * Same pattern as the asynchronous callMethod: only a RuleException reaches ruleFailed.
     */
    public void callRule(final String rule, final ListElem parms, final RuleListener listener) {
        _pool.execute(new Runnable() {
            public void run() {
                try {
                    Element result = callRule(rule, parms);
                    listener.ruleSucceeded(rule, parms, result);
                } catch (RuleException e) {
                    listener.ruleFailed(e);
                }
            }
        });
    }

    /**
     * Observers always go to the server conduit, whatever the first dotted part of the name.
     */
    public void addObserver(String objName, String event, EventListener listener) throws AddObserverException {
        _conduit.addObserver(objName, event, listener);
    }

    /**
     * The names are copied before queueing, so later changes to the Vector don't alter the batch;
     * a failing name is reported to the adapter when it isn't null, and the remaining names are
     * still tried.
     */
    public void addObserver(final Vector objNames, final String event, final EventListener listener, final AddObserverAdapter adapter) {
        final Object[] names = objNames.toArray();
        _observers.execute(new Runnable() {
            public void run() {
                for (int i = 0; i < names.length; i++) {
                    try {
                        addObserver((String) names[i], event, listener);
                    } catch (AddObserverException e) {
                        if (adapter != null)
                            adapter.addObserverFailed(e);
                    }
                }
            }
        });
    }

    public void removeObserver(String objName, String event, EventListener listener) throws RemoveObserverException {
        _conduit.removeObserver(objName, event, listener);
    }

    /**
     * Stops at the first name that fails, so the names after it keep their observer.
     */
    public void removeObserver(Vector objNames, String event, EventListener listener) throws RemoveObserverException {
        Object[] names = objNames.toArray();
        for (int i = 0; i < names.length; i++)
            removeObserver((String) names[i], event, listener);
    }

    /**
     * Unlike the synchronous batch, a failure is reported to the adapter and the remaining names
     * are still tried.
     */
    public void removeObserver(Vector objNames, final String event, final EventListener listener, final RemoveObserverAdapter adapter) {
        final Object[] names = objNames.toArray();
        _observers.execute(new Runnable() {
            public void run() {
                for (int i = 0; i < names.length; i++) {
                    try {
                        removeObserver((String) names[i], event, listener);
                    } catch (RemoveObserverException e) {
                        if (adapter != null)
                            adapter.removeObserverFailed(e);
                    }
                }
            }
        });
    }

    public Element getData(String path) throws GetDataException {
        ServerConduit local = route(path);
        return local != null ? local.getData(path) : _conduit.getData(path);
    }

    /**
     * Groups the values by object, in the order each object first appears. Example: paths a.x,
     * a.y, b.z give [a -> [a.x -> v1, a.y -> v2], b -> [b.z -> v3]]; if reading b.z fails, b maps
     * to null while a keeps its list. The result always goes to ruleSucceeded under the rule name
     * getData.
     */
    public void getData(final Vector paths, final RuleAdapter listener) {
        final Object[] all = paths.toArray();
        _pool.execute(new Runnable() {
            public void run() {
                Map<String, ListElem> byObject = new LinkedHashMap<String, ListElem>();
                // an object whose data can't all be read (e.g. a device removed meanwhile) gets no mapping
                java.util.Set<String> unread = new java.util.HashSet<String>();
                for (int i = 0; i < all.length; i++) {
                    String path = (String) all[i];
                    int dot = path.indexOf('.');
                    String obj = dot < 0 ? path : path.substring(0, dot);
                    Element value;
                    try {
                        value = getData(path);
                    } catch (GetDataException e) {
                        // The placeholder keeps the grouping going; the caller never sees it,
                        // because the whole list of that object is replaced by null.
                        value = NullElem.getInstance();
                        unread.add(obj);
                    }
                    ListElem values = byObject.get(obj);
                    if (values == null)
                        byObject.put(obj, values = new ListElem());
                    values.add(new OneMapElem(path, value));
                }
                ListElem result = new ListElem();
                for (Map.Entry<String, ListElem> e : byObject.entrySet())
                    result.add(new OneMapElem(e.getKey(), unread.contains(e.getKey()) ? null : e.getValue()));
                listener.ruleSucceeded("getData", null, result);
            }
        });
    }

    /**
     * The table is copied before queueing, so the caller may change it afterwards. Each path is
     * routed as in getData and reported on its own, so one failed write doesn't stop the rest.
     */
    public void setData(Hashtable data, final SetDataListener listener) {
        final Hashtable copy = new Hashtable(data);
        _pool.execute(new Runnable() {
            public void run() {
                for (Enumeration e = copy.keys(); e.hasMoreElements();) {
                    String path = (String) e.nextElement();
                    Element value = (Element) copy.get(path);
                    try {
                        ServerConduit local = route(path);
                        if (local != null)
                            local.setData(path, value);
                        else
                            _conduit.setData(path, value);
                        // Reached only when the write raised no OutputConduitException.
                        listener.setDataSucceeded(path, value);
                    } catch (OutputConduitException ex) {
                        listener.setDataFailed(path, ex);
                    }
                }
            }
        });
    }

    public void post(Runnable task) {
        // after shutDown the session is over: work posted late (e.g. by a closing window) is dropped
        if (_pool.isShutdown())
            return;
        _pool.execute(guard(task));
    }

    /**
     * threadId must be 0-9; the tasks of one id run one at a time in posting order.
     */
    public void post(int threadId, final Runnable task) {
        if (_threads[threadId].isShutdown())
            return;
        final AtomicInteger queued = _queued[threadId];
        // Counted before execute, so getFreeThread sees the task at once, even while it is still
        // waiting.
        queued.incrementAndGet();
        _threads[threadId].execute(new Runnable() {
            public void run() {
                try {
                    guard(task).run();
                } finally {
                    queued.decrementAndGet();
                }
            }
        });
    }

    /**
     * A RuntimeException from the task is printed and swallowed, so it never reaches the executor;
     * Errors still propagate.
     */
    private static Runnable guard(final Runnable task) {
        return new Runnable() {
            public void run() {
                try {
                    task.run();
                } catch (RuntimeException e) {
                    e.printStackTrace();
                }
            }
        };
    }

    /** The id of the worker thread with the fewest tasks waiting. */
    public int getFreeThread() {
        // Ties go to the lower id, and when every count is equal the result is 0. Example: counts
        // [2,1,1,0,0,...] give 3. The counts can change while they are read, so the result is only
        // a snapshot.
        int best = 0;
        for (int i = 1; i < _queued.length; i++)
            if (_queued[i].get() < _queued[best].get())
                best = i;
        return best;
    }

    public String getConduitName() {
        return _conduit.getConduitName();
    }

    /**
     * shutdown doesn't interrupt, so tasks already queued still run; after it, post returns early.
     */
    public void shutDown() {
        _pool.shutdown();
        _observers.shutdown();
        for (int i = 0; i < _threads.length; i++)
            _threads[i].shutdown();
        _conduit.close();
    }

    /** Creates the proxy com.dranotia.&lt;name&gt; with the given conduit and param. */
    static VisualProxy createProxy(OutputConduit conduit, String name, Object param) {
        try {
            // Example: the name "clientui.MVSDIContainer" loads
            // com.dranotia.clientui.MVSDIContainer.
            Class c = Class.forName("com.dranotia." + name);
            // With no param, the class needs a public constructor that takes exactly one
            // OutputConduit.
            if (param == null)
                return (VisualProxy) c.getConstructor(OutputConduit.class).newInstance(conduit);
            Constructor[] ctors = c.getConstructors();
            for (int i = 0; i < ctors.length; i++) {
                Class[] types = ctors[i].getParameterTypes();
                // Picks the first public two-argument constructor whose first type accepts an
                // OutputConduit and whose second accepts param. getConstructors has no fixed
                // order, so when several match, which one is used isn't determined.
                if (types.length == 2 && types[0].isAssignableFrom(OutputConduit.class) && types[1].isInstance(param))
                    return (VisualProxy) ctors[i].newInstance(conduit, param);
            }
            // NoSuchMethodException is a ReflectiveOperationException, so the catch below turns it
            // into IllegalStateException.
            throw new NoSuchMethodException(name + "(OutputConduit, " + param.getClass().getName() + ")");
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException)
                throw (RuntimeException) cause;
            throw new IllegalStateException("cannot create " + name, cause);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create " + name, e);
        }
    }
}
