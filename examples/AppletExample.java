import com.dranotia.markvision.MarkVision;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.net.MalformedURLException;
import java.net.URL;

import javax.swing.JFrame;

/**
 * Does the browser's part for the MarkVision applet: a stub whose code base is this machine and
 * whose parameters give the applet's width and height, then init(), and a frame holding the applet.
 */
public class AppletExample {
    public static void main(String[] args) throws MalformedURLException {
        final URL codeBase = new URL("http://localhost/");
        MarkVision applet = new MarkVision();
        applet.setStub(new AppletStub() {
            public boolean isActive() {
                return true;
            }

            public URL getDocumentBase() {
                return codeBase;
            }

            public URL getCodeBase() {
                return codeBase;
            }

            public String getParameter(String name) {
                return name.equals("width") ? "300" : name.equals("height") ? "100" : null;
            }

            public AppletContext getAppletContext() {
                return null;
            }

            public void appletResize(int width, int height) {
            }
        });
        applet.init();

        JFrame frame = new JFrame("MarkVision");
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        frame.getContentPane().add(applet);
        frame.setSize(300, 100);
        frame.setVisible(true);
    }
}
