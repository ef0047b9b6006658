/*
 * Part of the stand-in for the printer-management server: the printer inventory. The object
 * printerInventoryService answers GetUniqueId (a new task id) and is the service reference of
 * "PrinterInventory" (serviceManager GetServiceReference). CallService PrinterInventory Control
 * Run M{printerSelection: M{typeName: all|folderList|deviceIdList, typeData}, taskId} writes one
 * row per selected device into the database of the service's writerData (table
 * printer_inventory, made when missing), then sends taskStatus L["complete", taskId].
 */
package standin;

import core.Element;
import core.ElementIterator;
import core.ListElem;
import core.StringElem;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Timestamp;
import java.util.LinkedHashSet;
import java.util.Set;

public class PrinterInventoryService implements ServerObject {
    static final String ID = "printerInventoryService";
    static final String ROOT_FOLDER = "rootFolder";

    private final Store _store;
    private int _nextTask = 1;

    PrinterInventoryService(Store store) {
        _store = store;
    }

    static void install(Store store) {
        store.put(ID, new PrinterInventoryService(store));
    }

    public synchronized Element call(Session session, String method, ListElem args) throws StandInException {
        if (method.equals("GetUniqueId"))
            return new StringElem("printerInventoryTask" + _nextTask++);
        throw new StandInException("no method " + method);
    }

    Element run(Session session, Element request) throws StandInException {
        Element selection = request.getChild("printerSelection");
        String type = selection.getChild("typeName").stringValue();
        Set<String> devices = new LinkedHashSet<String>();
        if (type.equals("all"))
            devices.addAll(Data.strings(_store.object(ROOT_FOLDER).call(session, "getDevices", new ListElem())));
        else if (type.equals("folderList"))
            for (String folder : Data.strings(selection.getChild("typeData")))
                devices.addAll(Data.strings(_store.object(folder).call(session, "getDevices", new ListElem())));
        else if (type.equals("deviceIdList"))
            devices.addAll(Data.strings(selection.getChild("typeData")));
        else
            throw new StandInException("no printer selection " + type);

        Element writer = ((DatabaseWriters) _store.object(DatabaseWriters.ID)).configuration("PrinterInventory", "writerData");
        if (!writer.hasChild("writerParams"))
            throw new StandInException("no database configured for PrinterInventory");
        String taskId = request.getChild("taskId").stringValue();
        Timestamp now = new Timestamp(System.currentTimeMillis());
        try (Connection c = DatabaseWriters.connect(writer.getChild("writerParams"))) {
            c.createStatement().execute("CREATE TABLE IF NOT EXISTS printer_inventory (task_id VARCHAR(64), device_id VARCHAR(64),"
                                        + " device_name VARCHAR(255), model_name VARCHAR(255), collected TIMESTAMP)");
            PreparedStatement insert = c.prepareStatement("INSERT INTO printer_inventory VALUES (?, ?, ?, ?, ?)");
            for (String id : devices) {
                if (!_store.has(id))
                    continue;
                ServerObject device = _store.object(id);
                insert.setString(1, taskId);
                insert.setString(2, id);
                insert.setString(3, device.call(session, "getName", new ListElem()).stringValue());
                String model = null;
                try {
                    model = device.getData(session, "configuration.summary.modelName").stringValue();
                } catch (StandInException e) {
                    // no model known
                }
                insert.setString(4, model);
                insert.setTimestamp(5, now);
                insert.executeUpdate();
            }
        } catch (StandInException e) {
            throw e;
        } catch (Exception e) {
            throw new StandInException("printer inventory: " + e.getMessage());
        }
        _store.fire(ID, "taskStatus", new ListElem().add("complete").add(taskId));
        return new StringElem(taskId);
    }
}
