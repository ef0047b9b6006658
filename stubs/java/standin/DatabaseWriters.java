/*
 * Part of the stand-in for the printer-management server: the rule Parameter (values of the seed
 * section "Parameter", e.g. get databaseWriter.supportedTypes) and the configuration of the
 * services that write into a database (seed section "databaseWriters": one entry per service,
 * e.g. PrinterInventory and JobAccounting, holding its stored configuration by name).
 * CallService <service> Configure Get/Test/Set of M{name, data}: Get answers the stored data of
 * the name (an empty map when none), Set stores it, Test opens a JDBC connection with the driver
 * class, URL, user and password of data.writerParams and answers M{state: OK|ERROR, message}.
 */
package standin;

import core.Element;
import core.ListElem;
import core.MapElem;
import core.StringElem;

import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Enumeration;

public class DatabaseWriters implements ServerObject {
    static final String ID = "databaseWriters";

    /** service -> M{name: data} */
    private final MapElem _services = new MapElem();

    DatabaseWriters(Store store) {
        Element section = store.section("databaseWriters");
        for (Enumeration e = section.getChildNames(); e.hasMoreElements();) {
            String service = (String) e.nextElement();
            _services.addChild(service, Data.copy(section.getChild(service)));
        }
    }

    static void install(final Store store) {
        final DatabaseWriters writers = new DatabaseWriters(store);
        store.put(ID, writers);
        final Element parameters = store.section("Parameter");
        store.rule("Parameter", new Rule() {
            public Element call(Session session, ListElem args) throws StandInException {
                if (!args.getChild(0).stringValue().equals("get"))
                    throw new StandInException("Parameter " + args.getChild(0).stringValue());
                String name = args.getChild(1).stringValue();
                if (!parameters.hasChild(name))
                    throw new StandInException("no parameter " + name);
                return parameters.getChild(name);
            }
        });
        for (Enumeration e = writers._services.getChildNames(); e.hasMoreElements();) {
            final String service = (String) e.nextElement();
            CallService.register(service, new Rule() {
                public Element call(Session session, ListElem args) throws StandInException {
                    return ((DatabaseWriters) session.store.object(ID)).callService(session, service, args);
                }
            });
        }
    }

    public Element call(Session session, String method, ListElem args) throws StandInException {
        throw new StandInException("no method " + method);
    }

    /** args: L[service, subCommand, L[verb, arg?]] */
    Element callService(Session session, String service, ListElem args) throws StandInException {
        String sub = args.getChild(1).stringValue();
        ListElem call = (ListElem) args.getChild(2);
        String verb = call.getChild(0).stringValue();
        Element arg = call.getNumChildren() > 1 ? call.getChild(1) : null;
        if (sub.equals("Control") && service.equals("PrinterInventory") && verb.equals("Run"))
            return ((PrinterInventoryService) session.store.object(PrinterInventoryService.ID)).run(session, arg);
        if (!sub.equals("Configure") || arg == null)
            throw new StandInException(service + " has no " + sub + " " + verb);
        String name = arg.getChild("name").stringValue();
        switch (verb) {
            case "Get":
                return Data.copy(configuration(service, name));
            case "Set":
                synchronized (this) {
                    _services.getChild(service).addChild(name, Data.copy(arg.getChild("data")));
                }
                return new StringElem(name);
            case "Test":
                return test(arg.getChild("data").getChild("writerParams"));
            default:
                throw new StandInException(service + " has no Configure " + verb);
        }
    }

    /** The stored data of the name for the service, or an empty map. */
    synchronized Element configuration(String service, String name) {
        Element stored = _services.getChild(service);
        return stored.hasChild(name) ? stored.getChild(name) : new MapElem();
    }

    /** Opens a connection to the database of the writer parameters. */
    static Connection connect(Element params) throws Exception {
        Class.forName(params.getChild("dbDriverClassName").stringValue());
        return DriverManager.getConnection(params.getChild("url").stringValue(),
                                           params.getChild("userId").stringValue(),
                                           params.getChild("userPassword").stringValue());
    }

    private static Element test(Element params) {
        try (Connection c = connect(params)) {
            return new MapElem().add("state", new StringElem("OK"));
        } catch (Exception e) {
            return new MapElem().add("state", new StringElem("ERROR")).add("message", new StringElem(String.valueOf(e.getMessage())));
        }
    }
}
