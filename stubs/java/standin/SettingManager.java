/*
 * Part of the stand-in for the printer-management server: the "settingManager" object, which
 * reads and writes the settings of devices (GetSettingInfo, GetUniqueId, SetSetting). Each
 * seeded device's settings are in the seed's "settings" section:
 *   settings.<deviceId>.<settingName> = {variableInformation: {type, maxLength?, supportedCharacters?},
 *                                        values: [...], texts?: [...], current: <value>,
 *                                        refuses?: true, warning?: {token: labelKey}}
 * A setting of type "string" has no values: it takes any text within its maxLength and
 * supportedCharacters. A device refuses a value (state ERROR) when it lacks the setting, when the
 * value is not one it can take, or when its setting has "refuses"; a setting with "warning" takes
 * the value and reports state WARNING with those tokens.
 */
package standin;

import core.Element;
import core.IntegerElem;
import core.ListElem;
import core.MapElem;
import core.StringElem;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

public class SettingManager implements ServerObject {
    private final MapElem _settings;
    private int _nextId = 1;

    SettingManager(MapElem settings) {
        _settings = settings;
    }

    public static void install(Store store) {
        MapElem settings = new MapElem();
        Element seeded = store.section("settings");
        for (Enumeration e = seeded.getChildNames(); e.hasMoreElements();) {
            String device = (String) e.nextElement();
            settings.addChild(device, seeded.getChild(device));
        }
        store.put("settingManager", new SettingManager(settings));
    }

    public Element call(Session session, String method, ListElem args) throws StandInException {
        switch (method) {
            case "GetSettingInfo":
                return getSettingInfo(devices(args.getChild(0)), args.getChild(1));
            case "GetUniqueId":
                synchronized (this) {
                    return new StringElem("settingTask" + _nextId++);
                }
            case "SetSetting":
                return setSetting(devices(args.getChild(1)), args.getChild(2));
            default:
                throw new StandInException("settingManager has no method " + method);
        }
    }

    private static List<String> devices(Element typeId) {
        List<String> devices = new ArrayList<String>();
        for (Element id : list(typeId.getChild("typeData")))
            devices.add(id.stringValue());
        return devices;
    }

    /** The device's setting, or null. */
    private synchronized MapElem setting(String device, String name) {
        if (!_settings.hasChild(device) || !_settings.getChild(device).hasChild(name))
            return null;
        return (MapElem) _settings.getChild(device).getChild(name);
    }

    /**
     * For each setting name: the values every device that has the setting supports, as "i.value"
     * and "i.text", and "current" (the index) when all those devices have the same value.
     */
    private synchronized Element getSettingInfo(List<String> devices, Element names) throws StandInException {
        MapElem result = new MapElem();
        for (Element nameElem : list(names)) {
            String name = nameElem.stringValue();
            List<MapElem> found = new ArrayList<MapElem>();
            for (String device : devices) {
                MapElem s = setting(device, name);
                if (s != null)
                    found.add(s);
            }
            if (found.isEmpty())
                continue;
            MapElem first = found.get(0);
            MapElem info = new MapElem();
            info.addChild("variableInformation", first.getChild("variableInformation"));
            List<Element> values = values(first);
            int index = 0;
            String current = first.getChild("current").stringValue();
            String currentIndex = null;
            for (int i = 0; i < values.size(); i++) {
                String value = values.get(i).stringValue();
                boolean everywhere = true;
                for (MapElem s : found)
                    everywhere &= isString(s) || indexOf(s, value) >= 0;
                if (!everywhere)
                    continue;
                info.addChild(index + ".value", values.get(i));
                info.addChild(index + ".text", first.hasChild("texts") ? first.getChild("texts").getChild(i) : new StringElem(value));
                if (value.equals(current))
                    currentIndex = Integer.toString(index);
                index++;
            }
            for (MapElem s : found)
                if (!s.getChild("current").stringValue().equals(current))
                    currentIndex = null;
            if (currentIndex != null)
                info.addChild("current", new StringElem(currentIndex));
            result.addChild(name, info);
        }
        if (result.getNumChildren() == 0)
            throw new StandInException("no device has the settings " + names);
        return result;
    }

    private static List<Element> list(Element e) {
        List<Element> items = new ArrayList<Element>();
        for (int i = 0; i < e.getNumChildren(); i++)
            items.add(e.getChild(i));
        return items;
    }

    private static boolean isString(MapElem setting) {
        Element info = setting.getChild("variableInformation");
        return info.hasChild("type") && info.getChild("type").stringValue().equals("string");
    }

    /** The values the setting offers: a text setting offers its current text only. */
    private static List<Element> values(MapElem setting) {
        if (isString(setting)) {
            List<Element> values = new ArrayList<Element>();
            values.add(setting.getChild("current"));
            return values;
        }
        return list(setting.getChild("values"));
    }

    /** Whether the device's setting can take the value. */
    private static boolean takes(MapElem setting, String value) {
        if (!isString(setting))
            return indexOf(setting, value) >= 0;
        Element info = setting.getChild("variableInformation");
        if (info.hasChild("maxLength") && value.length() > info.getChild("maxLength").intValue())
            return false;
        if (info.hasChild("supportedCharacters"))
            for (int i = 0; i < value.length(); i++)
                if (info.getChild("supportedCharacters").stringValue().indexOf(value.charAt(i)) < 0)
                    return false;
        return true;
    }

    private static int indexOf(MapElem setting, String value) {
        List<Element> values = values(setting);
        for (int i = 0; i < values.size(); i++)
            if (values.get(i).stringValue().equals(value))
                return i;
        return -1;
    }

    /** Sets each setting on each device; the report gives each device's state. */
    private synchronized Element setSetting(List<String> devices, Element changes) {
        MapElem report = new MapElem();
        for (String device : devices) {
            String state = "OK";
            MapElem results = new MapElem();
            for (Element change : list(changes)) {
                String name = change.getChild("setting").stringValue();
                Element value = change.getChild("value");
                MapElem s = setting(device, name);
                if (s == null || s.hasChild("refuses") || !takes(s, value.stringValue())) {
                    state = "ERROR";
                    results.addChild(name, new StringElem("SettingNotApplied"));
                    continue;
                }
                s.setChild("current", isString(s) ? value : s.getChild("values").getChild(indexOf(s, value.stringValue())));
                if (s.hasChild("warning")) {
                    if (state.equals("OK"))
                        state = "WARNING";
                    for (Enumeration t = s.getChild("warning").getChildNames(); t.hasMoreElements();) {
                        String token = (String) t.nextElement();
                        results.addChild(token, s.getChild("warning").getChild(token));
                    }
                }
            }
            report.addChild(device, new MapElem().add("state", new StringElem(state)).add("results", results));
        }
        return report;
    }
}
