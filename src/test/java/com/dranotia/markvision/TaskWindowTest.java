/*
 * Opens the main window against a test server started fresh for each test, then launches task
 * windows and dialogs (Administrative Settings, Printer Speed, About, Help) through the main
 * window's buttons or TaskLaunchManager.launchTask. Each test drives Swing on the event thread and
 * polls with waitFor until the UI or the server's stored values reach the expected state. Values
 * applied in a window are checked on the server through the conduit's rules, and the tests check
 * that closing a window leaves the main window usable. The setup starts the server before the
 * frame opens, and teardown disposes every displayable window before closing the server.
 */
package com.dranotia.markvision;

import static com.dranotia.markvision.MainWindowTest.button;
import static org.junit.Assert.*;
import static testsupport.TestServer.all;
import static testsupport.TestServer.waitFor;
import static testsupport.TestServer.window;

import com.dranotia.clientui.MVSDIContainer;
import com.dranotia.clientui.device.MultiDeviceMultiProxyPage;
import com.dranotia.clientui.device.settings.PrinterSpeedPanel;
import com.dranotia.clientui.messages.MessagePanel;
import com.dranotia.markvision.taskprovision.ProxyTaskProvider;
import com.dranotia.markvision.taskprovision.TaskLaunchManager;
import com.dranotia.markvision.tasks.AboutDialog;
import com.dranotia.util.Spinner;

import java.awt.Window;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.WindowEvent;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import testsupport.TestServer;

/** Task windows and dialogs launched from the main window, against the stand-in server. */
public class TaskWindowTest {
    /**
     * A new server, with its own store, is started for each test, so values applied in one test do
     * not carry over to the next.
     */
    TestServer _t;
    MarkVisionFrame _frame;

    @Before
    public void open() throws Exception {
        _t = TestServer.start();
        _frame = MainWindowTest.openMainFrame(_t);
    }

    @After
    public void close() throws Exception {
        // Disposes leftover task windows and dialogs so that window() in the next test cannot find
        // one from an earlier test.
        for (Window w : Window.getWindows())
            if (w.isDisplayable()) // a second launch's provider builds no window
                SwingUtilities.invokeAndWait(w::dispose);
        _t.close();
    }

    /**
     * Returns only once every Spinner in the window is enabled; allMatch is also true on an empty
     * list, so a window that has no spinners yet also passes.
     */
    Window openAdminSettings() throws Exception {
        SwingUtilities.invokeAndWait(() -> button(_frame.getContentPane(), "Administrative Settings").doClick());
        waitFor(() -> window(ProxyTaskProvider.class) != null
            && all(window(ProxyTaskProvider.class), Spinner.class).stream().allMatch(Spinner::isEnabled));
        return window(ProxyTaskProvider.class);
    }

    @Test
    public void adminSettingsAreReadChangedAppliedAndReadBack() throws Exception {
        Window task = openAdminSettings();
        List<Spinner> spinners = all(task, Spinner.class);
        // The first spinner reads 5 from the seed; as the checks below show, the server holds this
        // value times 60 (7 is applied as 420).
        assertEquals(5, spinners.get(0).getValue());
        assertFalse(button(task, "Apply").isEnabled());
        // Typing a new value marks the page changed and complete: Apply is enabled.
        SwingUtilities.invokeAndWait(() -> all(spinners.get(0), JTextField.class).get(0).setText("7"));
        // Out-of-range text becomes the nearest limit when the focus leaves it (alert re-registration: 1-96).
        JTextField alert = all(spinners.get(2), JTextField.class).get(0);
        SwingUtilities.invokeAndWait(() -> alert.setText("99"));
        // Calls each focus listener's focusLost directly instead of moving real focus, so the
        // clamping runs without needing a focused window.
        SwingUtilities.invokeAndWait(() -> {
            for (FocusListener l : alert.getFocusListeners())
                l.focusLost(new FocusEvent(alert, FocusEvent.FOCUS_LOST));
        });
        waitFor(() -> button(task, "Apply").isEnabled());
        SwingUtilities.invokeAndWait(() -> button(task, "Apply").doClick());
        // The two values as the server stores them: 7 × 60 = 420 for the ping interval, and 96 (99
        // clamped to the 1–96 range) for alert re-registration.
        waitFor(() -> _t.conduit.callRule("StatusPingInterval").intValue() == 420
            && _t.conduit.callRule("AlertReregistrationInterval").intValue() == 96);

        // Closing the task window leaves the main window working.
        SwingUtilities.invokeAndWait(() -> task.dispatchEvent(new WindowEvent(task, WindowEvent.WINDOW_CLOSING)));
        // Dispatching WINDOW_CLOSING returns before the window is gone, so this waits until it is
        // disposed.
        waitFor(() -> !task.isDisplayable());
        SwingUtilities.invokeAndWait(() -> button(_frame.getContentPane(), "Printer Speed").doClick());
        // A showing label with this text means the Printer Speed page of the main window came up
        // after the click.
        waitFor(() -> all(_frame.getContentPane(), JLabel.class).stream()
            .anyMatch(l -> l.isShowing() && l.getText().equals("Select one or more devices in the list.")));

        // Opened again, the page reads the applied value back.
        Window again = openAdminSettings();
        // Reopened, the page turns the server's 420 back into 7.
        assertEquals(7, all(again, Spinner.class).get(0).getValue());
    }

