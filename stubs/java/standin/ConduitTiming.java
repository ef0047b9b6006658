/*
 * Part of the stand-in for the printer-management server: the timing settings of the server's
 * conduit. Rules StatusPingInterval, PollingRate and AlertReregistrationInterval answer the
 * stored values; ChangeStatusPingInterval, ChangePollingRate and
 * ChangeAlertReregistrationInterval (L[int]) store new ones. Seed section "conduitTiming".
 */
package standin;

import core.Element;
import core.IntegerElem;
import core.ListElem;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ConduitTiming {
    private ConduitTiming() {
    }

    public static void install(Store store) {
        final Map<String, Integer> values = new ConcurrentHashMap<String, Integer>();
        Element seed = store.section("conduitTiming");
        for (final String name : new String[] {"StatusPingInterval", "PollingRate", "AlertReregistrationInterval"}) {
            if (seed.hasChild(name))
                values.put(name, Integer.valueOf(seed.getChild(name).intValue()));
            store.rule(name, new Rule() {
                public Element call(Session session, ListElem args) throws StandInException {
                    Integer value = values.get(name);
                    if (value == null)
                        throw new StandInException(name + " is not set");
                    return new IntegerElem(value.intValue());
                }
            });
            store.rule("Change" + name, new Rule() {
                public Element call(Session session, ListElem args) throws StandInException {
                    int value = args.getChild(0).intValue();
                    if (value <= 0)
                        throw new StandInException(name + " must be positive: " + value);
                    values.put(name, Integer.valueOf(value));
                    return new IntegerElem(value);
                }
            });
        }
    }
}
