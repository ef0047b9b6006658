/*
 * Part of the stand-in for the printer-management server: the persistent-data stores, one global
 * and one per user, reached through the rule GetPersistentData ("global" / "user"). Methods
 * getData L[category, key] and putData L[category, key, value]; a dotted key names nested
 * children. A put tells the observers of "<category>.<key>" (and, for a dotted key, of
 * "<category>.<first part>" with the whole first-level value). Seed section "persistentData".
 */
package standin;

import core.Element;
import core.ListElem;
import core.MapElem;
import core.StringElem;

public class PersistentData implements ServerObject {
    private final Store _store;
    private final String _id;
    private final Element _data;

    PersistentData(Store store, String id, Element data) {
        _store = store;
        _id = id;
        _data = data;
    }

    public static void install(final Store store) {
        final Element seed = store.section("persistentData");
        store.put("globalData", new PersistentData(store, "globalData", seed.hasChild("global") ? seed.getChild("global") : new MapElem()));
        store.rule("GetPersistentData", new Rule() {
            public Element call(Session session, ListElem args) throws StandInException {
                String which = args.getChild(0).stringValue();
                if (which.equals("global"))
                    return new StringElem("globalData");
                if (!which.equals("user"))
                    throw new StandInException("no persistent data " + which);
                if (session.user == null)
                    throw new StandInException("no user logged in");
                String id = "userData_" + session.user;
                synchronized (store) {
                    if (!store.has(id)) {
                        Element users = seed.hasChild("user") ? seed.getChild("user") : new MapElem();
                        store.put(id, new PersistentData(store, id, users.hasChild(session.user) ? users.getChild(session.user) : new MapElem()));
                    }
                }
                return new StringElem(id);
            }
        });
    }

    public synchronized Element call(Session session, String method, ListElem args) throws StandInException {
        String path = args.getChild(0).stringValue() + "." + args.getChild(1).stringValue();
        switch (method) {
            case "getData":
                return Data.copy(Data.get(_data, path));
            case "putData": {
                Data.put(_data, path, args.getChild(2));
                _store.fire(_id, path, Data.copy(args.getChild(2)));
                String key = args.getChild(1).stringValue();
                if (key.indexOf('.') > 0) {
                    String first = args.getChild(0).stringValue() + "." + key.substring(0, key.indexOf('.'));
                    _store.fire(_id, first, Data.copy(Data.get(_data, first)));
                }
                return args.getChild(2);
            }
            default:
                throw new StandInException("no method " + method + " on " + _id);
        }
    }
}
