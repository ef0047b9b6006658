package com.dranotia.util;

import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.RuleException;
import com.dranotia.markvision.taskprovision.Task;
import com.dranotia.markvision.taskprovision.TaskEnumerator;
import com.dranotia.markvision.taskprovision.TaskLaunchManager;

import core.ListElem;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Enumeration;
import java.util.StringTokenizer;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

/**
 * The popup menu of a device selection: the main-window tasks (those without a provider) that the
 * user may use and that can serve at least one of the selected devices (their capability, asked
 * of the server). Choosing one launches it through the TaskLaunchManager.
 */
public class PopupMenuManager {
    /** The menu for the ';'-joined device ids; empty when there are none. */
    public static JPopupMenu getPopupMenu(String ids) {
        JPopupMenu menu = new JPopupMenu();
        TaskEnumerator enumerator = TaskEnumerator.getCurrent();
        if (ids == null || ids.length() == 0 || enumerator == null)
            return menu;
        ConfigResource config = ConfigResourceManager.getConfigResource("MarkVision");
        ListElem devices = new ListElem();
        for (StringTokenizer st = new StringTokenizer(ids, ";"); st.hasMoreTokens();)
            devices.add(st.nextToken());

        Enumeration tasks = enumerator.getTasks().elements();
        while (tasks.hasMoreElements()) {
            final Task task = (Task) tasks.nextElement();
            String id = task.getId();
            if (!task.isAccessible() || config.containsKey("Tasks." + id + ".provider")
                || !config.containsKey("Tasks." + id + ".proxy") || !canServe(enumerator, config.getString("Tasks." + id + ".capability", "true"), devices))
                continue;
            JMenuItem item = new JMenuItem(task.getTitle(), task.getIcon());
            item.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    TaskLaunchManager.launchTask(task.getId());
                }
            });
            menu.add(item);
        }
        return menu;
    }

    /** True when the capability (terms joined by ';') accepts one of the devices at least. */
    static boolean canServe(TaskEnumerator enumerator, String capability, ListElem devices) {
        ListElem terms = new ListElem();
        for (StringTokenizer st = new StringTokenizer(capability, ";"); st.hasMoreTokens();)
            terms.add(st.nextToken());
        if (terms.getNumChildren() == 1 && terms.getChild(0).stringValue().equals("true"))
            return true;
        try {
            OutputConduit conduit = enumerator.getConduit();
            return conduit.callRule("GetFilteredDevices", new ListElem().add(terms).add(devices)).getNumChildren() > 0;
        } catch (RuleException e) {
            // The server can't tell: the task is offered, and its page shows what it can serve.
            return true;
        }
    }
}
