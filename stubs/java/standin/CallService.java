/*
 * Stand-in for the printer-management server: the CallService rule, which hands
 * L[serviceName, subCommand, L[verb, arg?]] to the service registered under serviceName.
 * A service's rule is given the whole argument list. Services keep their state in their store
 * (reached through session.store), so one registration serves every store.
 */
package standin;

import core.Element;
import core.ListElem;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CallService {
    private static final Map<String, Rule> _services = new ConcurrentHashMap<String, Rule>();

    public static void register(String service, Rule rule) {
        _services.put(service, rule);
    }

    static void install(Store store) {
        store.rule("CallService", new Rule() {
            public Element call(Session session, ListElem args) throws StandInException {
                String service = args.getChild(0).stringValue();
                Rule rule = _services.get(service);
                if (rule == null)
                    throw new StandInException("no service " + service);
                return rule.call(session, args);
            }
        });
    }
}
