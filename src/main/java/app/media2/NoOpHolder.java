/*
 * Declares an abstract class with no members, which cannot be instantiated.
 */
package app.media2;

public abstract class NoOpHolder {

}
