/*
 * Abstract class extending ContainerBase, declaring Map, Cloneable, Serializable and
 * InvocationHandler, with no members of its own.
 */
package app.support3;

import java.io.Serializable;
import java.lang.reflect.InvocationHandler;
import java.util.Map;

public abstract class MapHandlerBase extends ContainerBase
        implements Map, Cloneable, Serializable, InvocationHandler {
}
