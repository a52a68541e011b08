/*
 * Provides shared test helpers. url starts one local HTTP server on demand, which counts each
 * request and serves the entries of pages or else the /audio resources. The other methods start
 * applets with given parameters, poll for conditions, point the sound device stub at a temp file,
 * and extract one channel and the amplitude of one tone from PCM.
 */
package audio.stream;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.applet.Applet;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

import com.sun.net.httpserver.HttpServer;

import stubs.AppletHost;

/**
 * Test helpers: a static HTTP server on 127.0.0.1 for the test audio, the applet start, waiting,
 * and measuring a tone in PCM.
 */
public final class Fixture {
    /** Requests per served name. */
    public static final Map<String, Integer> requests = new ConcurrentHashMap<>();
    /** Bodies served besides the test audio. */
    public static final Map<String, byte[]> pages = new ConcurrentHashMap<>();
    private static HttpServer server;

    /**
     * Synchronized so that concurrent callers get a single server; port 0 lets the system choose a
     * free port, which is read back for each URL.
     */
    public static synchronized String url(String name) throws IOException {
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/", exchange -> {
                // The path without its leading slash is the key for counting and lookup, and pages
                // takes precedence over resources.
                String path = exchange.getRequestURI().getPath().substring(1);
                requests.merge(path, 1, Integer::sum);
                byte[] body = pages.containsKey(path) ? pages.get(path) : resource(path);
                // A length of -1 sends the 404 with no body.
                exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
                if (body != null) {
                    exchange.getResponseBody().write(body);
                }
                exchange.close();
            });
            server.setExecutor(Executors.newCachedThreadPool());
            server.start();
        }
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
    }

    /** A URL on a port that nothing listens on. */
    public static String deadUrl() throws IOException {
        // The socket only reserves a free port to name in the URL; it is closed on return, so
        // nothing is listening there.
        try (ServerSocket socket = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"))) {
            return "http://127.0.0.1:" + socket.getLocalPort() + "/dead.ogg";
        }
    }

    public static byte[] resource(String name) throws IOException {
        try (InputStream in = Fixture.class.getResourceAsStream("/audio/" + name)) {
            // Returns null when the resource is absent, which url answers with a 404.
            return in == null ? null : in.readAllBytes();
        }
    }

    public static int requests(String name) {
        return requests.getOrDefault(name, 0);
    }

    /** A fresh file for the stand-in sound device to write what it plays to. */
    public static Path audioOut() throws IOException {
        Path out = Files.createTempFile("played", ".pcm");
        System.setProperty("stubs.audio.out", out.toString());
        return out;
    }

    public static long size(Path file) {
        try {
            return Files.size(file);
        } catch (IOException e) {
            // A missing or unreadable file counts as empty.
            return 0;
        }
    }

    public static <T extends Applet> T start(T applet, String... parameters) {
        Map<String, String> map = new HashMap<>();
        // Parameters come as name, value pairs; an odd count throws on the last name.
        for (int i = 0; i < parameters.length; i += 2) {
            map.put(parameters[i], parameters[i + 1]);
        }
        applet.setStub(new AppletHost(map));
        applet.init();
        applet.start();
        return applet;
    }

    public static void await(String what, long millis, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            // Polls every 50 ms and fails the test once millis have passed without the condition
            // holding.
            assertTrue(System.currentTimeMillis() < end, "timed out waiting for " + what);
            Thread.sleep(50);
        }
    }

    /** One channel of 16-bit little-endian interleaved PCM. */
    public static short[] channel(byte[] pcm, int channels, int channel) {
        short[] s = new short[pcm.length / 2 / channels];
        for (int i = 0; i < s.length; i++) {
            int at = (i * channels + channel) * 2;
            // The low byte is masked and the high byte keeps its sign. For stereo channel 1,
            // sample 3 starts at byte (3*2+1)*2 = 14. A trailing partial frame is dropped.
            s[i] = (short) ((pcm[at] & 255) | (pcm[at + 1] << 8));
        }
        return s;
    }

    /** The amplitude of the frequency in the samples from..to. */
    public static double amplitude(short[] s, int from, int to, double frequency, int rate) {
        double c = 0;
        double d = 0;
        for (int i = from; i < to; i++) {
            // Correlating with both a cosine and a sine measures the tone whatever its phase; a
            // pure sine of amplitude A over whole cycles gives A after doubling and dividing by
            // the sample count.
            double phase = 2 * Math.PI * frequency * i / rate;
            c += s[i] * Math.cos(phase);
            d += s[i] * Math.sin(phase);
        }
        return 2 * Math.hypot(c, d) / (to - from);
    }
}
