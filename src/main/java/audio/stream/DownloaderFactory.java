package audio.stream;

import java.io.IOException;
import java.net.URL;

public final class DownloaderFactory {

    /**
     * openConnection runs here, so its IOException reaches the caller before Downloader exists.
     */
    public static Downloader create(String name, Context options, URL url) throws IOException {
        return new Downloader(name, options, url.openConnection());
    }
}
