/*
 * Stand-in for the printer-management server. The real server manages printers over the
 * network and is not rebuilt; this one lets the client run here. It listens on loopback on the
 * port given on its command line (default: the client's Port setting) and answers from an
 * in-memory store seeded from /standin/seed.json.
 *
 *   java standin.StandInServer [port]
 */
package standin;

import com.dranotia.util.ConfigResourceManager;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class StandInServer {
    private final ServerSocket _server;
    public final Store store;

    public StandInServer(int port, Store store) throws IOException {
        this.store = store;
        _server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread t = new Thread(new Runnable() {
            public void run() {
                accept();
            }
        }, "StandInServer");
        t.setDaemon(true);
        t.start();
    }

    public int getPort() {
        return _server.getLocalPort();
    }

    private void accept() {
        try {
            while (true) {
                Socket s = _server.accept();
                Thread t = new Thread(new Session(store, s), "StandInSession");
                t.setDaemon(true);
                t.start();
            }
        } catch (IOException e) {
            // closed
        }
    }

    public void close() throws IOException {
        _server.close();
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0])
                   : Integer.parseInt(ConfigResourceManager.getConfigResource("MarkVision").getValue("Port"));
        StandInServer server = new StandInServer(port, new Store());
        System.out.println("Stand-in server listening on localhost:" + server.getPort());
        Thread.currentThread().join();
    }
}
