package hash;

/**
 * Hash step that tolerates a null value: (acc + hash of value, 0 for null) * factor.
 */
public final class HashCombiner {
    private HashCombiner() {
    }

    public static int combine(int acc, Object value, int factor) {
        return (acc + (value == null ? 0 : value.hashCode())) * factor;
    }
}
