/*
 * Keeps one socket connection to a server and turns each call into a numbered request that waits
 * for its matching reply. Each caller's thread writes its request and blocks on a one-slot queue
 * registered under the request id. A daemon reader thread reads every incoming message, passes
 * replies to the queue with the same id, and hands server events to a single event thread for the
 * observers of that object and event. When the connection drops, every waiting request gets an
 * error reply and each ConduitListener is told once. close() marks the conduit closed first, so
 * the read failure it causes reports nothing.
 */
package com.dranotia.clientui.conduit;

import com.dranotia.clientui.AddObserverException;
import com.dranotia.clientui.EventListener;
import com.dranotia.clientui.GetDataException;
import com.dranotia.clientui.MethodException;
import com.dranotia.clientui.OutputConduitException;
import com.dranotia.clientui.RemoveObserverException;
import com.dranotia.clientui.RuleException;
import com.dranotia.util.ConfigResourceManager;

import core.Element;
import core.IntegerElem;
import core.ListElem;
import core.MapElem;
import core.StringElem;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintWriter;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

/**
 * The connection to the server named on the command line. Requests and replies are serialized
 * core Elements: a request M{id, kind, obj, name, args} is answered by M{id, result} or
 * M{id, error, message}; the server pushes M{event, obj, data} for the observers added.
 * The port is the MarkVision setting "Port". With logging on, the session is written to a log
 * file; with tracing on, every request and reply is written too.
 */
public class Conduit {
    private final String _host;
    private final Socket _socket;
    private final ObjectOutputStream _out;
    private final ObjectInputStream _in;
    /**
     * Maps each request id to the one-slot queue its caller waits on. An entry exists only from
     * just before the request is sent until the caller stops waiting, so a reply that arrives
     * later finds no queue and is dropped.
     */
    private final Map<Integer, ArrayBlockingQueue<MapElem>> _pending = new HashMap<Integer, ArrayBlockingQueue<MapElem>>();
    /**
     * Observers are keyed by object id and event name joined by a newline. A key exists only while
     * it has at least one listener: the server is asked to observe when the key is created and
     * told to stop when the key is removed.
     */
    private final Map<String, List<EventListener>> _observers = new HashMap<String, List<EventListener>>();
    private final List<ConduitListener> _listeners = new ArrayList<ConduitListener>();
    /**
     * All event deliveries run on this one thread, so listeners see events in arrival order and
     * never on the reader thread.
     */
    private final ExecutorService _events = Executors.newSingleThreadExecutor();
    private final boolean _trace;
    private PrintWriter _log;
    /**
     * Next request id, starting at 1; it is read and advanced only under the _pending lock.
     */
    private int _nextId = 1;
    /**
     * Set by close() or by the first disconnect; volatile because the reader thread and the
     * callers' threads both read it.
     */
    private volatile boolean _closed = false;

    public Conduit(String host, boolean log, boolean trace) throws IOException {
        // The port is the config resource's Port value; a value that isn't a whole number makes
        // Integer.parseInt throw before any socket is opened.
        this(host, Integer.parseInt(ConfigResourceManager.getConfigResource("MarkVision").getValue("Port")), log, trace);
    }

    public Conduit(String host, int port, boolean log, boolean trace) throws IOException {
        _host = host;
        _trace = trace;
        if (log) {
            // Each session gets its own log file in the home folder, named by the current time in
            // milliseconds; the writer flushes on every println.
            String file = System.getProperty("user.home") + "/MarkVision-" + System.currentTimeMillis() + ".log";
            _log = new PrintWriter(new FileWriter(file), true);
        }
        log("connecting to " + host + ":" + port);
        _socket = new Socket(host, port);
        _out = new ObjectOutputStream(new BufferedOutputStream(_socket.getOutputStream()));
        // The output header is flushed before the input stream is built, because the
        // ObjectInputStream constructor blocks until it reads the other side's header; if both
        // ends waited for input first, neither would ever send.
        _out.flush();
        _in = new ObjectInputStream(new BufferedInputStream(_socket.getInputStream()));
        Thread reader = new Thread(new Runnable() {
            public void run() {
                read();
            }
        }, "Conduit reader " + host);
        // Daemon, so a reader blocked on the socket doesn't keep the JVM running once the
        // program's other threads end.
        reader.setDaemon(true);
        reader.start();
        log("connected");
    }

    private void log(String line) {
        if (_log != null)
            _log.println(new java.util.Date() + " " + line);
    }

