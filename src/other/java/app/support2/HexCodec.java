/*
 * Converts bytes to uppercase hexadecimal text and back, with two digits per byte and the high
 * nibble first.
 */
package app.support2;

import text.StringHelper;

public abstract class HexCodec {
	
    public static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

    public static String encodeHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte aByte : bytes) {
            // The mask after the shift drops sign extension: byte -1 gives (-1 >> 4) & 0x0F = 15,
            // so it encodes as FF.
            sb.append(HEX_DIGITS[(aByte >> 4) & 0x0F]);
            sb.append(HEX_DIGITS[aByte & 0x0F]);
        }
        return sb.toString();
    }

    public static byte[] decodeHex(String hex) {
        char[] chars = hex.toCharArray();
        int len = chars.length;
        // Odd lengths are rejected first, so reading chars[j] after j++ below stays in bounds; an
        // empty string gives an empty array.
        if ((len & 0x01) != 0) {
            throw new IllegalArgumentException("Odd number of characters.");
        }
        byte[] bytes = new byte[len >> 1];
        int i = 0;
        int j = 0;
        while (j < len) {
            // Character.digit accepts both letter cases, so "1a" decodes to high 1 and low 10,
            // giving 0x1A.
            int high = Character.digit(chars[j], 16);
            if (high == -1) {
                throw new IllegalArgumentException(StringHelper.concat(j,
                        "Illegal hexadecimal character at index "));
            }
            j++;
            int low = Character.digit(chars[j], 16);
            if (low == -1) {
                throw new IllegalArgumentException(StringHelper.concat(j,
                        "Illegal hexadecimal character at index "));
            }
            j++;
            bytes[i++] = (byte) ((high << 4 | low) & 0xFF);
        }
        return bytes;
    }
}
