/*
 * Stand-in for the printer-management server: one client connection. Requests are serialized
 * core Elements M{id, kind, obj, name, args}; replies M{id, result} or M{id, error, message};
 * observer events are pushed as M{event, obj, data}.
 */
package standin;

import core.Element;
import core.IntegerElem;
import core.ListElem;
import core.MapElem;
import core.StringElem;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.Socket;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Session implements Runnable {
    public final Store store;
    private final Socket _socket;
    private ObjectOutputStream _out;
    private final Set<String> _observed = ConcurrentHashMap.newKeySet();
    private final ExecutorService _workers = Executors.newCachedThreadPool();
    /** The id of the user logged in on this session, or null. */
    public volatile String user;

    Session(Store store, Socket socket) {
        this.store = store;
        _socket = socket;
    }

    public void run() {
        try {
            _out = new ObjectOutputStream(new BufferedOutputStream(_socket.getOutputStream()));
            _out.flush();
            ObjectInputStream in = new ObjectInputStream(new BufferedInputStream(_socket.getInputStream()));
            store.sessions.add(this);
            while (true) {
                final MapElem request = (MapElem) in.readObject();
                // Each request runs on its own worker, so a slow one doesn't hold up the rest.
                _workers.execute(new Runnable() {
                    public void run() {
                        answer(request);
                    }
                });
            }
        } catch (Exception e) {
            // The client went away.
        } finally {
            store.sessions.remove(this);
            _workers.shutdown();
            try {
                _socket.close();
            } catch (IOException e) {
            }
        }
    }

    private void answer(MapElem request) {
        MapElem reply = new MapElem().add("id", request.getChild("id"));
        String kind = request.getChild("kind").stringValue();
        try {
            reply.add("result", handle(kind, request.getChild("obj").stringValue(), request.getChild("name").stringValue(),
                                       (ListElem) request.getChild("args")));
        } catch (StandInException e) {
            reply.add("error", new StringElem(kind)).add("message", new StringElem(e.getMessage()));
        } catch (RuntimeException e) {
            reply.add("error", new StringElem(kind)).add("message", new StringElem(String.valueOf(e)));
        }
        send(reply);
    }

    private Element handle(String kind, String obj, String name, ListElem args) throws StandInException {
        switch (kind) {
            case "rule":
                return store.rule(name).call(this, args);
            case "method":
                return store.object(obj).call(this, name, args);
            case "getData":
            case "setData": {
                int dot = name.indexOf('.');
                ServerObject o = store.object(dot < 0 ? name : name.substring(0, dot));
                String rest = dot < 0 ? "" : name.substring(dot + 1);
                if (kind.equals("getData"))
                    return o.getData(this, rest);
                o.setData(this, rest, args.getChild(0));
                return args.getChild(0);
            }
            case "addObserver":
                _observed.add(obj + "\n" + name);
                return new IntegerElem(0);
            case "removeObserver":
                _observed.remove(obj + "\n" + name);
                return new IntegerElem(0);
            default:
                throw new StandInException("unknown request " + kind);
        }
    }

    void fire(String obj, String event, Element data) {
        if (_observed.contains(obj + "\n" + event))
            send(new MapElem().add("event", new StringElem(event)).add("obj", new StringElem(obj)).add("data", data));
    }

    private void send(MapElem message) {
        try {
            synchronized (this) {
                _out.writeObject(message);
                _out.reset();
                _out.flush();
            }
        } catch (IOException e) {
            // The client went away; the reader ends the session.
        }
    }
}
