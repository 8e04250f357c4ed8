/*
 * A checked exception type that adds nothing to Exception and takes no message.
 */
package signin.errors;

public final class ApiException extends Exception {
}
