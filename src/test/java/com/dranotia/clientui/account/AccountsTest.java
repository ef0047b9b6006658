/*
 * Each test starts a TestServer, opens task windows through SDIProxyTaskProvider on the event
 * thread, and uses waitFor until the UI or the server shows the expected state. Components are
 * found by walking the container tree depth-first, and buttons are matched by a prefix of their
 * text. Server state is read back through conduit.callMethod. Every opened window is recorded so
 * that stop can dispose of it before the server closes.
 */
package com.dranotia.clientui.account;

import static org.junit.Assert.assertEquals;
import static testsupport.TestServer.waitFor;

import com.dranotia.clientui.MVPanel;
import com.dranotia.markvision.taskprovision.SDIProxyTaskProvider;
import com.dranotia.markvision.taskprovision.TaskEnumerator;

import core.ElementIterator;
import core.ListElem;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import testsupport.TestServer;

/**
 * The three accounts task windows, opened from MarkVision.properties by SDIProxyTaskProvider as
 * the main window opens them, and driven through their lists, fields, check boxes and Apply.
 */
public class AccountsTest {
    TestServer t;
    final List<SDIProxyTaskProvider> windows = new ArrayList<SDIProxyTaskProvider>();

    @Before
    public void start() throws Exception {
        t = TestServer.start();
    }

    @After
    public void stop() throws Exception {
        // Disposal runs on the event thread and finishes before the server is closed.
        SwingUtilities.invokeAndWait(() -> windows.forEach(Window::dispose));
        t.close();
    }

    /** Opens the task's window and selects the list entry shown as name. */
    SDIProxyTaskProvider open(String task, String name) throws Exception {
        SDIProxyTaskProvider window = new SDIProxyTaskProvider();
        windows.add(window);
        // The task starts on the event thread, with a new JFrame and an empty anonymous MVPanel
        // subclass.
        SwingUtilities.invokeAndWait(() -> window.activateTask(t.conduit, TaskEnumerator.getInstance(t.conduit).getTask(task),
                                                               new JFrame(), new MVPanel(t.conduit) {}));
        // Waits for the entry to appear, because indexOf would otherwise give -1 and selecting -1
        // clears the selection.
        waitFor(() -> entries(window).contains(name));
        SwingUtilities.invokeAndWait(() -> {
            // An empty prefix matches any text, and non-button components ignore the text anyway,
            // so this is the first JList in the window.
            JList list = find(window, JList.class, "");
            list.setSelectedIndex(entries(window).indexOf(name));
        });
        return window;
    }

    static List<String> entries(Container c) {
        List<String> names = new ArrayList<String>();
        JList list = find(c, JList.class, "");
        for (int i = 0; i < list.getModel().getSize(); i++)
            names.add(list.getModel().getElementAt(i).toString());
        return names;
    }

    /** The first component of the class whose text starts with the given text. */
    static <T> T find(Container c, Class<T> type, String text) {
        for (Component x : c.getComponents()) {
            // Non-buttons match on type alone, and buttons also need the text prefix; "Printers"
            // does not match "Print Servers", but a shorter prefix could match either, whichever
            // comes first.
            if (type.isInstance(x) && (!(x instanceof AbstractButton) || ((AbstractButton) x).getText().startsWith(text)))
                return type.cast(x);
            if (x instanceof Container) {
                // Depth-first search: the first match found inside a child container wins over
                // later siblings.
                T found = find((Container) x, type, text);
                if (found != null)
                    return found;
            }
        }
        return null;
    }

    static AbstractButton button(Container c, String text) {
        return find(c, AbstractButton.class, text);
    }

    void click(Container c, String text) throws Exception {
        // The button can appear or become enabled later, so both are awaited, and the button is
        // looked up again on the event thread.
        waitFor(() -> button(c, text) != null && button(c, text).isEnabled());
        SwingUtilities.invokeAndWait(() -> button(c, text).doClick());
    }

