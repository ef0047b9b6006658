package com.dranotia.clientui;

import core.Element;
import core.ListElem;

import java.util.Hashtable;
import java.util.Vector;

import javax.swing.JComponent;

/**
 * The client's channel to the server: method calls on server objects, rules, observers, data
 * get and set, a work queue and visual proxies by name. Conduits are layered: this class
 * forwards every call to the conduit it was given, and each layer overrides only what it adds.
 * DataModelImpl is the innermost layer and does the work.
 */
public class OutputConduit extends JComponent {
    protected final OutputConduit _next;

    public OutputConduit(OutputConduit next) {
        _next = next;
    }

    public Element callMethod(String objName, String method) throws MethodException {
        return callMethod(objName, method, new ListElem());
    }

    public Element callMethod(String objName, String method, ListElem parms) throws MethodException {
        return _next.callMethod(objName, method, parms);
    }

    public void callMethod(String objName, String method, ListElem parms, MethodListener listener) {
        _next.callMethod(objName, method, parms, listener);
    }

    public Element callRule(String rule) throws RuleException {
        return callRule(rule, new ListElem());
    }

    public Element callRule(String rule, ListElem parms) throws RuleException {
        return _next.callRule(rule, parms);
    }

    public void callRule(String rule, ListElem parms, RuleListener listener) {
        _next.callRule(rule, parms, listener);
    }

    public void addObserver(String objName, String event, EventListener listener) throws AddObserverException {
        _next.addObserver(objName, event, listener);
    }

    public void addObserver(Vector objNames, String event, EventListener listener, AddObserverAdapter adapter) {
        _next.addObserver(objNames, event, listener, adapter);
    }

    public void removeObserver(String objName, String event, EventListener listener) throws RemoveObserverException {
        _next.removeObserver(objName, event, listener);
    }

    public void removeObserver(Vector objNames, String event, EventListener listener) throws RemoveObserverException {
        _next.removeObserver(objNames, event, listener);
    }

    public void removeObserver(String objName, String event, EventListener listener, RemoveObserverAdapter adapter) {
        Vector v = new Vector(1);
        v.add(objName);
        removeObserver(v, event, listener, adapter);
    }

    public void removeObserver(Vector objNames, String event, EventListener listener, RemoveObserverAdapter adapter) {
        _next.removeObserver(objNames, event, listener, adapter);
    }

    public Element getData(String path) throws GetDataException {
        return _next.getData(path);
    }

    /** The values of the paths, keyed by the paths as given. */
    public Hashtable getData(String[] paths) throws GetDataException {
        Hashtable result = new Hashtable(paths.length);
        for (int i = 0; i < paths.length; i++)
            result.put(paths[i], getData(paths[i]));
        return result;
    }

    /**
     * Reads the paths in the background. The result lists one OneMapElem per object, whose value
     * lists one OneMapElem per path of that object in the order asked.
     */
    public void getData(Vector paths, RuleAdapter listener) {
        _next.getData(paths, listener);
    }

    /** Sets each path of the table to its Element; the listener is told once per path. */
    public void setData(Hashtable data, SetDataListener listener) {
        _next.setData(data, listener);
    }

    public void post(Runnable task) {
        _next.post(task);
    }

    /** Runs the task on worker thread id (0-9), after the tasks posted to it before. */
    public void post(int threadId, Runnable task) {
        _next.post(threadId, task);
    }

    public int getFreeThread() {
        return _next.getFreeThread();
    }

    public VisualProxy requestVisualProxy(String name) {
        return requestVisualProxy(name, null);
    }

    /**
     * Creates com.dranotia.&lt;name&gt; through its constructor (OutputConduit, param), or
     * (OutputConduit) when param is null, with this conduit as the first argument.
     */
    public VisualProxy requestVisualProxy(String name, Object param) {
        return DataModelImpl.createProxy(this, name, param);
    }

    public String getConduitName() {
        return _next.getConduitName();
    }

    public void shutDown() {
        _next.shutDown();
    }
}
