/*
 * Acceptor singleton whose static initializer, run once when the class initializes, feeds
 * Registration 1 and then 2, with Policy.DEFAULT, for ComponentType.class through m_2.k into
 * O_2.x.
 */
package app.media2;

import registry.Acceptor;
import registry.RegistryEntry;

public final class TwoTypeRegistrarD implements Acceptor {

    public static final TwoTypeRegistrarD INSTANCE = new TwoTypeRegistrarD();

    static {
        androidx.camera.camera2.internal.O_2.x(com.tencent.liteav.sdkcommon.m_2.k(ComponentType.class, new Registration(1, Policy.DEFAULT)));
        androidx.camera.camera2.internal.O_2.x(com.tencent.liteav.sdkcommon.m_2.k(ComponentType.class, new Registration(2, Policy.DEFAULT)));
    }

    @Override // registry.Acceptor
    public final void accept(Object value, Object context) {
        if (value == null) {
            // The cast throws ClassCastException for a non-RegistryEntry context; otherwise throw
            // null raises NullPointerException.
            RegistryEntry registryEntry = (RegistryEntry) context;
            throw null;
        }
        throw new ClassCastException();
    }
}
