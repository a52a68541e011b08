package audio.stream;

import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * Logger class that prints messages to the console and forwards them to a sink. A log entry
 * consists of a timestamp and the message itself.
 * Format: yyyy-MM-dd HH:mm:ss message
 */
public final class Logger {

  private LogCategory category;
  private LogSink sink;

  /**
   * Constructs a new Logger writing to the given LogSink.
   * @param caller the class the category is taken from
   * @param output the sink receiving the messages
   */
  public Logger(Class<?> caller, LogSink output) {
    category = LogCategory.of(caller);
    this.sink = output;
  }

  private static String timestamp() {
    Calendar now = Calendar.getInstance();
    // A new formatter per call, since SimpleDateFormat keeps state and is not thread-safe to
    // share.
    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    return format.format(now.getTime());
  }

  /**
   * Print the specified message
   * @param message
   */
  public final void log(String message) {
    // The console line is timestamped; the sink receives the bare message.
    System.out.println(timestamp() + " " + message);
    sink.push(message);
  }

  public static void printConfigUrl(URL codeBase) {
    try {
      // Resolved relative to codeBase; a malformed URL is only printed, not propagated.
      URL configUrl = new URL(codeBase, "console_logging.properties");
      System.out.println("Using config at: " + configUrl.toExternalForm());
    } catch (MalformedURLException e) {
      e.printStackTrace();
    }
  }

}
