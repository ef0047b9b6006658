package com.dranotia.markvision;

import com.dranotia.clientui.MVEventHandler;
import com.dranotia.clientui.MVEventListener;
import com.dranotia.clientui.MVEventSource;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.markvision.taskprovision.Task;
import com.dranotia.markvision.taskprovision.TaskEnumerator;
import com.dranotia.util.ConfigResource;
import com.dranotia.util.ConfigResourceManager;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.SwingConstants;

/**
 * The main window's toolbar: a button for each task the user may use that has
 * Tasks.&lt;id&gt;.toolbar=true. A click sends event 1 with the task's id; the tasks shown in the
 * main window are toggle buttons, and event 1 sent to the toolbar marks the current one.
 */
public class MarkVisionToolbar extends JToolBar implements MVEventSource, ActionListener {
    MVEventHandler _handler = new MVEventHandler();

    final ButtonGroup _mainTasks = new ButtonGroup();

    final Hashtable _buttons = new Hashtable();

    public MarkVisionToolbar(OutputConduit conduit) {
        setFloatable(false);
        ConfigResource config = ConfigResourceManager.getConfigResource("MarkVision");
        Enumeration tasks = TaskEnumerator.getInstance(conduit).getTasks().elements();
        while (tasks.hasMoreElements()) {
            Task task = (Task) tasks.nextElement();
            if (!task.isAccessible() || !Boolean.valueOf(config.getString("Tasks." + task.getId() + ".toolbar", "false")).booleanValue())
                continue;
            AbstractButton button;
            if (config.containsKey("Tasks." + task.getId() + ".provider")) {
                button = new JButton(task.getTitle(), task.getIcon());
            } else {
                button = new JToggleButton(task.getTitle(), task.getIcon());
                _mainTasks.add(button);
            }
            button.setVerticalTextPosition(SwingConstants.BOTTOM);
            button.setHorizontalTextPosition(SwingConstants.CENTER);
            button.setToolTipText(task.getTitle());
            button.setFocusable(false);
            button.setActionCommand(task.getId());
            button.addActionListener(this);
            add(button);
            _buttons.put(task.getId(), button);
        }
    }

    public void actionPerformed(ActionEvent e) {
        _handler.eventOccurred(this, new String(e.getActionCommand()), 1);
    }

    /** Event 1 names the task now shown in the main window. */
    public boolean eventOccurred(Object source, Object data, int type) {
        if (type != 1 || data == null)
            return false;
        AbstractButton button = (AbstractButton) _buttons.get(data);
        if (button instanceof JToggleButton)
            button.setSelected(true);
        else
            _mainTasks.clearSelection();
        return true;
    }

    public void registerForEvent(int type, MVEventListener listener) {
        _handler.registerForEvent(type, listener);
    }

    public void unregisterForEvent(int type, MVEventListener listener) {
        _handler.unregisterForEvent(type, listener);
    }

    /** Stops sending events: a click while the window closes starts nothing. */
    public void shutDown() {
        _handler = new MVEventHandler();
    }
}
