/*
 * Hands out Logger objects that all write to one static LogSink, and exposes that sink. configure
 * only passes its URL to Logger.printConfigUrl.
 */
package audio.stream;

import java.net.URL;

public final class LogManager {
    private static LogSink sink = new LogSink();

    public static Logger getLogger(Class c) {
        return new Logger(c, sink);
    }

    public static void configure(URL url) {
        Logger.printConfigUrl(url);
    }

    public static LogSink getRepository() {
        return sink;
    }
}
