/*
 * Abstract class implementing Delegate that adds no members of its own.
 */
package app.support3;

public abstract class AbstractDelegate
        implements Delegate {
}
