/*
 * Singleton acceptor. Loading the class sends StepTag.class with each of five DEFAULT-mode
 * options, numbered 1 through 5, through m_2.m and then O_2.x.
 */
package app.dispatch5;

public final class FiveStepRelay implements registry.Acceptor {
    /**
     * This field is assigned before the static block below, so INSTANCE already exists when those
     * calls run.
     */
    public static final FiveStepRelay INSTANCE = new FiveStepRelay();

    static {
        androidx.camera.camera2.internal.O_2.x(com.tencent.liteav.sdkcommon.m_2.m(StepTag.class, new StepOption(1, StepMode.DEFAULT)));
        androidx.camera.camera2.internal.O_2.x(com.tencent.liteav.sdkcommon.m_2.m(StepTag.class, new StepOption(2, StepMode.DEFAULT)));
        androidx.camera.camera2.internal.O_2.x(com.tencent.liteav.sdkcommon.m_2.m(StepTag.class, new StepOption(3, StepMode.DEFAULT)));
        androidx.camera.camera2.internal.O_2.x(com.tencent.liteav.sdkcommon.m_2.m(StepTag.class, new StepOption(4, StepMode.DEFAULT)));
        androidx.camera.camera2.internal.O_2.x(com.tencent.liteav.sdkcommon.m_2.m(StepTag.class, new StepOption(5, StepMode.DEFAULT)));
    }

    /**
     * Every path throws. A null key casts value to RegistryEntry and then raises
     * NullPointerException. A non-null key raises ClassCastException.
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
