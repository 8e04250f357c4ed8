/*
 * Singleton acceptor. Its static block makes three m_2.m calls with StepTag.class and DEFAULT
 * options numbered 1 to 3 and passes each result to O_2.x.
 */
package app.dispatch5;

public final class TripleStepRelay implements registry.Acceptor {
    /**
     * Exists before the static block runs, because statics initialize in source order.
     */
    public static final TripleStepRelay INSTANCE = new TripleStepRelay();

    static {
        androidx.camera.camera2.internal.O_2.x(com.tencent.liteav.sdkcommon.m_2.m(StepTag.class, new StepOption(1, StepMode.DEFAULT)));
        androidx.camera.camera2.internal.O_2.x(com.tencent.liteav.sdkcommon.m_2.m(StepTag.class, new StepOption(2, StepMode.DEFAULT)));
        androidx.camera.camera2.internal.O_2.x(com.tencent.liteav.sdkcommon.m_2.m(StepTag.class, new StepOption(3, StepMode.DEFAULT)));
    }

    /**
     * Throws on every call: NullPointerException for a null key, after casting value to
     * RegistryEntry, and ClassCastException for any other key.
     */
    @Override
    public final void accept(Object key, Object value) {
        if (key == null) {
            registry.RegistryEntry entry = (registry.RegistryEntry) value;
            throw null;
        }
        throw new ClassCastException();
    }

}
