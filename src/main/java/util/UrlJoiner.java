package util;

/**
 * Outlined helpers of the protobuf-lite classes: three-part concatenation and list growth.
 */
public final class UrlJoiner {

    private UrlJoiner() {
    }

    public static String concat(String first, String separator, String second) {
        return first + separator + second;
    }

    /** Returns n * multiplier / divisor + addend, e.g. scale(n, 3, 2, 1) = n * 3 / 2 + 1. */
    public static int scale(int n, int multiplier, int divisor, int addend) {
        return n * multiplier / divisor + addend;
    }
}