    String group(String name) throws Exception {
        // Scans every group id for one whose name equals the given name, and returns null if there
        // is none.
        for (ElementIterator i = t.conduit.callMethod("accounts", "getGroups").iterator(); i.hasNext();) {
            String id = i.next().stringValue();
            if (t.conduit.callMethod(id, "getName").stringValue().equals(name))
                return id;
        }
        return null;
    }

    String call(String obj, String method) throws Exception {
        return t.conduit.callMethod(obj, method).stringValue();
    }

    @Test
    public void groupIsCreatedWithUniqueNameAndFoldersThenRenamedEverywhere() throws Exception {
        // Opened first so that its buttons can later show the renamed group.
        SDIProxyTaskProvider members = open("UserGroupMembership", "operator");
        SDIProxyTaskProvider groups = open("UserGroups", "<New group>");
        waitFor(() -> button(groups, "Printers") != null);
        SwingUtilities.invokeAndWait(() -> find(groups, JTextField.class, "").setText("Operators"));
        click(groups, "Printers");
        click(groups, "Apply");
        // The typed name Operators comes back made unique as Operators (2).
        waitFor(() -> entries(groups).contains("Operators (2)"));
        String id = group("Operators (2)");
        // the group's folders are added after the group itself
        waitFor(() -> call(id, "getFolders").equals("[rootFolder1]"));

        SwingUtilities.invokeAndWait(() -> find(groups, JTextField.class, "").setText("Sales"));
        click(groups, "Print Servers");
        click(groups, "Apply");
        // The rename replaces the list entry instead of adding a second one.
        waitFor(() -> entries(groups).contains("Sales") && !entries(groups).contains("Operators (2)"));
        assertEquals("Sales", call(id, "getName"));
        // Checking Print Servers adds rootFolder2 next to the existing rootFolder1.
        waitFor(() -> call(id, "getFolders").equals("[rootFolder1, rootFolder2]"));
        waitFor(() -> button(members, "Sales") != null);

        // "<New group>" chosen again starts another group
        SwingUtilities.invokeAndWait(() -> find(groups, JList.class, "").setSelectedIndex(0));
        waitFor(() -> find(groups, JTextField.class, "").getText().equals("New Group"));
        SwingUtilities.invokeAndWait(() -> find(groups, JTextField.class, "").setText("Finance"));
        click(groups, "Apply");
        waitFor(() -> entries(groups).containsAll(List.of("Sales", "Finance")));
    }

    @Test
    public void usersGroupIsShownAndChanged() throws Exception {
        SDIProxyTaskProvider members = open("UserGroupMembership", "operator");
        waitFor(() -> entries(members).equals(List.of("admin", "operator", "guest")));
        // user2 (operator) starts in the Operators group.
        waitFor(() -> button(members, "Operators") != null && button(members, "Operators").isSelected());
        click(members, "Administrators");
        click(members, "Apply");
        // After Administrators and Apply, user2 belongs to group1 only.
        waitFor(() -> call("user2", "getGroups").equals("[group1]"));
    }

    @Test
    public void userFolderAccessShowsInheritedFoldersFollowingTheGroup() throws Exception {
        SDIProxyTaskProvider access = open("UserFolderAccess", "operator");
        // The folder comes from the user's group, so it is shown selected but cannot be changed.
        waitFor(() -> button(access, "Print Servers") != null && !button(access, "Print Servers").isEnabled()
              && button(access, "Print Servers").isSelected());
        // Changed on the server directly; the open window picks it up without being reopened.
        t.conduit.callMethod("group2", "removeFolder", new ListElem().add("rootFolder2"));
        waitFor(() -> button(access, "Print Servers").isEnabled() && !button(access, "Print Servers").isSelected());
        click(access, "Print Servers");
        click(access, "Apply");
        // Once chosen explicitly, rootFolder2 is in user2's own folders.
        waitFor(() -> call("user2", "getFolders").equals("[rootFolder2]"));
    }
}
