/*
 * A Throwable that carries an error code, a message and an arbitrary details object.
 */
package signin.bridge;

public final class BridgeError extends Throwable {
    public final String code;
    public final Object details;
    public final String message;

    public BridgeError(String code, String message, Object details) {
        this.code = code;
        this.message = message;
        this.details = details;
    }

    /**
     * Returns this class's own field, because the superclass was built without a message.
     */
    @Override
    public final String getMessage() {
        return this.message;
    }
}
