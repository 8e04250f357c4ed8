/*
 * Converts byte arrays to lowercase hex text, two characters per byte with the high nibble first,
 * and parses such text back.
 */
package app.media2;

public abstract class HexCodec {

    public static String toHex(byte[] bytes) {
        StringBuilder builder = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // Masking maps a negative byte into 0..255, so byte -1 gives 255 and prints as ff.
            int value = b & 0xff;
            builder.append("0123456789abcdef".charAt(value / 16));
            builder.append("0123456789abcdef".charAt(value % 16));
        }
        return builder.toString();
    }

    public static byte[] fromHex(String data) {
        if (data.length() % 2 != 0) {
            throw new IllegalArgumentException("Expected a string of even length");
        }
        byte[] decoded = new byte[(data.length() / 2)];
        for (int i = 0; i < decoded.length; i++) {
            int high = Character.digit(data.charAt(i * 2), 16);
            int low = Character.digit(data.charAt((i * 2) + 1), 16);
            if (high == -1 || low == -1) {
                throw new IllegalArgumentException("input is not hexadecimal");
            }
            // Example: "A5" gives high 10 and low 5, so 165, stored as byte -91; uppercase digits
            // are accepted on input.
            decoded[i] = (byte) ((high * 16) + low);
        }
        return decoded;
    }
}
