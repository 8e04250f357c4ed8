/*
 * Singleton acceptor whose class initialization makes three registration calls, numbered 1 to 3
 * under the default policy, and whose accept method rejects every input by throwing.
 */
package app.media2;

import registry.Acceptor;
import registry.RegistryEntry;

public final class RegistrarTripleB
        implements Acceptor {

    public static final RegistrarTripleB INSTANCE = new RegistrarTripleB();

    static {
        androidx.camera.camera2.internal.O_2.x(com.tencent.liteav.sdkcommon.m_2.k(ComponentType.class, new Registration(1, Policy.DEFAULT)));
        androidx.camera.camera2.internal.O_2.x(com.tencent.liteav.sdkcommon.m_2.k(ComponentType.class, new Registration(2, Policy.DEFAULT)));
        androidx.camera.camera2.internal.O_2.x(com.tencent.liteav.sdkcommon.m_2.k(ComponentType.class, new Registration(3, Policy.DEFAULT)));
    }

    // Always throws: no value is accepted.
    @Override
    public final void accept(Object value, Object context) {
        // A null value casts context first, so a context that is not a RegistryEntry raises
        // ClassCastException; otherwise throw null raises NullPointerException.
        if (value == null) {
            RegistryEntry entry = (RegistryEntry) context;
            throw null;
        }
        throw new ClassCastException();
    }
}
