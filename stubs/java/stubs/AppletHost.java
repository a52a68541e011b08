/*
 * Hosts an applet from the command line in place of a browser: parameters come from name=value
 * arguments, and each line of standard input names a public method to call.
 */
package stubs;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Image;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

/**
 * Stand-in for the browser that hosts an applet. Usage: AppletHost CLASS [name=value ...]. It
 * shows the applet in a window, calls init() and start() with those parameters, then reads lines
 * "method [argument]" from standard input and calls that public method as a page's script would,
 * printing "= " and what it returns (or "! " and the error); at the end of input it calls stop()
 * and destroy().
 */
public final class AppletHost implements AppletStub, AppletContext {
    private final Map<String, String> parameters;
    private JFrame frame;

    public AppletHost(Map<String, String> parameters) {
        this.parameters = parameters;
    }

    public static void main(String[] args) throws Exception {
        AppletHost host = new AppletHost(new HashMap<>());
        for (int i = 1; i < args.length; i++) {
            int eq = args[i].indexOf('=');
            host.parameters.put(args[i].substring(0, eq), args[i].substring(eq + 1));
        }
        Applet applet = (Applet) Class.forName(args[0]).getDeclaredConstructor().newInstance();
        applet.setStub(host);
        SwingUtilities.invokeAndWait(() -> {
            host.frame = new JFrame(args[0]);
            host.frame.add(applet);
            host.frame.setSize(480, 200);
            host.frame.setVisible(true);
        });
        applet.init();
        applet.start();
        SwingUtilities.invokeAndWait(host.frame::validate);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null;) {
            if (!line.trim().isEmpty()) {
                System.out.println(call(applet, line.trim()));
            }
        }
        applet.stop();
        applet.destroy();
        SwingUtilities.invokeAndWait(host.frame::dispose);
        System.exit(0);
    }

    static String call(Applet applet, String line) {
        int space = line.indexOf(' ');
        String name = space < 0 ? line : line.substring(0, space);
        Object[] arguments = space < 0 ? new Object[0] : new Object[] {line.substring(space + 1).trim()};
        try {
            for (Method method : applet.getClass().getMethods()) {
                if (method.getName().equals(name) && method.getParameterCount() == arguments.length) {
                    Object result = method.invoke(applet, arguments);
                    return "= " + (result == null ? "" : result);
                }
            }
            return "! no method " + name;
        } catch (InvocationTargetException e) {
            return "! " + e.getCause();
        } catch (Exception e) {
            return "! " + e;
        }
    }

    /**
     * Always reports active, even before start() and after stop(), unlike the AppletStub contract,
     * under which an applet is active only between them.
     */
    public boolean isActive() {
        return true;
    }

    public URL getDocumentBase() {
        return getCodeBase();
    }

    public URL getCodeBase() {
        try {
            return new File(System.getProperty("user.dir")).toURI().toURL();
        } catch (MalformedURLException e) {
            throw new IllegalStateException(e);
        }
    }

    public String getParameter(String name) {
        return parameters.get(name);
    }

    public AppletContext getAppletContext() {
        return this;
    }

    public void appletResize(int width, int height) {
    }

    /**
     * Gives null for any URL, where the AppletContext contract returns a clip; getImage below does
     * the same with images.
     */
    public AudioClip getAudioClip(URL url) {
        return null;
    }

    public Image getImage(URL url) {
        return null;
    }

    public Applet getApplet(String name) {
        return null;
    }

    public Enumeration<Applet> getApplets() {
        return Collections.emptyEnumeration();
    }

    public void showDocument(URL url) {
    }

    public void showDocument(URL url, String target) {
    }

    /** The status bar is the window's title. */
    public void showStatus(String status) {
        if (frame != null) {
            SwingUtilities.invokeLater(() -> frame.setTitle(status));
        }
    }

    public void setStream(String key, InputStream stream) {
    }

    public InputStream getStream(String key) {
        return null;
    }

    public Iterator<String> getStreamKeys() {
        return Collections.emptyIterator();
    }
}
