package strings;

/**
 * Appends the last value and the closing suffix of a toString.
 */
public final class ToStringHelper {
    private ToStringHelper() {
    }

    public static String appendAndToString(StringBuilder builder, Object value, String suffix) {
        return builder.append(value).append(suffix).toString();
    }
}