    private void trace(String line) {
        if (_trace) {
            System.err.println(line);
            log(line);
        }
    }

    public String getConduitName() {
        return _host;
    }

    public void addListener(ConduitListener listener) {
        synchronized (_listeners) {
            _listeners.add(listener);
        }
    }

    /**
     * Runs on the reader thread until a read fails; a closed socket, end of stream, or a message
     * that isn't a MapElem all end the loop the same way.
     */
    private void read() {
        try {
            while (true) {
                MapElem message = (MapElem) _in.readObject();
                // A message with an event child is a push from the server; any other message is
                // taken as a reply and matched by its id.
                if (message.hasChild("event")) {
                    trace("<- event " + message.stringValue());
                    dispatch(message.getChild("obj").stringValue(), message.getChild("event").stringValue(), message.getChild("data"));
                } else {
                    trace("<- " + message.stringValue());
                    ArrayBlockingQueue<MapElem> q;
                    synchronized (_pending) {
                        q = _pending.get(Integer.valueOf(message.getChild("id").intValue()));
                    }
                    // No queue means the caller has already stopped waiting or the id is unknown,
                    // so the reply is discarded; offer never blocks.
                    if (q != null)
                        q.offer(message);
                }
            }
        } catch (Exception e) {
            disconnected(e);
        }
    }

