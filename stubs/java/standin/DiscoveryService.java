/*
 * Stand-in for the printer-management server: the discovery service. CallService "Discovery"
 * answers Configure Get/Set (the stored discovery configuration, seeded from the section
 * "discovery"), GetUniqueId (a new task id) and Control run: the task looks for the printers of
 * the seed section "network" whose address matches one of the request's "include addresses"
 * (a host name, or an address or network as the filter language's CONTAINSIPADDRESS takes it) and whose read
 * community name is the one given, adds those the store doesn't know yet as devices of the root
 * folder, and sends taskStatus L["running", taskId] then L["complete", taskId] from the object
 * discoveryService.
 */
package standin;

import core.Element;
import core.ElementIterator;
import core.ListElem;
import core.MapElem;
import core.StringElem;

public class DiscoveryService implements ServerObject {
    static final String ID = "discoveryService";

    private final Store _store;
    private Element _configuration;
    private int _nextTask = 1;

    DiscoveryService(Store store) {
        _store = store;
        _configuration = store.section("discovery").hasChild("configuration")
            ? store.section("discovery").getChild("configuration") : new MapElem().add("data", new MapElem());
    }

    static void install(Store store) {
        store.put(ID, new DiscoveryService(store));
        CallService.register("Discovery", new Rule() {
            public Element call(Session session, ListElem args) throws StandInException {
                return ((DiscoveryService) session.store.object(ID)).callService(args);
            }
        });
    }

    public Element call(Session session, String method, ListElem args) throws StandInException {
        throw new StandInException("no method " + method);
    }

    synchronized Element callService(ListElem args) throws StandInException {
        String sub = args.getChild(1).stringValue();
        Element command = args.getNumChildren() > 2 ? args.getChild(2) : new ListElem();
        String verb = command.getNumChildren() > 0 ? command.getChild(0).stringValue() : "";
        if (sub.equals("Configure") && verb.equals("Get"))
            return Data.copy(_configuration);
        if (sub.equals("Configure") && verb.equals("Set")) {
            if (!(command.getChild(1) instanceof MapElem) || !command.getChild(1).hasChild("data"))
                throw new StandInException("a configuration needs data");
            _configuration = command.getChild(1);
            return _configuration;
        }
        if (sub.equals("GetUniqueId"))
            return new StringElem("discoveryTask" + _nextTask++);
        if (sub.equals("Control") && verb.equals("run")) {
            final Element task = command.getChild(1);
            final String taskId = task.getChild("taskId").stringValue();
            new Thread("discovery " + taskId) {
                public void run() {
                    discover(taskId, task.getChild("data"));
                }
            }.start();
            return new StringElem(taskId);
        }
        throw new StandInException("Discovery can't do " + sub + " " + verb);
    }

    /** Runs one discovery task. */
    void discover(String taskId, Element data) {
        _store.fire(ID, "taskStatus", new ListElem().add("running").add(taskId));
        ListElem include = data.hasChild("IP") && data.getChild("IP").hasChild("include addresses")
            ? (ListElem) data.getChild("IP").getChild("include addresses") : new ListElem();
        Element network = _store.section("network");
        for (ElementIterator it = network.iterator(); it.hasNext();) {
            Element printer = it.next();
            for (ElementIterator a = include.iterator(); a.hasNext();) {
                Element entry = a.next();
                if (matches(printer, entry)) {
                    addIfNew(printer);
                    break;
                }
            }
        }
        _store.fire(ID, "taskStatus", new ListElem().add("complete").add(taskId));
    }

    /** Adds the printer as a new device unless a device has one of its IP addresses already. */
    void addIfNew(Element printer) {
        Folders folders = Folders.of(_store);
        synchronized (folders) {
            for (Folders.Device d : folders.devices())
                if (d.data().hasChild("getAddresses"))
                    for (ElementIterator known = d.data().getChild("getAddresses").iterator(); known.hasNext();) {
                        String ip = known.next().getChild("ipAddress").stringValue();
                        for (ElementIterator it = printer.getChild("getAddresses").iterator(); it.hasNext();)
                            if (it.next().getChild("ipAddress").stringValue().equals(ip))
                                return;
                    }
            folders.addDevice(_store.newId("dev"), Data.copy(printer));
        }
    }

    /** Whether the printer answers at the entry's address with the entry's read community name. */
    static boolean matches(Element printer, Element entry) {
        String community = printer.getChild("configuration").hasChild("readCommunityName")
            ? printer.getChild("configuration").getChild("readCommunityName").stringValue() : "public";
        if (entry.hasChild("readCommunityName") && !entry.getChild("readCommunityName").stringValue().equals(community))
            return false;
        String address = entry.getChild("address").stringValue();
        for (ElementIterator it = printer.getChild("getAddresses").iterator(); it.hasNext();) {
            Element a = it.next();
            if (a.getChild("hostName").stringValue().equalsIgnoreCase(address) || Filter.containsAddress(address, a.getChild("ipAddress").stringValue()))
                return true;
        }
        return false;
    }
}
