/*
 * Four constants, each carrying a fixed integer code from 0 to 3, returned by getCode.
 */
package app.media2;

public enum CodedType {
    TYPE_UNKNOWN(0),
    TYPE_THIN(1),
    TYPE_THICK(2),
    TYPE_GMV(3);

    private final int code;

    CodedType(int code) {
        this.code = code;
    }

    public final int getCode() {
        return code;
    }
}
