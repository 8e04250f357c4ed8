/*
 * Holds a single shared, mutable Boolean flag, which is null until some caller assigns it.
 */
package app.media2;

public abstract class CodecFlags {

    public static Boolean supported;
}
