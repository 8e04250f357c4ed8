/*
 * Abstract class extending ContainerBase, declaring List, Cloneable, RandomAccess and
 * Serializable, with no members of its own.
 */
package app.support3;

import java.io.Serializable;
import java.util.List;
import java.util.RandomAccess;

public abstract class RandomAccessListBase extends ContainerBase
        implements List, Cloneable, RandomAccess, Serializable {
}
