/*
 * Singleton acceptor. Its class initializer makes seven calls, each pairing StepTag.class with a
 * DEFAULT-mode StepOption numbered 1 to 7 through m_2.m, and hands each result to O_2.x.
 */
package app.dispatch5;

public final class SevenStepDispatcher implements registry.Acceptor {
    /**
     * Because static members initialize in source order, INSTANCE is ready before the seven calls
     * in the static block.
     */
    public static final SevenStepDispatcher INSTANCE = new SevenStepDispatcher();

    static {
        // The option numbers rise by one per line, from 1 to 7. The tag class and mode stay the
        // same each time.
        androidx.camera.camera2.internal.O_2.x(com.tencent.liteav.sdkcommon.m_2.m(StepTag.class, new StepOption(1, StepMode.DEFAULT)));
        androidx.camera.camera2.internal.O_2.x(com.tencent.liteav.sdkcommon.m_2.m(StepTag.class, new StepOption(2, StepMode.DEFAULT)));
        androidx.camera.camera2.internal.O_2.x(com.tencent.liteav.sdkcommon.m_2.m(StepTag.class, new StepOption(3, StepMode.DEFAULT)));
        androidx.camera.camera2.internal.O_2.x(com.tencent.liteav.sdkcommon.m_2.m(StepTag.class, new StepOption(4, StepMode.DEFAULT)));
        androidx.camera.camera2.internal.O_2.x(com.tencent.liteav.sdkcommon.m_2.m(StepTag.class, new StepOption(5, StepMode.DEFAULT)));
        androidx.camera.camera2.internal.O_2.x(com.tencent.liteav.sdkcommon.m_2.m(StepTag.class, new StepOption(6, StepMode.DEFAULT)));
        androidx.camera.camera2.internal.O_2.x(com.tencent.liteav.sdkcommon.m_2.m(StepTag.class, new StepOption(7, StepMode.DEFAULT)));
    }

    /**
     * Never returns. For a null key, value is cast to RegistryEntry, which throws
     * ClassCastException for a wrong type, and then NullPointerException is thrown. A non-null key
     * throws ClassCastException.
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
