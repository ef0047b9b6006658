/*
 * Stand-in for the printer-management server: the device policy service. CallService
 * "DevicePolicy" answers Configure List/Get/Set/GetSettingInfoByType and Control Run
 * GeneratePolicy; the object devicePolicyService sends the "change" events L[kind, policyId].
 * The setting information per policy type comes from the seed section "DevicePolicy"
 * (settingInfo.<type>), and the policies it starts with from policies.<id> there. A policy's
 * settings map the dotted setting name to its value; GeneratePolicy reads a device's current
 * values through the settingManager object.
 */
package standin;

import core.Element;
import core.ListElem;
import core.MapElem;
import core.StringElem;

import java.util.Enumeration;

public class DevicePolicyService implements ServerObject {
    static final String ID = "devicePolicyService";

    private final Store _store;
    private final MapElem _settingInfo;
    /** policyId -> M{policyId, policyName, policyType, policyDescription, settings} */
    private final MapElem _policies = new MapElem();
    private int _nextId = 1;

    DevicePolicyService(Store store) {
        _store = store;
        Element section = store.section("DevicePolicy");
        _settingInfo = section.hasChild("settingInfo") ? (MapElem) section.getChild("settingInfo") : new MapElem();
        if (section.hasChild("policies"))
            for (Enumeration e = section.getChild("policies").getChildNames(); e.hasMoreElements();) {
                String id = (String) e.nextElement();
                _policies.addChild(id, section.getChild("policies").getChild(id));
            }
    }

    static void install(Store store) {
        store.put(ID, new DevicePolicyService(store));
        CallService.register("DevicePolicy", new Rule() {
            public Element call(Session session, ListElem args) throws StandInException {
                return ((DevicePolicyService) session.store.object(ID)).callService(session, args);
            }
        });
    }

    public Element call(Session session, String method, ListElem args) throws StandInException {
        throw new StandInException("no method " + method);
    }

    /** args: L["DevicePolicy", subCommand, L[verb, arg?]] */
    synchronized Element callService(Session session, ListElem args) throws StandInException {
        String sub = args.getChild(1).stringValue();
        ListElem call = (ListElem) args.getChild(2);
        String verb = call.getChild(0).stringValue();
        Element arg = call.getNumChildren() > 1 ? call.getChild(1) : null;
        if (sub.equals("Configure")) {
            if (verb.equals("List"))
                return list();
            if (verb.equals("Get"))
                return policy(arg.getChild("name").stringValue());
            if (verb.equals("Set"))
                return set(arg.getChild("name").stringValue(), arg.getChild("data"));
            if (verb.equals("GetSettingInfoByType"))
                return settingInfo(arg.getChild(0).stringValue());
        } else if (sub.equals("Control") && verb.equals("Run") && arg.getChild(0).stringValue().equals("GeneratePolicy")) {
            return generate(session, arg.getChild(1));
        }
        throw new StandInException("DevicePolicy has no " + sub + " " + verb);
    }

    private MapElem list() {
        MapElem list = new MapElem();
        for (Enumeration e = _policies.getChildNames(); e.hasMoreElements();) {
            String id = (String) e.nextElement();
            Element p = _policies.getChild(id);
            list.addChild(id, new MapElem().add("policyName", p.getChild("policyName"))
                                           .add("policyType", p.getChild("policyType"))
                                           .add("policyDescription", p.getChild("policyDescription")));
        }
        return list;
    }

    private Element policy(String id) throws StandInException {
        if (!_policies.hasChild(id))
            throw new StandInException("no policy " + id);
        return _policies.getChild(id);
    }

    private Element set(String name, Element data) throws StandInException {
        for (Enumeration e = _policies.getChildNames(); e.hasMoreElements();) {
            String other = (String) e.nextElement();
            if (_policies.getChild(other).getChild("policyName").stringValue().equals(name)
                && !(data.hasChild("policyId") && data.getChild("policyId").stringValue().equals(other)))
                throw new StandInException("a policy named " + name + " exists");
        }
        String type = data.getChild("policyType").stringValue();
        settingInfo(type);
        String id;
        String kind;
        if (data.hasChild("policyId")) {
            id = data.getChild("policyId").stringValue();
            policy(id);
            kind = "Changed";
        } else {
            while (_policies.hasChild("DevicePolicy" + _nextId))
                _nextId++;
            id = "DevicePolicy" + _nextId++;
            kind = "Added";
        }
        _policies.addChild(id, new MapElem().add("policyId", new StringElem(id))
                                            .add("policyName", new StringElem(name))
                                            .add("policyType", new StringElem(type))
                                            .add("policyDescription", data.getChild("policyDescription"))
                                            .add("settings", data.getChild("settings")));
        _store.fire(ID, "change", new ListElem().add(kind).add(id));
        return new StringElem(id);
    }

    private Element settingInfo(String type) throws StandInException {
        if (!_settingInfo.hasChild(type))
            throw new StandInException("no policies for type " + type);
        return _settingInfo.getChild(type);
    }

    /** The settings of the given type's setting-information tree, by dotted name. */
    private static void settingNames(String path, Element info, ListElem names) {
        for (Enumeration e = info.getChildNames(); e.hasMoreElements();) {
            String name = (String) e.nextElement();
            String full = path.length() > 0 ? path + "." + name : name;
            if (info.getChild(name).hasChild("variableInformation"))
                names.add(full);
            else
                settingNames(full, info.getChild(name), names);
        }
    }

    /** A policy of the given type holding the current values of the one selected device. */
    private Element generate(Session session, Element input) throws StandInException {
        String type = input.getChild("policyType").stringValue();
        ListElem names = new ListElem();
        settingNames("", settingInfo(type), names);
        ListElem devices = (ListElem) input.getChild("printerSelection").getChild("typeData");
        if (devices.getNumChildren() != 1)
            throw new StandInException("GeneratePolicy needs one device");
        MapElem selection = new MapElem().add("typeData", devices)
                                         .add("settingType", new StringElem(type))
                                         .add("typeName", new StringElem("deviceIdList"));
        MapElem settings = new MapElem();
        for (int i = 0; i < names.getNumChildren(); i++) {
            String name = names.getChild(i).stringValue();
            Element setting;
            try {
                setting = _store.object("settingManager").call(session, "GetSettingInfo",
                                                               new ListElem().add(selection).add(new ListElem().add(name))).getChild(name);
            } catch (StandInException | RuntimeException notOnDevice) {
                // The device doesn't have this setting; the policy leaves it out.
                continue;
            }
            String current = setting.getChild("current").stringValue();
            if (setting.hasChild(current + ".value"))
                settings.addChild(name, setting.getChild(current + ".value"));
        }
        return new MapElem().add("policyType", new StringElem(type))
                            .add("policyName", input.getChild("policyName"))
                            .add("policyDescription", input.getChild("policyDescription"))
                            .add("settings", settings);
    }
}
