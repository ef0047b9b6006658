package com.dranotia.markvision;

import static com.dranotia.markvision.LoginDialogTest.close;
import static com.dranotia.markvision.LoginDialogTest.optionPane;
import static org.junit.Assert.*;
import static testsupport.TestServer.waitFor;

import com.dranotia.clientui.conduit.Conduit;
import com.dranotia.clientui.conduit.LocalConduit;

import core.ListElem;

import java.awt.Component;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.plaf.basic.BasicSplitPaneUI;

import org.junit.Test;

import testsupport.TestServer;

public class MainWindowCloseTest {
    /**
     * Closing asks first while the user's ConfirmProgramClose is true and not when it is false;
     * size, place and divider of a window smaller than the screen are kept and restored at the next start.
     */
    @Test
    public void closeAsksWhenTheUserSaysSoAndTheNextStartRestoresTheWindow() throws Exception {
        TestServer t = TestServer.start();
        try {
            t.disableSetupDialog();
            confirmClose(t.connection, true);
            MarkVisionFrame frame = new MarkVisionFrame(t.connection, false);
            waitFor(frame::isShowing);
            SwingUtilities.invokeAndWait(() -> frame.setBounds(30, 40, 500, 380));
            SwingUtilities.invokeAndWait(() -> {
                frame.validate();
                frame._split.setDividerLocation(200);
                Component divider = ((BasicSplitPaneUI) frame._split.getUI()).getDivider();
                divider.dispatchEvent(new MouseEvent(divider, MouseEvent.MOUSE_RELEASED, 0, 0, 1, 1, 1, false));
            });
            double divider = frame._dividerLocation;
            assertNotEquals(MarkVisionFrame.DIVIDER_LOCATION, divider, 0.01);

            close(frame);
            answer(JOptionPane.NO_OPTION);
            Thread.sleep(500);
            assertTrue(frame.isDisplayable());
            close(frame);
            answer(JOptionPane.YES_OPTION);
            waitFor(() -> !frame.isDisplayable() && LocalConduit.getInstance().getData("LocalSettings.MarkVision") != null);

            Conduit again = t.connect();
            assertTrue(again.login(t.adminName, t.adminPassword));
            confirmClose(again, false);
            MarkVisionFrame next = new MarkVisionFrame(again, false);
            waitFor(next::isShowing);
            assertEquals(new Rectangle(30, 40, 500, 380), next.getBounds());
            assertEquals(divider, next._dividerLocation, 0);
            close(next);
            waitFor(() -> !next.isDisplayable());
        } finally {
            t.close();
        }
    }

    /** Answers the question shown. */
    static void answer(int option) throws Exception {
        JOptionPane question = optionPane();
        // Once shown, the dialog resets the pane's value (a componentShown event, posted while the
        // shower holds the tree lock): the answer is queued after it.
        synchronized (question.getTreeLock()) {
        }
        SwingUtilities.invokeAndWait(() -> question.setValue(option));
    }

    private static void confirmClose(Conduit c, boolean confirm) throws Exception {
        String user = c.callRule("GetPersistentData", new ListElem().add("user")).stringValue();
        c.callMethod(user, "putData", new ListElem().add("MarkVision").add("PersonalSettings.ConfirmProgramClose").add(confirm));
    }
}
