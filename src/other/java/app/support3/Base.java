/*
 * Empty abstract class with no members, fields or declared supertypes.
 */
package app.support3;

public abstract class Base {
}
