package audio.stream;

/**
 * Equality compares value only, and the label is ignored.
 */
public class LabeledValue {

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
            LabeledValue that;
            if(this.value == (that = (LabeledValue)other).value) {
                return true;
            }
        }

        return false;
    }

    public final String toString() {
        return this.label;
    }

    public transient int value;
    public transient String label;
}
