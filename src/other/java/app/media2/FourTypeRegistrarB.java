/*
 * Acceptor singleton whose static initializer runs once, at first class initialization. It hands
 * four Registration objects, numbered 1 to 4 with Policy.DEFAULT, for ComponentType.class through
 * m_2.k into O_2.x, in ascending order.
 */
package app.media2;

import registry.Acceptor;
import registry.RegistryEntry;

public final class FourTypeRegistrarB implements Acceptor {

    public static final FourTypeRegistrarB INSTANCE = new FourTypeRegistrarB();

    static {
        androidx.camera.camera2.internal.O_2.x(com.tencent.liteav.sdkcommon.m_2.k(ComponentType.class, new Registration(1, Policy.DEFAULT)));
        androidx.camera.camera2.internal.O_2.x(com.tencent.liteav.sdkcommon.m_2.k(ComponentType.class, new Registration(2, Policy.DEFAULT)));
        androidx.camera.camera2.internal.O_2.x(com.tencent.liteav.sdkcommon.m_2.k(ComponentType.class, new Registration(3, Policy.DEFAULT)));
        androidx.camera.camera2.internal.O_2.x(com.tencent.liteav.sdkcommon.m_2.k(ComponentType.class, new Registration(4, Policy.DEFAULT)));
    }

    @Override // registry.Acceptor
    public final void accept(Object value, Object context) {
        if (value == null) {
            // A non-RegistryEntry context fails this cast with ClassCastException; otherwise throw
            // null raises NullPointerException, and any non-null value throws ClassCastException
            // below.
            RegistryEntry registryEntry = (RegistryEntry) context;
            throw null;
        }
        throw new ClassCastException();
    }
}
