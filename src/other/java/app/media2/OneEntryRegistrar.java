package app.media2;

import androidx.camera.camera2.internal.O_2;
import com.tencent.liteav.sdkcommon.m_2;

public final class OneEntryRegistrar implements registry.Acceptor {
    /**
     * INSTANCE is created before the static block, as static initializers run in order.
     */
    public static final OneEntryRegistrar INSTANCE = new OneEntryRegistrar();

    // Tag 1, built once when the class loads.
    static {
        O_2.x(m_2.k(FieldTag.class, new FieldTagSpec(1, TagEncoding.DEFAULT)));
    }

    @Override
    public final void accept(Object target, Object entry) {
        // Every call fails: a null target throws NullPointerException, any other a ClassCastException.
        if (target == null) {
            // An entry of another non-null type throws ClassCastException here first.
            registry.RegistryEntry registryEntry = (registry.RegistryEntry) entry;
            throw null;
        }
        throw new ClassCastException();
    }
}
