/*
 * Logging levels ordered by integer value, from ALL at Integer.MIN_VALUE up to OFF at
 * Integer.MAX_VALUE, each with a label. The third constructor argument goes to LabeledValue
 * unchanged, and FATAL and OFF share the value 0 there.
 */
package audio.stream;

import java.io.Serializable;

public class Level extends LabeledValue implements Serializable {
    public static final Level OFF = new Level(Integer.MAX_VALUE, "OFF", 0);
    public static final Level FATAL = new Level(50000, "FATAL", 0);
    public static final Level ERROR = new Level(40000, "ERROR", 3);
    public static final Level WARN = new Level(30000, "WARN", 4);
    public static final Level INFO = new Level(20000, "INFO", 6);
    public static final Level DEBUG = new Level(10000, "DEBUG", 7);
    public static final Level TRACE = new Level(5000, "TRACE", 7);
    public static final Level ALL = new Level(Integer.MIN_VALUE, "ALL", 7);

    public Level(int value, String label, int unused) {
        super(value, label, unused);
    }
}
