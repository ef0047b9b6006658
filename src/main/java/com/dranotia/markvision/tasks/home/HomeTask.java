/*
 * Builds the home page from the conduit's TaskEnumerator: a bold heading above a scrollable column
 * of link-styled buttons, one for each accessible task except the home task itself. Every button
 * reports to actionPerformed, which hands the task's id on to eventOccurred. Fetching the
 * enumerator also makes it the current one, which callers that know no conduit read later.
 */
package com.dranotia.markvision.tasks.home;

import com.dranotia.clientui.MVPanel;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.VisualProxy;
import com.dranotia.markvision.taskprovision.Task;
import com.dranotia.markvision.taskprovision.TaskEnumerator;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Enumeration;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingConstants;

/**
 * The home page of the main window: a list of the tasks the user may use, each with its icon and
 * title. A click on one sends event 1 with the task's id.
 */
public class HomeTask extends MVPanel implements ActionListener {
    /**
     * Zero rows lets the grid grow by one row per button, in a single column with 2 pixels between
     * rows.
     */
    JPanel _list = new JPanel(new GridLayout(0, 1, 0, 2));

    public HomeTask(OutputConduit conduit) {
        super(conduit);
        setLayout(new BorderLayout());
        setBackground(Color.white);
        JLabel heading = new JLabel(VisualProxy._labels.getString("HomeTaskHeading"));
        heading.setFont(heading.getFont().deriveFont(Font.BOLD, heading.getFont().getSize2D() + 4));
        heading.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        add(heading, BorderLayout.NORTH);
        _list.setBackground(Color.white);
        _list.setBorder(BorderFactory.createEmptyBorder(0, 10, 10, 10));
        JPanel top = new JPanel(new BorderLayout());
        top.setBackground(Color.white);
        // At the north of a BorderLayout the list keeps its preferred height, so the buttons stay
        // together at the top instead of stretching to fill the scroll viewport.
        top.add(_list, BorderLayout.NORTH);
        JScrollPane scroll = new JScrollPane(top);
        scroll.setBorder(null);
        add(scroll, BorderLayout.CENTER);

        Enumeration tasks = TaskEnumerator.getInstance(_conduit).getTasks().elements();
        while (tasks.hasMoreElements()) {
            Task task = (Task) tasks.nextElement();
            // Without this check the home page would link to itself, and tasks the user may not
            // use get no button.
            if (!task.isAccessible() || task.getId().equals("HomeTask"))
                continue;
            JButton link = new JButton(task.getTitle(), task.getIcon());
            // The id travels as the action command for actionPerformed.
            link.setActionCommand(task.getId());
            link.setHorizontalAlignment(SwingConstants.LEFT);
            link.setBorderPainted(false);
            link.setContentAreaFilled(false);
            link.setForeground(new Color(0, 51, 153));
            link.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            link.addActionListener(this);
            _list.add(link);
        }
    }

    public String getTitle() {
        return VisualProxy._labels.getString("Home");
    }

    public void actionPerformed(ActionEvent e) {
        // A new String each time, so the launch is never taken for one already handled.
        eventOccurred(this, new String(e.getActionCommand()), 1);
    }
}
