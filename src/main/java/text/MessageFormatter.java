package text;

/**
 * The outlined string concatenation of the protobuf-lite lists: "Index:" + index + ", Size:" + size.
 */
public final class MessageFormatter {

    private MessageFormatter() {
    }

    public static String format(String indexLabel, int index, int size, String sizeLabel) {
        return indexLabel + index + sizeLabel + size;
    }
}
