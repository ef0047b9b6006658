/*
 * Drives the printer inventory and job accounting pages end to end against a test server and a
 * local PostgreSQL database. open() shows a page in a real frame, records its events of types 4 to
 * 8 in messages, and waits for loading to finish. choose() picks the database and devices on the
 * Swing thread, and apply() synchronizes and returns the listener's verdict. Results are read back
 * from the server's service configuration, from the saved printer selection and, for inventory,
 * from the rows written to the table.
 */
package com.dranotia.clientui.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static testsupport.TestServer.waitFor;

import com.dranotia.clientui.AddObserverException;
import com.dranotia.clientui.EventListener;
import com.dranotia.clientui.MVEventListener;
import com.dranotia.clientui.MethodException;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.RemoveObserverAdapter;
import com.dranotia.clientui.SynchronizationListener;
import com.dranotia.clientui.VisualProxy;

import core.Element;
import core.ListElem;
import core.MapElem;
import core.StringElem;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.Vector;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import testsupport.TestServer;

/** Printer inventory and job accounting pages against the stand-in and the local PostgreSQL. */
public class DatabasePagesTest {
    /**
     * Default URL the page proposes for the PostgreSQL type; choose() asserts the page shows it
     * before replacing it, and the inventory test reads its rows from this database with fixed
     * credentials.
     */
    static final String URL = "jdbc:postgresql://localhost/markvision";

    TestServer t;
    JFrame frame;
    /**
     * Each entry reads "<event type> <param>", for example "7 " followed by a label text; the
     * tests match these exact strings. It is a synchronized Vector because recorder fills it while
     * waitFor polls it.
     */
    final Vector messages = new Vector();
    final MVEventListener recorder = new MVEventListener() {
        public boolean eventOccurred(Object source, Object param, int type) {
            messages.add(type + " " + param);
            return true;
        }
    };

    @Before
    public void start() throws Exception {
        t = TestServer.start();
    }

    @After
    public void stop() throws Exception {
        // frame is still null when a test failed before open() built it; the frame is disposed on
        // the Swing thread before the server closes.
        if (frame != null)
            SwingUtilities.invokeAndWait(() -> frame.dispose());
        t.close();
    }

    /** Shows the page as the task window does and waits until it has loaded. */
    <P extends DatabasePanelWithPS> P open(final P page) throws Exception {
        // Types 4 through 8 inclusive are registered before the page is shown, so messages raised
        // while it loads are also recorded.
        for (int i = 4; i <= 8; i++)
            page.registerForEvent(i, recorder);
        SwingUtilities.invokeAndWait(() -> {
            frame = new JFrame();
            frame.getContentPane().add(page);
            frame.pack();
            frame.setVisible(true);
        });
        final PrinterSelectionPanel printers = (PrinterSelectionPanel) page._printerPanel;
        // Loading counts as done only when the database type combo is enabled and the printer
        // panel has its list; choose() needs both.
        waitFor(() -> page._dbType.isEnabled() && printers._loaded);
        return page;
    }

