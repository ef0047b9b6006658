package com.dranotia.markvision;

import com.dranotia.clientui.MVEventHandler;
import com.dranotia.clientui.MVEventListener;
import com.dranotia.clientui.MVEventSource;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.VisualProxy;
import com.dranotia.markvision.taskprovision.Task;
import com.dranotia.markvision.taskprovision.TaskEnumerator;
import com.dranotia.util.ConfigResource;
import com.dranotia.util.ConfigResourceManager;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.LinkedHashMap;

import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JRadioButtonMenuItem;

/**
 * The main window's menu bar, built from the tasks the user may use: each task with
 * Tasks.&lt;id&gt;.menu goes into that menu (menus in the order the tasks name them). Choosing one
 * sends event 1 with the task's id. The tasks shown in the main window are radio items; event 1
 * sent to the menu marks the current one.
 */
public class MarkVisionMenu extends JMenuBar implements MVEventSource, ActionListener {
    MVEventHandler _handler = new MVEventHandler();

    final ButtonGroup _mainTasks = new ButtonGroup();

    final Hashtable _items = new Hashtable();

    public MarkVisionMenu(OutputConduit conduit) {
        ConfigResource config = ConfigResourceManager.getConfigResource("MarkVision");
        LinkedHashMap menus = new LinkedHashMap();
        Enumeration tasks = TaskEnumerator.getInstance(conduit).getTasks().elements();
        while (tasks.hasMoreElements()) {
            Task task = (Task) tasks.nextElement();
            String menuKey = config.getString("Tasks." + task.getId() + ".menu", null);
            if (menuKey == null || !task.isAccessible())
                continue;
            JMenu menu = (JMenu) menus.get(menuKey);
            if (menu == null) {
                menu = new JMenu(VisualProxy._labels.getString(menuKey));
                menus.put(menuKey, menu);
                add(menu);
            }
            JMenuItem item;
            if (config.containsKey("Tasks." + task.getId() + ".provider")) {
                item = new JMenuItem(task.getTitle());
            } else {
                item = new JRadioButtonMenuItem(task.getTitle());
                _mainTasks.add(item);
            }
            item.setActionCommand(task.getId());
            item.addActionListener(this);
            menu.add(item);
            _items.put(task.getId(), item);
        }
    }

    public void actionPerformed(ActionEvent e) {
        _handler.eventOccurred(this, new String(e.getActionCommand()), 1);
    }

    /** Event 1 names the task now shown in the main window. */
    public boolean eventOccurred(Object source, Object data, int type) {
        if (type != 1 || data == null)
            return false;
        AbstractButton item = (AbstractButton) _items.get(data);
        if (item instanceof JRadioButtonMenuItem)
            item.setSelected(true);
        return true;
    }

    public void registerForEvent(int type, MVEventListener listener) {
        _handler.registerForEvent(type, listener);
    }

    public void unregisterForEvent(int type, MVEventListener listener) {
        _handler.unregisterForEvent(type, listener);
    }

    /** Stops sending events: a choice made while the window closes starts nothing. */
    public void shutDown() {
        _handler = new MVEventHandler();
    }
}
