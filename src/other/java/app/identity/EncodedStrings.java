/*
 * Decodes ten string constants through StringDecoder once, when the class is first initialized.
 * Nine other decode calls in the same block keep no result. Any exception thrown here fails class
 * initialization, and later uses of the class then fail as well.
 */
package app.identity;

import util.StringDecoder;

public abstract class EncodedStrings {
    public static final String ENCODED_VALUE_1;
    public static final String ENCODED_VALUE_2;
    public static final String ENCODED_VALUE_3;
    public static final String ENCODED_VALUE_4;
    public static final String ENCODED_VALUE_5;
    public static final String ENCODED_VALUE_6;
    public static final String ENCODED_VALUE_7;
    public static final String ENCODED_VALUE_8;
    public static final String ENCODED_VALUE_9;
    public static final String ENCODED_VALUE_10;

    static {
        StringDecoder.decode("");
        StringDecoder.decode("");
        StringDecoder.decode("");
        ENCODED_VALUE_1 = StringDecoder.decode("");
        ENCODED_VALUE_2 = StringDecoder.decode("");
        ENCODED_VALUE_3 = StringDecoder.decode("");
        ENCODED_VALUE_4 = StringDecoder.decode("");
        ENCODED_VALUE_5 = StringDecoder.decode("");
        ENCODED_VALUE_6 = StringDecoder.decode("");
        ENCODED_VALUE_7 = StringDecoder.decode("");
        ENCODED_VALUE_8 = StringDecoder.decode("");
        ENCODED_VALUE_9 = StringDecoder.decode("");
        ENCODED_VALUE_10 = StringDecoder.decode("");
        StringDecoder.decode("");
        StringDecoder.decode("");
        StringDecoder.decode("");
        StringDecoder.decode("");
        StringDecoder.decode("");
        StringDecoder.decode("");
    }
}
