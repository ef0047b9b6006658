package com.dranotia.markvision;

import static org.junit.Assert.assertEquals;

import com.dranotia.util.LabelResourceManager;

import core.ListElem;

import javax.swing.SwingUtilities;

import org.junit.Test;

import testsupport.TestServer;

public class MarkVisionFrameTitleTest {
    /** The main window is titled "<ProductName> - <server> / <user>" and follows a rename of the user. */
    @Test
    public void titleFollowsRenameOfUser() throws Exception {
        TestServer t = TestServer.start();
        try {
            String global = t.conduit.callRule("GetPersistentData", new ListElem().add("global")).stringValue();
            t.conduit.callMethod(global, "putData", new ListElem().add("MarkVision").add("DisableSetupDialog").add(true));
            MarkVisionFrame frame = new MarkVisionFrame(t.connection, false);
            String prefix = LabelResourceManager.getLabelResource("Label").getString("ProductName") + " - localhost / ";
            assertEquals(prefix + t.adminName, titleOf(frame, prefix + t.adminName));

            String user = t.conduit.callRule("GetCurrentUser").stringValue();
            t.conduit.callMethod(user, "setName", new ListElem().add("chief"));
            assertEquals(prefix + "chief", titleOf(frame, prefix + "chief"));
            SwingUtilities.invokeAndWait(frame::dispose);
        } finally {
            t.close();
        }
    }

    /** The frame's title once it is the expected one, or after a while. */
    private static String titleOf(MarkVisionFrame frame, String expected) throws Exception {
        final String[] title = new String[1];
        for (int i = 0; i < 100; i++) {
            SwingUtilities.invokeAndWait(() -> title[0] = frame.getTitle());
            if (expected.equals(title[0]))
                break;
            Thread.sleep(50);
        }
        return title[0];
    }
}
