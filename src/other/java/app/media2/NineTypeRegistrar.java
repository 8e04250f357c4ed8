/*
 * Acceptor singleton whose static initializer runs once, when the class is first initialized. It
 * passes nine Registration objects, numbered 1 to 9, each with Policy.DEFAULT and keyed to
 * ComponentType.class, through m_2.k into O_2.x. Its accept method has no normal return: every
 * call ends in an exception.
 */
package app.media2;

import registry.Acceptor;
import registry.RegistryEntry;

public final class NineTypeRegistrar implements Acceptor {

    /**
     * Created before the static block runs, since static initializers run in textual order; a read
     * from another class still waits until all nine registrations finish.
     */
    public static final NineTypeRegistrar INSTANCE = new NineTypeRegistrar();

    static {
        // Calls run in ascending order, 1 first and 9 last; an exception in any of them fails
        // class initialization with ExceptionInInitializerError.
        androidx.camera.camera2.internal.O_2.x(com.tencent.liteav.sdkcommon.m_2.k(ComponentType.class, new Registration(1, Policy.DEFAULT)));
        androidx.camera.camera2.internal.O_2.x(com.tencent.liteav.sdkcommon.m_2.k(ComponentType.class, new Registration(2, Policy.DEFAULT)));
        androidx.camera.camera2.internal.O_2.x(com.tencent.liteav.sdkcommon.m_2.k(ComponentType.class, new Registration(3, Policy.DEFAULT)));
        androidx.camera.camera2.internal.O_2.x(com.tencent.liteav.sdkcommon.m_2.k(ComponentType.class, new Registration(4, Policy.DEFAULT)));
        androidx.camera.camera2.internal.O_2.x(com.tencent.liteav.sdkcommon.m_2.k(ComponentType.class, new Registration(5, Policy.DEFAULT)));
        androidx.camera.camera2.internal.O_2.x(com.tencent.liteav.sdkcommon.m_2.k(ComponentType.class, new Registration(6, Policy.DEFAULT)));
        androidx.camera.camera2.internal.O_2.x(com.tencent.liteav.sdkcommon.m_2.k(ComponentType.class, new Registration(7, Policy.DEFAULT)));
        androidx.camera.camera2.internal.O_2.x(com.tencent.liteav.sdkcommon.m_2.k(ComponentType.class, new Registration(8, Policy.DEFAULT)));
        androidx.camera.camera2.internal.O_2.x(com.tencent.liteav.sdkcommon.m_2.k(ComponentType.class, new Registration(9, Policy.DEFAULT)));
    }

    @Override // registry.Acceptor
    public final void accept(Object value, Object context) {
        if (value == null) {
            // The cast fails with ClassCastException for a non-RegistryEntry context; otherwise
            // throw null raises NullPointerException.
            RegistryEntry registryEntry = (RegistryEntry) context;
            throw null;
        }
        throw new ClassCastException();
    }
}
