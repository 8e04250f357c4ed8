/*
 * Declares an empty abstract base that has no members or behavior.
 */
package app.dispatch5;

public abstract class BaseExport {
}
