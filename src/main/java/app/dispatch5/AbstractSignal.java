/*
 * Declares an empty abstract type with no fields or methods.
 */
package app.dispatch5;

public abstract class AbstractSignal {
}