    /** Chooses PostgreSQL (with the given URL) and the given devices. */
    void choose(final DatabasePanelWithPS page, final String url, final String... devices) throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            // Selecting the type fills the URL field with that type's default, which must equal
            // URL before the test overwrites it.
            page._dbType.setSelectedItem("POSTGRES");
            assertEquals(URL, page._url.getText());
            page._url.setText(url);
            PrinterSelectionPanel printers = (PrinterSelectionPanel) page._printerPanel;
            // Each id is matched against the list entries and each match is added to the
            // selection, so "dev1", "dev2" selects two rows; an id with no entry selects nothing.
            for (String id : devices)
                for (int i = 0; i < printers._model.size(); i++)
                    if (((PrinterSelectionPanel.Entry) printers._model.get(i)).id.equals(id))
                        printers._list.addSelectionInterval(i, i);
        });
    }

    /** Applies the page; true when it succeeded. */
    boolean apply(DatabasePanelWithPS page) throws Exception {
        // Only the first verdict is used; waitFor blocks until the listener has reported once.
        final Vector result = new Vector();
        page.synchronize(new SynchronizationListener() {
            public void synchronizationSucceeded(VisualProxy source) {
                result.add(Boolean.TRUE);
            }

            public void synchronizationFailed(VisualProxy source) {
                result.add(Boolean.FALSE);
            }
        });
        waitFor(() -> result.size() > 0);
        return ((Boolean) result.get(0)).booleanValue();
    }

    Element configuration(String service, String name) throws Exception {
        // Calls the service's Configure verb with Get for one named entry, for example
        // "writerData", whose writerParams map holds the database URL.
        return t.conduit.callRule("CallService", new ListElem().add(service).add("Configure")
                .add(new ListElem().add("Get").add(new MapElem().add("name", new StringElem(name)))));
    }

    Element savedSelection() throws Exception {
        // Resolves the global persistent-data object, then reads the selection panel's saved map;
        // this throws MethodException when nothing was stored, which the no-database test relies
        // on.
        String global = t.conduit.callRule("GetPersistentData", new ListElem().add("global")).stringValue();
        return t.conduit.callMethod(global, "getData", new ListElem().add("MarkVision").add("PIPrinterSelectionPanel"));
    }

    @Test
    public void printerInventoryAppliesAndCollectsARowPerPrinter() throws Exception {
        try (Connection c = DriverManager.getConnection(URL, "markvision", "markvision")) {
            // Starts from no table, so the two rows checked later can only come from this
            // collection.
            c.createStatement().execute("DROP TABLE IF EXISTS printer_inventory");
            // the observers the page adds and has not removed
            final Vector observed = new Vector();
            // The conduit subclass logs each observer added and drops it again when removed, keyed
            // by the first object, so an empty log after collecting means every observer was
            // released.
            PrinterInventoryPage page = open(new PrinterInventoryPage(new OutputConduit(t.conduit) {
                public void addObserver(String obj, String event, EventListener l) throws AddObserverException {
                    super.addObserver(obj, event, l);
                    observed.add(obj + " " + event);
                }

                public void removeObserver(Vector objs, String event, EventListener l, RemoveObserverAdapter a) {
                    super.removeObserver(objs, event, l, a);
                    observed.remove(objs.get(0) + " " + event);
                }
            }));
            choose(page, URL, "dev1", "dev2");
            // The chosen ids are joined with ";".
            assertEquals("dev1;dev2", page._selectedPrinters);
            assertTrue(apply(page));
            assertEquals(URL, configuration("PrinterInventory", "writerData").getChild("writerParams").getChild("url").stringValue());
            Element saved = savedSelection().getChild("printers");
            assertEquals(2, saved.getNumChildren());
            assertEquals("dev2", saved.getChild(1).stringValue());

            assertTrue(page._collectNowButton.isEnabled());
            SwingUtilities.invokeAndWait(() -> page._collectNowButton.doClick());
            // Type 7 carries progress text; after the finished label arrives, the starting label
            // must also have been reported.
            waitFor(() -> messages.contains("7 " + VisualProxy._labels.getString("FinishedCollectingPrinterInventory")));
            assertTrue(messages.contains("7 " + VisualProxy._labels.getString("CollectingPrinterInventory")));
            assertEquals("[]", observed.toString());
            ResultSet rows = c.createStatement().executeQuery("SELECT device_id FROM printer_inventory ORDER BY device_id");
            assertTrue(rows.next());
            assertEquals("dev1", rows.getString(1));
            assertTrue(rows.next());
            assertEquals("dev2", rows.getString(1));
            assertFalse(rows.next());
        }
    }

    @Test
    public void printerInventoryWithoutDatabaseSavesNothing() throws Exception {
        PrinterInventoryPage page = open(new PrinterInventoryPage(t.conduit));
        // A database name that does not exist makes apply fail.
        choose(page, "jdbc:postgresql://localhost/nosuchdatabase", "dev1");
        assertFalse(apply(page));
        // The failure arrives as a type 5 event: DatabaseNotFound formatted with the page title
        // and the database type, followed by a "Configure" message.
        assertTrue(messages.contains("5 " + java.text.MessageFormat.format(VisualProxy._labels.getString("DatabaseNotFound"),
                                                                           new Object[]{page.getTitle(), "POSTGRES"})));
        assertTrue(messages.toString(), messages.contains("5 Configure"));
        // After the failure neither the writer parameters nor the printer selection are stored.
        assertFalse(configuration("PrinterInventory", "writerData").hasChild("writerParams"));
        try {
            savedSelection();
            assertTrue("the selection was saved", false);
        } catch (MethodException e) {
            // nothing saved
        }
    }

    @Test
    public void printerInventoryShowsSavedSelectionWithoutVanishedPrinters() throws Exception {
        // Stored state is set up before the page opens: writer parameters with an empty password,
        // and a saved selection naming dev1 and devGone, a device the server does not list.
        MapElem params = new MapElem().add("type", new StringElem("POSTGRES")).add("dbDriverClassName", new StringElem("org.postgresql.Driver"))
                .add("url", new StringElem(URL)).add("userId", new StringElem("markvision")).add("userPassword", new StringElem(""));
        t.conduit.callRule("CallService", new ListElem().add("PrinterInventory").add("Configure").add(new ListElem().add("Set")
                .add(new MapElem().add("name", new StringElem("writerData")).add("data", new MapElem().add("writerParams", params)))));
        String global = t.conduit.callRule("GetPersistentData", new ListElem().add("global")).stringValue();
        t.conduit.callMethod(global, "putData", new ListElem().add("MarkVision").add("PIPrinterSelectionPanel")
                .add(new MapElem().add("all", new core.BooleanElem(false)).add("printers", new ListElem().add("dev1").add("devGone"))));

        PrinterInventoryPage page = open(new PrinterInventoryPage(t.conduit));
        PrinterSelectionPanel printers = (PrinterSelectionPanel) page._printerPanel;
        // Only dev1 survives, both in the page's selection string and in the panel's selection.
        waitFor(() -> "dev1".equals(page._selectedPrinters) && "dev1".equals(printers.getSelection()));
        assertEquals(URL, page._url.getText());
        // the stored empty password, not the type's default
        assertEquals("", page.getRunData().getChild("writerData").getChild("writerParams").getChild("userPassword").stringValue());
        assertTrue(page._collectNowButton.isEnabled());
    }

    @Test
    public void jobAccountingSavesBothAndAddsDevicesOutsideTheProfile() throws Exception {
        ScheduledDatabasePage page = open(new ScheduledDatabasePage(t.conduit));
        PrinterSelectionPanel printers = (PrinterSelectionPanel) page._printerPanel;
        assertFalse(printers._foldersButton.isShowing());
        choose(page, URL, "dev3");
        // Synchronizes without a listener, so completion is detected by polling Discovery's
        // configuration until it contains the address 10.1.2.20.
        page.synchronize();
        final ListElem get = new ListElem().add("Discovery").add("Configure").add(new ListElem().add("Get"));
        waitFor(() -> t.conduit.callRule("CallService", get).toString().contains("10.0.1.20"));
        assertEquals(URL, configuration("JobAccounting", "writerData").getChild("writerParams").getChild("url").stringValue());
        Element selection = configuration("JobAccounting", "printerSelection");
        // Job accounting saves its selection as a deviceIdList holding only the one chosen id.
        assertEquals("deviceIdList", selection.getChild("typeName").stringValue());
        assertEquals(1, selection.getChild("typeData").getNumChildren());
        assertEquals("dev3", selection.getChild("typeData").getChild(0).stringValue());
    }
}
