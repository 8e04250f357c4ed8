/*
 * Exposes one shared acceptor whose class initializer passes field tags 1 to 10, each with default
 * encoding, through m_2.k and then O_2.x, once and in ascending order.
 */
package app.media2;

import androidx.camera.camera2.internal.O_2;
import com.tencent.liteav.sdkcommon.m_2;

public final class TenEntryRegistrar implements registry.Acceptor {
    /**
     * Static initializers run in textual order, so this instance exists before the tag calls run.
     */
    public static final TenEntryRegistrar INSTANCE = new TenEntryRegistrar();

    // Tags 1 to 10, built once when the class loads.
    static {
        // If any call throws, class initialization fails, the later tags are skipped and the class
        // cannot be used.
        O_2.x(m_2.k(FieldTag.class, new FieldTagSpec(1, TagEncoding.DEFAULT)));
        O_2.x(m_2.k(FieldTag.class, new FieldTagSpec(2, TagEncoding.DEFAULT)));
        O_2.x(m_2.k(FieldTag.class, new FieldTagSpec(3, TagEncoding.DEFAULT)));
        O_2.x(m_2.k(FieldTag.class, new FieldTagSpec(4, TagEncoding.DEFAULT)));
        O_2.x(m_2.k(FieldTag.class, new FieldTagSpec(5, TagEncoding.DEFAULT)));
        O_2.x(m_2.k(FieldTag.class, new FieldTagSpec(6, TagEncoding.DEFAULT)));
        O_2.x(m_2.k(FieldTag.class, new FieldTagSpec(7, TagEncoding.DEFAULT)));
        O_2.x(m_2.k(FieldTag.class, new FieldTagSpec(8, TagEncoding.DEFAULT)));
        O_2.x(m_2.k(FieldTag.class, new FieldTagSpec(9, TagEncoding.DEFAULT)));
        O_2.x(m_2.k(FieldTag.class, new FieldTagSpec(10, TagEncoding.DEFAULT)));
    }

    @Override
    public final void accept(Object target, Object entry) {
        // Every call fails: a null target throws NullPointerException, any other a ClassCastException.
        if (target == null) {
            // The cast comes first, so an entry that is not a RegistryEntry raises
            // ClassCastException even when the target is null.
            registry.RegistryEntry registryEntry = (registry.RegistryEntry) entry;
            throw null;
        }
        throw new ClassCastException();
    }
}
