package testsupport;

import com.dranotia.clientui.CachedOutputConduitAdapter;
import com.dranotia.clientui.DataModelImpl;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.ServerConduit;
import com.dranotia.clientui.conduit.AppLaunchConduit;
import com.dranotia.clientui.conduit.Conduit;
import com.dranotia.clientui.conduit.LocalConduit;
import com.dranotia.clientui.device.DeviceNameConduitAdapter;
import com.dranotia.clientui.messages.CursorManager;
import com.dranotia.clientui.messages.StatusBar;
import com.dranotia.clientui.messages.Throbber;
import com.dranotia.util.ConfigResourceManager;

import core.Element;
import core.ListElem;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.Callable;

import javax.swing.SwingUtilities;

import standin.StandInServer;
import standin.Store;

/**
 * Starts the stand-in server in this process on a free port with a fresh store from the seed,
 * connects a Conduit to it, logs in as the seed's admin user and builds the chain of conduits
 * MarkVisionFrame builds. The user's home folder is a fresh temporary folder, so the local
 * settings of a test run start empty and leave the real ones alone.
 */
public class TestServer {
    public final Store store;
    public final StandInServer server;
    /** The connection to the server, logged in. */
    public final Conduit connection;
    /** The outermost conduit (the Throbber), as the frame's proxies get it. */
    public final OutputConduit conduit;
    public final String adminName;
    public final String adminPassword;

    private static boolean _homeSet;

    private TestServer(int port) throws IOException {
        synchronized (TestServer.class) {
            if (!_homeSet) {
                System.setProperty("user.home", Files.createTempDirectory("mvhome").toString());
                _homeSet = true;
            }
        }
        store = new Store();
        server = new StandInServer(port, store);
        Element accounts = store.seed.getChild("accounts");
        Element admin = store.seed.getChild("users").getChild(accounts.getChild("admin").stringValue());
        adminName = admin.getChild("name").stringValue();
        adminPassword = admin.getChild("password").stringValue();
        connection = new Conduit("localhost", server.getPort(), false, false);
        if (!connection.login(adminName, adminPassword))
            throw new IllegalStateException("the seed's admin can't log in");

        Hashtable conduits = new Hashtable(2);
        ServerConduit appLaunch = new AppLaunchConduit(connection, null);
        conduits.put(appLaunch.getConduitName(), appLaunch);
        ServerConduit localConduit = LocalConduit.getInstance();
        conduits.put(localConduit.getConduitName(), localConduit);
        DataModelImpl dataModel = new DataModelImpl(connection, conduits);
        CachedOutputConduitAdapter cache = new CachedOutputConduitAdapter(dataModel, ConfigResourceManager.getConfigResource("MarkVision"), "Cache");
        DeviceNameConduitAdapter deviceNameAdapter = new DeviceNameConduitAdapter(cache);
        CursorManager cursorManager = CursorManager.createCursorManager(deviceNameAdapter);
        StatusBar bar = new StatusBar(cursorManager);
        conduit = new Throbber(bar);
    }

    public static TestServer start() throws IOException {
        return new TestServer(0);
    }

    /** Starts the server on the given port, e.g. the client's Port setting for the login dialogs. */
    public static TestServer start(int port) throws IOException {
        return new TestServer(port);
    }

    /** A new connection to the same server, not logged in. */
    public Conduit connect() throws IOException {
        return new Conduit("localhost", server.getPort(), false, false);
    }

    public void close() throws IOException {
        conduit.shutDown();
        server.close();
    }

    /** Sets the global DisableSetupDialog, so that a main window opens without the setup wizard. */
    public void disableSetupDialog() throws Exception {
        String global = conduit.callRule("GetPersistentData", new ListElem().add("global")).stringValue();
        conduit.callMethod(global, "putData", new ListElem().add("MarkVision").add("DisableSetupDialog").add(true));
    }

    /** Runs the block on the Swing thread and gives its value; what it throws is thrown here. */
    public static <T> T onEdt(Callable<T> block) throws Exception {
        if (SwingUtilities.isEventDispatchThread())
            return block.call();
        Object[] result = new Object[1];
        Throwable[] failure = new Throwable[1];
        SwingUtilities.invokeAndWait(() -> {
            try {
                result[0] = block.call();
            } catch (Throwable e) {
                failure[0] = e;
            }
        });
        if (failure[0] instanceof Error)
            throw (Error) failure[0];
        if (failure[0] != null)
            throw (Exception) failure[0];
        return (T) result[0];
    }

    public static void onEdt(Runnable block) throws Exception {
        onEdt(() -> {
            block.run();
            return null;
        });
    }

    /**
     * The condition's value once it is neither null nor false, read on the Swing thread every 100 ms
     * (an exception counts as not yet); fails after 15 seconds.
     */
    public static <T> T waitFor(Callable<T> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        Exception last = null;
        while (true) {
            try {
                T value = onEdt(condition);
                if (value != null && !Boolean.FALSE.equals(value))
                    return value;
            } catch (Exception e) {
                last = e;
            }
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out", last);
            Thread.sleep(100);
        }
    }

    /** The first showing window of the type, or null. */
    public static <T extends Window> T window(Class<T> type) {
        for (Window w : Window.getWindows())
            if (type.isInstance(w) && w.isShowing())
                return type.cast(w);
        return null;
    }

    /** The component and all below it of the type, in tree order. */
    public static <T> List<T> all(Component c, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(c))
            found.add(type.cast(c));
        if (c instanceof Container)
            for (Component child : ((Container) c).getComponents())
                found.addAll(all(child, type));
        return found;
    }
}
