/*
 * Drives the MarkVision login dialogs and the applet end to end against a TestServer. Each
 * dialog's constructor runs on its own thread, because it returns only after the dialog is
 * answered. The test meanwhile finds the showing windows by component name, types into fields and
 * clicks buttons on the event dispatch thread. Helpers poll Window.getWindows() through
 * TestServer.waitFor to find a dialog or an option pane. Servers the dialog must reach are started
 * on the port set in the client's MarkVision configuration, retrying while that port is held.
 */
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
import java.awt.event.WindowEvent;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.URL;
import java.nio.file.Files;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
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
            // The one-element array hands the finished dialog from the lambda back to the test
            // thread, which reads it only after join.
            Thread thread = new Thread(() -> login[0] = new SingleServerLoginDialog("localhost", false, false));
            thread.start();

            // Waits until some showing JDialog holds a component named "UserName", which is the
            // login dialog.
            JDialog dialog = waitFor("UserName");
            type(dialog, "UserName", t.adminName);
            type(dialog, "Password", "not" + t.adminPassword);
            click(dialog, "Ok");
            // The refusal comes as a JOptionPane in its own dialog whose message must equal the
            // LoginRefused label. Once it is disposed, the login dialog must still be open for a
            // second try.
            JOptionPane refusal = optionPane();
            assertEquals(LabelResourceManager.getLabelResource("Label").getString("LoginRefused"), refusal.getMessage());
            SwingUtilities.invokeAndWait(() -> SwingUtilities.getWindowAncestor(refusal).dispose());
            assertTrue(dialog.isShowing());

            type(dialog, "Password", t.adminPassword);
            click(dialog, "Ok");
            // The constructor returns once the second attempt succeeds; join waits at most ten
            // seconds.
            thread.join(10000);
            assertTrue(login[0].loginSuccessful());
            // The new conduit's current user must be the seed's admin account entry, so the
            // session belongs to the account that logged in.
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
        // No login dialog comes first here: the first window is the message, and it must name the
        // host that could not be reached.
        JOptionPane message = optionPane();
        assertTrue(String.valueOf(message.getMessage()).contains("127.0.0.2"));
        SwingUtilities.invokeAndWait(() -> SwingUtilities.getWindowAncestor(message).dispose());
        thread.join(10000);
        assertFalse(login[0].loginSuccessful());
    }

    /** MarkVision with no server name: the server is typed, then picked from the list next time; each login as above. */
    @Test
    public void multiServerDialogLogsInToATypedThenAPickedServer() throws Exception {
        TestServer t = startOnClientPort();
        try {
            // Both runs share one server, so their order matters. The first run types the host
            // into the combo box's editor. The second expects the dialog to offer it as the first
            // list entry.
            for (int run = 0; run < 2; run++) {
                final MultiServerLoginDialog[] login = new MultiServerLoginDialog[1];
                Thread thread = new Thread(() -> login[0] = new MultiServerLoginDialog(false, false));
                thread.start();
                JDialog servers = waitFor("Server");
                JComboBox box = (JComboBox) find(servers, "Server");
                if (run == 0)
                    SwingUtilities.invokeAndWait(() -> box.getEditor().setItem("localhost"));
                else {
                    assertEquals("localhost", box.getItemAt(0));
                    SwingUtilities.invokeAndWait(() -> box.setSelectedItem(box.getItemAt(0)));
                }
                click(servers, "Ok");
                // After the server is chosen, the same user name and password dialog appears as in
                // the single-server case.
                logIn(t);
                thread.join(10000);
                assertTrue(login[0].loginSuccessful());
                login[0].getConduit().close();
            }
        } finally {
            t.close();
        }
    }

    /** -l writes the session to a log file in the user's home folder; -t traces the protocol. */
    @Test
    public void logAndTraceRecordTheSession() throws Exception {
        TestServer t = startOnClientPort();
        // System.err is swapped for a buffer so the protocol trace can be read. The finally block
        // restores the original stream even when a step fails.
        PrintStream err = System.err;
        ByteArrayOutputStream traced = new ByteArrayOutputStream();
        try {
            System.setErr(new PrintStream(traced, true));
            final SingleServerLoginDialog[] login = new SingleServerLoginDialog[1];
            // The two true arguments turn on the log and the trace, the -l and -t options.
            Thread thread = new Thread(() -> login[0] = new SingleServerLoginDialog("localhost", true, true));
            thread.start();
            logIn(t);
            thread.join(10000);
            // One rule call after login, so that both the log and the trace contain
            // "GetCurrentUser".
            login[0].getConduit().callRule("GetCurrentUser", null);
            login[0].getConduit().close();
        } finally {
            System.setErr(err);
            t.close();
        }
        // Looks in the home folder for files named MarkVision-*.log and requires exactly one, so
        // the folder must hold no other such file.
        File[] logs = new File(System.getProperty("user.home")).listFiles((d, n) -> n.startsWith("MarkVision-") && n.endsWith(".log"));
        assertEquals(1, logs.length);
        String log = new String(Files.readAllBytes(logs[0].toPath()));
        assertTrue(log, log.contains("logged in as " + t.adminName) && log.contains("GetCurrentUser") && log.contains("session closed"));
        // The trace marks calls with "-> ".
        assertTrue(traced.toString().contains("-> ") && traced.toString().contains("GetCurrentUser"));
    }

    /** The applet as a browser runs it: init logs in at once; once that frame is closed, Start opens a new session. */
    @Test
    public void appletLogsInAtInitAndStartOpensANewSession() throws Exception {
        TestServer t = startOnClientPort();
        try {
            // Keeps the setup wizard from opening with the main frame, so only the login dialog
            // has to be answered.
            t.disableSetupDialog();
            MarkVision applet = applet();
            // init runs on its own thread because it logs in at once and waits on the login
            // dialog.
            Thread init = new Thread(applet::init);
            init.start();
            logIn(t);
            init.join(10000);
            MarkVisionFrame first = applet._frame;
            assertNotNull(first);
            // While a frame is open, the launch button stays disabled.
            assertFalse(applet._launchButton.isEnabled());

            TestServer.waitFor(first::isShowing);
            // After the frame closes, the applet must clear _frame and enable the button before
            // Start can be clicked.
            close(first);
            TestServer.waitFor(() -> applet._launchButton.isEnabled() && applet._frame == null);
            // The click starts a second login, answered the same way, which must lead to a new
            // showing frame.
            SwingUtilities.invokeAndWait(applet._launchButton::doClick);
            logIn(t);
            TestServer.waitFor(() -> applet._frame != null && applet._frame.isShowing());
            MarkVisionFrame second = applet._frame;
            close(second);
            // The second frame must be disposed (not displayable) and the button enabled again.
            TestServer.waitFor(() -> applet._launchButton.isEnabled() && !second.isDisplayable());
        } finally {
            t.close();
        }
    }

    /** The applet's first login cancelled: Start is offered at once. */
    @Test
    public void appletWhoseFirstLoginIsCancelledOffersStart() throws Exception {
        TestServer t = startOnClientPort();
        try {
            MarkVision applet = applet();
            Thread init = new Thread(applet::init);
            init.start();
            click(waitFor("UserName"), "Cancel");
            init.join(10000);
            // A cancelled login leaves the launch button enabled by the time init returns.
            assertTrue(applet._launchButton.isEnabled());
        } finally {
            t.close();
        }
    }

    /** The applet as a browser holds it, on this machine. */
    private static MarkVision applet() throws Exception {
        // The stub gives localhost as code and document base and 300 by 100 for width and height.
        // It returns null for any other parameter and for the applet context.
        MarkVision applet = new MarkVision();
        URL codeBase = new URL("http://localhost/");
        applet.setStub(new AppletStub() {
            public boolean isActive() { return true; }
            public URL getDocumentBase() { return codeBase; }
            public URL getCodeBase() { return codeBase; }
            public String getParameter(String name) { return name.equals("width") ? "300" : name.equals("height") ? "100" : null; }
            public AppletContext getAppletContext() { return null; }
            public void appletResize(int width, int height) { }
        });
        return applet;
    }

    /**
     * Dispatches the same WINDOW_CLOSING event a user's close click raises, so the window's own
     * close handling runs. MainWindowCloseTest uses it too.
     */
    static void close(Window w) throws Exception {
        SwingUtilities.invokeAndWait(() -> w.dispatchEvent(new WindowEvent(w, WindowEvent.WINDOW_CLOSING)));
    }

    /** Answers the login dialog with the seed's admin. */
    private static void logIn(TestServer t) throws Exception {
        JDialog dialog = waitFor("UserName");
        type(dialog, "UserName", t.adminName);
        type(dialog, "Password", t.adminPassword);
        click(dialog, "Ok");
    }

    /** The dialog connects to the client's Port setting; another run may hold it for a while. */
    private static TestServer startOnClientPort() throws Exception {
        // The port comes from the MarkVision config's Port value, so a dialog connecting to
        // localhost reaches this server.
        int port = Integer.parseInt(ConfigResourceManager.getConfigResource("MarkVision").getValue("Port"));
        // Retries a bind failure once a second. The 61st failure (i == 60) rethrows the
        // BindException, so the wait lasts about a minute.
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

    /**
     * Returns the first showing JDialog with a component of this name; the lambda gives null while
     * there is none.
     */
    private static JDialog waitFor(String componentName) throws Exception {
        return TestServer.waitFor(() -> {
            for (Window w : Window.getWindows())
                if (w.isShowing() && w instanceof JDialog && find(w, componentName) != null)
                    return (JDialog) w;
            return null;
        });
    }

    /**
     * A dialog counts as an option pane's when the first component of its content pane is a
     * JOptionPane.
     */
    static JOptionPane optionPane() throws Exception {
        return TestServer.waitFor(() -> {
            for (Window w : Window.getWindows())
                if (w.isShowing() && w instanceof JDialog && ((JDialog) w).getContentPane().getComponentCount() > 0
                    && ((JDialog) w).getContentPane().getComponent(0) instanceof JOptionPane)
                    return (JOptionPane) ((JDialog) w).getContentPane().getComponent(0);
            return null;
        });
    }

    /**
     * Depth-first search by getName: the first match in component order wins, and null is returned
     * when none matches.
     */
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
        // Fails with the field's name if it is absent. setText runs on the event dispatch thread
        // and is waited for.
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
