/*
 * Singleton acceptor. On class load, StepTag.class paired with DEFAULT options numbered 1 to 4
 * goes through m_2.m into O_2.x, one call per number.
 */
package app.dispatch5;

public final class QuadStepRelay implements registry.Acceptor {
    /**
     * Created before the static block, because statics initialize in source order.
     */
    public static final QuadStepRelay INSTANCE = new QuadStepRelay();

    static {
        androidx.camera.camera2.internal.O_2.x(com.tencent.liteav.sdkcommon.m_2.m(StepTag.class, new StepOption(1, StepMode.DEFAULT)));
        androidx.camera.camera2.internal.O_2.x(com.tencent.liteav.sdkcommon.m_2.m(StepTag.class, new StepOption(2, StepMode.DEFAULT)));
        androidx.camera.camera2.internal.O_2.x(com.tencent.liteav.sdkcommon.m_2.m(StepTag.class, new StepOption(3, StepMode.DEFAULT)));
        androidx.camera.camera2.internal.O_2.x(com.tencent.liteav.sdkcommon.m_2.m(StepTag.class, new StepOption(4, StepMode.DEFAULT)));
    }

    /**
     * Always throws: NullPointerException for a null key once value has been cast to
     * RegistryEntry, and ClassCastException otherwise.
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
