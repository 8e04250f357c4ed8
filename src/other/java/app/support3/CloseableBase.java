/*
 * Abstract class implementing Closeable, leaving close to concrete subclasses.
 */
package app.support3;

import java.io.Closeable;

public abstract class CloseableBase implements Closeable {
}
