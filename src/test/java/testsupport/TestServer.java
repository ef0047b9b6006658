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

import java.io.IOException;
import java.nio.file.Files;
import java.util.Hashtable;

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
}
