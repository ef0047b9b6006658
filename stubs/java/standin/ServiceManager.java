/*
 * Part of the stand-in for the printer-management server: the object serviceManager, which keeps
 * the scheduled events of the services. Each event is M{service, scheduleId, schedule,
 * parameters}; seed section "schedules" lists the first ones.
 *   GetScheduledEvents                                       -> L[event...]
 *   UnscheduleService L[service, scheduleId]                 removes the event
 *   RescheduleService L[service, scheduleId, schedule, parameters]  replaces its schedule and parameters
 *   GetServiceReference L[service]                           -> id of the object sending its taskStatus
 */
package standin;

import core.Element;
import core.ElementIterator;
import core.ListElem;
import core.MapElem;
import core.StringElem;

import java.util.ArrayList;
import java.util.List;

public class ServiceManager implements ServerObject {
    static final String ID = "serviceManager";

    private final List<Element> _events = new ArrayList<Element>();

    ServiceManager(Element seed) {
        for (ElementIterator i = seed.iterator(); i.hasNext();)
            _events.add(Data.copy(i.next()));
    }

    static void install(Store store) {
        store.put(ID, new ServiceManager(store.seed.hasChild("schedules") ? store.seed.getChild("schedules") : new ListElem()));
    }

    public synchronized Element call(Session session, String method, ListElem args) throws StandInException {
        switch (method) {
            case "GetScheduledEvents": {
                ListElem result = new ListElem();
                for (Element e : _events)
                    result.add(Data.copy(e));
                return result;
            }
            case "UnscheduleService":
                _events.remove(find(args));
                return new StringElem(args.getChild(1).stringValue());
            case "RescheduleService": {
                Element event = find(args);
                MapElem changed = new MapElem();
                changed.addChild("service", event.getChild("service"));
                changed.addChild("scheduleId", event.getChild("scheduleId"));
                changed.addChild("schedule", Data.copy(args.getChild(2)));
                changed.addChild("parameters", Data.copy(args.getChild(3)));
                _events.set(_events.indexOf(event), changed);
                return new StringElem(args.getChild(1).stringValue());
            }
            case "GetServiceReference":
                // The object that sends the service's taskStatus events.
                if (args.getChild(0).stringValue().equals("PrinterInventory"))
                    return new StringElem(PrinterInventoryService.ID);
                throw new StandInException("no service reference " + args.getChild(0).stringValue());
            default:
                throw new StandInException("no method " + method + " on " + ID);
        }
    }

    /** The event of the service and schedule id that args begin with. */
    private Element find(ListElem args) throws StandInException {
        String service = args.getChild(0).stringValue();
        String scheduleId = args.getChild(1).stringValue();
        for (Element e : _events)
            if (e.getChild("service").stringValue().equals(service) && e.getChild("scheduleId").stringValue().equals(scheduleId))
                return e;
        throw new StandInException("no scheduled event " + scheduleId + " of " + service);
    }
}
