package audio.stream;

import java.io.IOException;
import java.net.URL;

public final class DownloaderFactory {

    /**
     * openConnection runs here, so its IOException reaches the caller before B exists.
     */
    public static B create(String name, Context options, URL url) throws IOException {
        return new B(name, options, url.openConnection());
    }
}
