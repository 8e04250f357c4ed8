/*
 * Singleton acceptor. Loading it runs m_2.m seven times with StepTag.class and DEFAULT options
 * numbered 1 through 7, passing each result to O_2.x in that order.
 */
package app.dispatch5;

public final class SevenStepRelay implements registry.Acceptor {
    /**
     * Initialized before the static block, since statics run top to bottom.
     */
    public static final SevenStepRelay INSTANCE = new SevenStepRelay();

    static {
        // Each line differs only in the option number, which runs from 1 to 7 in ascending order,
        // with StepTag.class and DEFAULT fixed.
        androidx.camera.camera2.internal.O_2.x(com.tencent.liteav.sdkcommon.m_2.m(StepTag.class, new StepOption(1, StepMode.DEFAULT)));
        androidx.camera.camera2.internal.O_2.x(com.tencent.liteav.sdkcommon.m_2.m(StepTag.class, new StepOption(2, StepMode.DEFAULT)));
        androidx.camera.camera2.internal.O_2.x(com.tencent.liteav.sdkcommon.m_2.m(StepTag.class, new StepOption(3, StepMode.DEFAULT)));
        androidx.camera.camera2.internal.O_2.x(com.tencent.liteav.sdkcommon.m_2.m(StepTag.class, new StepOption(4, StepMode.DEFAULT)));
        androidx.camera.camera2.internal.O_2.x(com.tencent.liteav.sdkcommon.m_2.m(StepTag.class, new StepOption(5, StepMode.DEFAULT)));
        androidx.camera.camera2.internal.O_2.x(com.tencent.liteav.sdkcommon.m_2.m(StepTag.class, new StepOption(6, StepMode.DEFAULT)));
        androidx.camera.camera2.internal.O_2.x(com.tencent.liteav.sdkcommon.m_2.m(StepTag.class, new StepOption(7, StepMode.DEFAULT)));
    }

    /**
     * Every path throws. A null key casts value to RegistryEntry and then raises
     * NullPointerException. Any other key raises ClassCastException.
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
