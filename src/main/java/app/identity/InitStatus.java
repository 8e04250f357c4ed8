/*
 * Holds the status instances that tasks compare by reference, so a new InitStatus built with an
 * equal code never matches any of these constants.
 */
package app.identity;

public final class InitStatus {
    public static final InitStatus WAITING = new InitStatus(1);
    public static final InitStatus RUNNING = new InitStatus(2);
    public static final InitStatus FAILED = new InitStatus(-1);
    public static final InitStatus SUCCEEDED = new InitStatus(0);
    public static final InitStatus COMPLETED = new InitStatus(-2);

    // code value
    public final int code;

    public InitStatus(int code) {
        this.code = code;
    }
}
