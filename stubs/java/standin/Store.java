/*
 * Stand-in for the printer-management server: the in-memory store shared by all sessions,
 * seeded from /standin/seed.json. Each part of the server installs its rules and objects here.
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import core.BooleanElem;
import core.Element;
import core.IntegerElem;
import core.ListElem;
import core.MapElem;
import core.NumberElem;
import core.StringElem;

import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class Store {
    /** The seed, as Elements: one child per part of the server. */
    public final MapElem seed;

    private final Map<String, Rule> _rules = new ConcurrentHashMap<String, Rule>();
    private final Map<String, ServerObject> _objects = new ConcurrentHashMap<String, ServerObject>();
    final CopyOnWriteArrayList<Session> sessions = new CopyOnWriteArrayList<Session>();
    private int _nextId = 1;

    public Store() {
        this(Store.class.getResourceAsStream("/standin/seed.json") == null ? null
             : new InputStreamReader(Store.class.getResourceAsStream("/standin/seed.json"), StandardCharsets.UTF_8));
    }

    public Store(Reader seedReader) {
        seed = seedReader == null ? new MapElem() : (MapElem) toElement(JsonParser.parseReader(seedReader));
        install();
    }

    /** Installs the parts of the server; each reads its section of the seed. */
    private void install() {
        SettingManager.install(this);
        Accounts.install(this);
        PersistentData.install(this);
        Folders.install(this);
        ConduitTiming.install(this);
        CallService.install(this);
        DiscoveryService.install(this);
        DevicePolicyService.install(this);
        DatabaseWriters.install(this);
        PrinterInventoryService.install(this);
        ServiceManager.install(this);
        FileStore.install(this);
    }

    public static Element toElement(JsonElement json) {
        if (json.isJsonObject()) {
            MapElem map = new MapElem();
            for (Map.Entry<String, JsonElement> e : ((JsonObject) json).entrySet())
                map.addChild(e.getKey(), toElement(e.getValue()));
            return map;
        }
        if (json.isJsonArray()) {
            ListElem list = new ListElem();
            for (JsonElement e : (JsonArray) json)
                list.add(toElement(e));
            return list;
        }
        if (json.isJsonNull())
            return core.NullElem.getInstance();
        JsonPrimitive p = json.getAsJsonPrimitive();
        if (p.isBoolean())
            return new BooleanElem(p.getAsBoolean());
        if (p.isNumber()) {
            double d = p.getAsDouble();
            return d == Math.rint(d) && Math.abs(d) < Integer.MAX_VALUE ? new IntegerElem((int) d) : new NumberElem(Double.valueOf(d));
        }
        return new StringElem(p.getAsString());
    }

    /** The seed section of the given name, or an empty map. */
    public Element section(String name) {
        return seed.hasChild(name) ? seed.getChild(name) : new MapElem();
    }

    public void rule(String name, Rule rule) {
        _rules.put(name, rule);
    }

    public Rule rule(String name) throws StandInException {
        Rule r = _rules.get(name);
        if (r == null)
            throw new StandInException("no rule " + name);
        return r;
    }

    public void put(String id, ServerObject object) {
        _objects.put(id, object);
    }

    public void remove(String id) {
        _objects.remove(id);
    }

    public ServerObject object(String id) throws StandInException {
        ServerObject o = _objects.get(id);
        if (o == null)
            throw new StandInException("no object " + id);
        return o;
    }

    public boolean has(String id) {
        return _objects.containsKey(id);
    }

    /** A new id with the given prefix. */
    public synchronized String newId(String prefix) {
        while (_objects.containsKey(prefix + _nextId))
            _nextId++;
        return prefix + _nextId++;
    }

    /** Sends the event to every session that observes it. */
    public void fire(String obj, String event, Element data) {
        for (Session s : sessions)
            s.fire(obj, event, data);
    }
}
