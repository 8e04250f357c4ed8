package app.media2;

import androidx.camera.camera2.internal.O_2;
import com.tencent.liteav.sdkcommon.m_2;

public final class ThreeEntryRegistrarB implements registry.Acceptor {
    /**
     * INSTANCE is created before the static block runs, because static initializers run in source
     * order.
     */
    public static final ThreeEntryRegistrarB INSTANCE = new ThreeEntryRegistrarB();

    // Tags 1 to 3, built once when the class loads.
    static {
        O_2.x(m_2.k(FieldTag.class, new FieldTagSpec(1, TagEncoding.DEFAULT)));
        O_2.x(m_2.k(FieldTag.class, new FieldTagSpec(2, TagEncoding.DEFAULT)));
        O_2.x(m_2.k(FieldTag.class, new FieldTagSpec(3, TagEncoding.DEFAULT)));
    }

    @Override
    public final void accept(Object target, Object entry) {
        // Every call fails: a null target throws NullPointerException, any other a ClassCastException.
        if (target == null) {
            // With a null target, a non-null entry that is not a RegistryEntry throws
            // ClassCastException here first.
            registry.RegistryEntry registryEntry = (registry.RegistryEntry) entry;
            throw null;
        }
        throw new ClassCastException();
    }
}