    private void dispatch(final String obj, final String event, final Element data) {
        final Object[] targets;
        synchronized (_observers) {
            List<EventListener> l = _observers.get(obj + "\n" + event);
            if (l == null)
                return;
            // The listeners are copied under the lock so that they can be added or removed while
            // delivery runs on the event thread.
            targets = l.toArray();
        }
        _events.execute(new Runnable() {
            public void run() {
                for (int i = 0; i < targets.length; i++) {
                    try {
                        ((EventListener) targets[i]).event(obj, event, data);
                    } catch (RuntimeException e) {
                        // A listener's runtime failure is printed, and the remaining listeners
                        // still get the event.
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    private void disconnected(Exception cause) {
        // Runs at most once: a second failure, or the failure caused by close() shutting the
        // socket, returns here.
        if (_closed)
            return;
        _closed = true;
        log("disconnected: " + cause);
        synchronized (_pending) {
            // Every waiting request gets an error reply at once instead of waiting out its
            // 120-second limit; request then throws with the message "connection lost".
            for (ArrayBlockingQueue<MapElem> q : _pending.values())
                q.offer(new MapElem().add("error", new StringElem("Disconnected")).add("message", new StringElem("connection lost")));
        }
        Object[] listeners;
        synchronized (_listeners) {
            listeners = _listeners.toArray();
        }
        // Listeners are called on the reader thread, outside the lock, after the pending requests
        // have been released.
        for (int i = 0; i < listeners.length; i++)
            ((ConduitListener) listeners[i]).conduitDisconnected(this);
    }

    /** Sends one request and waits for its reply; a failure is thrown as the exception that failure makes. */
    <E extends OutputConduitException> Element request(String kind, String obj, String name, Element args, Function<String, E> failure) throws E {
        // One slot is enough because each reply matches exactly one id and the queue is dropped
        // after the wait.
        ArrayBlockingQueue<MapElem> q = new ArrayBlockingQueue<MapElem>(1);
        MapElem request = new MapElem();
        int id;
        // The id is registered before the request is written, so a reply that arrives before poll
        // starts still finds its queue.
        synchronized (_pending) {
            id = _nextId++;
            _pending.put(Integer.valueOf(id), q);
        }
        request.add("id", new IntegerElem(id)).add("kind", new StringElem(kind));
        // A missing obj or name is sent as an empty string and missing args as an empty list, so
        // every request carries all five children.
        request.add("obj", new StringElem(obj == null ? "" : obj)).add("name", new StringElem(name == null ? "" : name));
        request.add("args", args == null ? new ListElem() : args);
        MapElem reply;
        try {
            if (_closed)
                throw new IOException("connection closed");
            // A login's arguments, and a database writer's, hold a password: they are not traced.
            boolean secret = name != null && (name.equals("Login") || args != null && args.stringValue().contains("userPassword"));
            trace("-> " + (secret ? kind + " " + obj + " " + name : request.stringValue()));
            // Writes are serialized on the stream so that requests from several threads don't
            // interleave. reset clears the stream's table of objects already written, so an
            // Element sent again after it changes is written anew rather than as a back reference
            // to its earlier state.
            synchronized (_out) {
                _out.writeObject(request);
                _out.reset();
                _out.flush();
            }
            // Waits at most 120 seconds; poll returns null on timeout, which becomes a "no reply"
            // error below.
            reply = q.poll(120, TimeUnit.SECONDS);
        } catch (IOException e) {
            // A write failure or an interruption is turned into an error reply, so every failure
            // leaves through the same throw at the end.
            reply = new MapElem().add("error", new StringElem(kind)).add("message", new StringElem(e.getMessage()));
        } catch (InterruptedException e) {
            reply = new MapElem().add("error", new StringElem(kind)).add("message", new StringElem("interrupted"));
        } finally {
            // The entry is removed in every case, so the reader drops a reply that arrives after a
            // timeout.
            synchronized (_pending) {
                _pending.remove(Integer.valueOf(id));
            }
        }
        if (reply == null)
            reply = new MapElem().add("error", new StringElem(kind)).add("message", new StringElem("no reply"));
        if (!reply.hasChild("error"))
            return reply.getChild("result");
        // The message names the call: for example, a failed callMethod("dev1", "getName", ...)
        // whose reply message is x gives "method dev1 getName: x".
        throw failure.apply(kind + " " + obj + " " + name + ": " + reply.getChild("message").stringValue());
    }

    /** Checks the user name and password with the server's Login rule; false when refused. */
    public boolean login(String user, String password) {
        // Any RuleException, including a lost connection or a timeout, counts as a refused login.
        try {
            request("rule", null, "Login", new ListElem().add(user).add(password), RuleException::new);
            log("logged in as " + user);
            return true;
        } catch (RuleException e) {
            log("login refused for " + user);
            return false;
        }
    }

    /** True when the server asks for a user name and password. */
    public boolean needsLogin() throws OutputConduitException {
        // The rule's result Element is read as a boolean; a failure is thrown as a RuleException.
        return request("rule", null, "LoginRequired", null, RuleException::new).booleanValue();
    }

    public Element callRule(String rule, ListElem parms) throws RuleException {
        return request("rule", null, rule, parms, RuleException::new);
    }

    public Element callMethod(String obj, String method, ListElem parms) throws MethodException {
        return request("method", obj, method, parms, MethodException::new);
    }

    /** The value at the path: the object id, then the dotted path within it. */
    public Element getData(String path) throws GetDataException {
        return request("getData", null, path, null, GetDataException::new);
    }

    public void setData(String path, Element value) throws OutputConduitException {
        request("setData", null, path, new ListElem().add(value), OutputConduitException::new);
    }

    public void addObserver(String obj, String event, EventListener listener) throws AddObserverException {
        String key = obj + "\n" + event;
        boolean first;
        synchronized (_observers) {
            List<EventListener> l = _observers.get(key);
            first = l == null;
            if (first)
                _observers.put(key, l = new ArrayList<EventListener>());
            // Adding a listener that is already present changes nothing, so it never gets an event
            // twice.
            if (!l.contains(listener))
                l.add(listener);
        }
        // Only the first listener for a key sends a server request, and it is sent outside the
        // lock so a slow reply doesn't hold up dispatch.
        if (first) {
            try {
                request("addObserver", obj, event, null, AddObserverException::new);
            } catch (AddObserverException e) {
                synchronized (_observers) {
                    // On refusal the new key is dropped along with the listener, so a later
                    // addObserver asks the server again.
                    _observers.remove(key);
                }
                throw e;
            }
        }
    }

    public void removeObserver(String obj, String event, EventListener listener) throws RemoveObserverException {
        String key = obj + "\n" + event;
        boolean last = false;
        synchronized (_observers) {
            List<EventListener> l = _observers.get(key);
            if (l != null) {
                l.remove(listener);
                last = l.isEmpty();
                if (last)
                    _observers.remove(key);
            }
        }
        // The server is told to stop only when the last listener leaves; removing an unknown
        // listener or key sends nothing.
        if (last)
            request("removeObserver", obj, event, null, RemoveObserverException::new);
    }

    /** Closes the connection. */
    public void close() {
        // Set first, so that disconnected ignores the reader's failure on the closed socket and no
        // ConduitListener is told.
        _closed = true;
        log("session closed");
        try {
            // Closing the socket ends the reader thread's blocking read; an error while closing it
            // is ignored.
            _socket.close();
        } catch (IOException e) {
        }
        // Deliveries already queued still run, and the event thread ends after them.
        _events.shutdown();
        if (_log != null)
            _log.close();
    }
}
