package audio.stream;

import java.io.Serializable;

/**
 * Equality compares value only, and the label is ignored. Value and label are serialized with a
 * subclass such as Level.
 */
public class LabeledValue implements Serializable {

    /**
     * Defaults to value 10000 with label DEBUG.
     */
    public LabeledValue() {
        this.value = 10000;
        this.label = "DEBUG";
    }

    public LabeledValue(int value, String label, int unused) {
        this.value = value;
        this.label = label;
    }

    public boolean equals(Object other) {
        if(other instanceof LabeledValue) {
            if(this.value == ((LabeledValue)other).value) {
                return true;
            }
        }

        return false;
    }

    public int hashCode() {
        return this.value;
    }

    public final String toString() {
        return this.label;
    }

    public int value;
    public String label;
}
