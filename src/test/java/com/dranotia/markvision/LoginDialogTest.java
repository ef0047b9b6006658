package com.dranotia.markvision;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.dranotia.util.ConfigResourceManager;
import com.dranotia.util.LabelResourceManager;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.junit.Test;

import testsupport.TestServer;

public class LoginDialogTest {
    /** The login as MarkVision runs it: a wrong password is refused, the right one logs in. */
    @Test
    public void wrongPasswordRefusedRightOneAccepted() throws Exception {
        TestServer t = startOnClientPort();
        try {
            final SingleServerLoginDialog[] login = new SingleServerLoginDialog[1];
            Thread thread = new Thread(() -> login[0] = new SingleServerLoginDialog("localhost", false, false));
            thread.start();

            JDialog dialog = waitFor("UserName");
            type(dialog, "UserName", t.adminName);
            type(dialog, "Password", "not" + t.adminPassword);
            click(dialog, "Ok");
            JOptionPane refusal = optionPane();
            assertEquals(LabelResourceManager.getLabelResource("Label").getString("LoginRefused"), refusal.getMessage());
            SwingUtilities.invokeAndWait(() -> SwingUtilities.getWindowAncestor(refusal).dispose());
            assertTrue(dialog.isShowing());

            type(dialog, "Password", t.adminPassword);
            click(dialog, "Ok");
            thread.join(10000);
            assertTrue(login[0].loginSuccessful());
            assertEquals(t.store.seed.getChild("accounts").getChild("admin").stringValue(),
                         login[0].getConduit().callRule("GetCurrentUser", null).stringValue());
            login[0].getConduit().close();
        } finally {
            t.close();
        }
    }

    /** A server that can't be reached: a message, and the login fails (MarkVision then exits). */
    @Test
    public void unreachableServerFails() throws Exception {
        final SingleServerLoginDialog[] login = new SingleServerLoginDialog[1];
        Thread thread = new Thread(() -> login[0] = new SingleServerLoginDialog("127.0.0.2", false, false));
        thread.start();
        JOptionPane message = optionPane();
        assertTrue(String.valueOf(message.getMessage()).contains("127.0.0.2"));
        SwingUtilities.invokeAndWait(() -> SwingUtilities.getWindowAncestor(message).dispose());
        thread.join(10000);
        assertFalse(login[0].loginSuccessful());
    }

    /** The dialog connects to the client's Port setting; another run may hold it for a while. */
    private static TestServer startOnClientPort() throws Exception {
        int port = Integer.parseInt(ConfigResourceManager.getConfigResource("MarkVision").getValue("Port"));
        for (int i = 0; ; i++) {
            try {
                return TestServer.start(port);
            } catch (java.net.BindException e) {
                if (i == 60)
                    throw e;
                Thread.sleep(1000);
            }
        }
    }

    private static JDialog waitFor(String componentName) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            for (Window w : Window.getWindows())
                if (w.isShowing() && w instanceof JDialog && find(w, componentName) != null)
                    return (JDialog) w;
            Thread.sleep(50);
        }
        throw new AssertionError("no dialog with " + componentName);
    }

    private static JOptionPane optionPane() throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            for (Window w : Window.getWindows())
                if (w.isShowing() && w instanceof JDialog && ((JDialog) w).getContentPane().getComponentCount() > 0
                    && ((JDialog) w).getContentPane().getComponent(0) instanceof JOptionPane)
                    return (JOptionPane) ((JDialog) w).getContentPane().getComponent(0);
            Thread.sleep(50);
        }
        throw new AssertionError("no message shown");
    }

    private static Component find(Container c, String name) {
        for (Component child : c.getComponents()) {
            if (name.equals(child.getName()))
                return child;
            if (child instanceof Container) {
                Component found = find((Container) child, name);
                if (found != null)
                    return found;
            }
        }
        return null;
    }

    private static void type(JDialog dialog, String field, String text) throws Exception {
        JTextComponent c = (JTextComponent) find(dialog, field);
        assertNotNull(field, c);
        SwingUtilities.invokeAndWait(() -> c.setText(text));
    }

    /** Clicks later, since a refusal's message blocks the click until it closes. */
    private static void click(JDialog dialog, String button) {
        AbstractButton b = (AbstractButton) find(dialog, button);
        assertNotNull(button, b);
        SwingUtilities.invokeLater(b::doClick);
    }
}
