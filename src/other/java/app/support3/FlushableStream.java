/*
 * Abstract class implementing Closeable and Flushable, leaving close and flush to subclasses.
 */
package app.support3;

import java.io.Closeable;
import java.io.Flushable;

public abstract class FlushableStream
    implements Closeable,
        Flushable {
}