    /** A spinner whose range starts below zero keeps the minus sign of a value set on it. */
    @Test
    public void spinnerWithANegativeMinimumKeepsNegativeValues() throws Exception {
        // The Spinner is built and read on the Swing thread; the cast unboxes the result so that
        // assertEquals compares ints.
        assertEquals(-5, (int) TestServer.onEdt(() -> {
            Spinner spinner = new Spinner(-10, 10);
            spinner.setValue(-5);
            return spinner.getValue();
        }));
    }

    @Test
    public void aSecondLaunchReusesTheWindowAndClosingAsksToApplyTheChanges() throws Exception {
        Window task = openAdminSettings();
        SwingUtilities.invokeAndWait(() -> TaskLaunchManager.launchTask("AdminSettings"));
        // Only displayable windows are counted, so a provider built by the second launch without a
        // window does not count.
        assertEquals(1, java.util.Arrays.stream(Window.getWindows())
            .filter(w -> w instanceof ProxyTaskProvider && w.isDisplayable()).count());

        SwingUtilities.invokeAndWait(() -> all(all(task, Spinner.class).get(0), JTextField.class).get(0).setText("9"));
        waitFor(() -> button(task, "Apply").isEnabled());
        // invokeLater rather than invokeAndWait: the question shown on closing would block the
        // event thread, so the test thread must stay free to answer it on the next line.
        SwingUtilities.invokeLater(() -> task.dispatchEvent(new WindowEvent(task, WindowEvent.WINDOW_CLOSING)));
        MainWindowCloseTest.answer(javax.swing.JOptionPane.YES_OPTION);
        // 9 × 60 = 540, the value stored when the answer applies the change.
        waitFor(() -> !task.isDisplayable() && _t.conduit.callRule("StatusPingInterval").intValue() == 540);
    }

    @Test
    public void sdiTaskWindowShowsTheChildPageForTheSelectedDevice() throws Exception {
        SwingUtilities.invokeAndWait(() -> TaskLaunchManager.launchTask("PrinterSpeedWindow"));
        // Five list entries mean the device list is filled; the device page is not shown until one
        // is selected.
        waitFor(() -> window(ProxyTaskProvider.class) != null
            && all(window(ProxyTaskProvider.class), JList.class).get(0).getModel().getSize() == 5);
        Window task = window(ProxyTaskProvider.class);
        assertEquals(1, all(task, MVSDIContainer.class).size());
        SwingUtilities.invokeAndWait(() -> all(task, JList.class).get(0).setSelectedIndex(0));
        // The child page appears only after the selection, together with a PrinterSpeedPanel whose
        // text contains "per".
        waitFor(() -> all(task, MultiDeviceMultiProxyPage.class).size() == 1
            && all(task, PrinterSpeedPanel.class).size() == 1
            && all(task, PrinterSpeedPanel.class).get(0).getText().contains("per"));
    }

    @Test
    public void aboutShowsVersionBuildAndMemory() throws Exception {
        // Launched with invokeLater so the test thread keeps polling even if the dialog blocks the
        // event thread while it is shown.
        SwingUtilities.invokeLater(() -> TaskLaunchManager.launchTask("About"));
        waitFor(() -> window(AboutDialog.class) != null);
        // The second text area, in component-tree order, holds the tab-separated details.
        String details = all(window(AboutDialog.class), JTextArea.class).get(1).getText();
        // Passing details as the message makes a failure show the whole text.
        assertTrue(details, details.startsWith("Version\t1.0\nBuild\t1.0.0.1\nTotal memory\t"));
        assertTrue(details.contains("java.version"));
    }

    /** The About dialog opens without its splash image, as a header with no icon. */
    @Test
    public void aboutOpensWithoutItsSplashImage() throws Exception {
        // Paths.get of the resource URI works only when the resources are files on disk, not
        // inside a jar.
        Path splash = Paths.get(AboutDialog.class.getResource("/graphics/splash.gif").toURI());
        Path hidden = splash.resolveSibling("splash.gif.hidden");
        Files.move(splash, hidden);
        try {
            SwingUtilities.invokeLater(() -> TaskLaunchManager.launchTask("About"));
            waitFor(() -> window(AboutDialog.class) != null);
        } finally {
            // Restoring the image in finally keeps it in place for later tests even if the wait
            // times out.
            Files.move(hidden, splash);
        }
    }

    @Test
    public void helpWithoutABrowserReportsErrorLoadingURL() throws Exception {
        SwingUtilities.invokeAndWait(() -> TaskLaunchManager.launchTask("Help"));
        // Column 2 of the main window's message table holds the message text.
        JTable messages = all((MessagePanel) _frame._messagePanel, JTable.class).get(0);
        waitFor(() -> messages.getRowCount() == 1);
        assertEquals("Error loading URL: http://localhost:9180/markvision/help/index.html", messages.getValueAt(0, 2));
    }
}
