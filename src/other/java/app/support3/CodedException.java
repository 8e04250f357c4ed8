/*
 * A RuntimeException whose integer code, set once by each constructor, changes how it behaves.
 * Code 18 makes later fillInStackTrace calls return without capturing frames. Code 12 replaces any
 * stored message with a fixed text. Some constructors build their own message and pick a fixed
 * code: 1 for a regexp parse error, 13 for a member that could not be found, and 2 for a Parcel
 * position report.
 */
package app.support3;

import android.os.Parcel;

import com.tencent.liteav.sdkcommon.m_2;

import java.util.Arrays;

import strings.StringConcat;

/**
 * RuntimeException carrying an integer code that selects its behaviour.
 */
public class CodedException extends RuntimeException {
    public static final int DEFAULT_CODE = 0;
    /**
     * Final and public, so callers can read the code after construction.
     */
    public final int code;

    public CodedException(final int code) {
        this.code = code;
    }

    public CodedException(
            final String msg, final int code) {
        super(msg);
        this.code = code;
    }

    public CodedException(
            final int code, final Throwable e) {
        super(e);
        this.code = code;
    }

    public CodedException(
            final int code,
            final String msg,
            final Throwable e) {
        super(msg, e);
        this.code = code;
    }

    /**
     * Code 18 skips filling in the stack trace.
     */
    @Override
    public Throwable fillInStackTrace() {
        switch (code) {
            case 18:
                synchronized (this) {
                    // The synchronized block matches Throwable's own synchronized
                    // fillInStackTrace. Returning this leaves any earlier stack trace untouched.
                    return this;
                }
        }
        return super.fillInStackTrace();
    }

    /**
     * Code 12 has a fixed message.
     */
    @Override
    public String getMessage() {
        switch (code) {
            case 12:
                return "Chain of Causes for CompositeException In Order Received =>";
            default:
                // Other codes, including 0, use the stored detail message, which is null when only
                // a code was given.
                return super.getMessage();
        }
    }

    public CodedException(
            final String error, final String input) {
        super(errorParsingRegexp(error, input));
        // Code 1 is fixed for this constructor, whatever the inputs.
        this.code = 1;
    }

    private static String errorParsingRegexp(final String error, final String input) {
        return StringConcat.concat("error parsing regexp: ", error, ": `", input, "`");
    }

    public CodedException(
            final String name,
            final String[] searched,
            final String[] found) {
        super(memberNotFoundMessage(name, searched, found));
        // Code 13 is fixed for this constructor.
        this.code = 13;
    }

    public CodedException(
            final String prefix,
            final Parcel parcel) {
        super(parcelMessage(prefix, parcel));
        // Code 2 is fixed for this constructor.
        this.code = 2;
    }

    private static String parcelMessage(final String prefix, final Parcel parcel) {
        // parcel must be non-null; the message reports its current position and size.
        final int dataPosition = parcel.dataPosition();
        final int dataSize = parcel.dataSize();
        // String.valueOf turns a null prefix into "null", the same four characters append writes.
        final int length = String.valueOf(prefix).length();
        final int length1 = String.valueOf(dataPosition).length();
        final int length2 = String.valueOf(dataSize).length();
        // The buffer is sized exactly: 13 is the length of " Parcel: pos=" and 6 of " size=". For
        // example, prefix "Bad", pos 8 and size 120 give 3+13+1+6+3 = 26 characters, "Bad Parcel:
        // pos=8 size=120".
        return new StringBuilder(length + 13 + length1 + 6 + length2).append(prefix).append(" Parcel: pos=")
                .append(dataPosition).append(" size=").append(dataSize).toString();
    }

    private static String memberNotFoundMessage(final String name, final String[] searched, final String[] found) {
        // Arrays.toString renders each array as "[a, b]" and a null array as "null".
        return StringConcat.appendAndBuild(m_2.i("Could not find '", name, "'. Looked for: ").append(Arrays.toString(searched))
                .append(", but only found: "), Arrays.toString(found), ".");
    }
}
