package app.dispatch5;

public final class QuadStepRouter implements registry.Acceptor {
    public static final QuadStepRouter INSTANCE = new QuadStepRouter();

    static {
        // Runs once at class initialization, after INSTANCE is assigned. Registers StepTag.class
        // four times, with options 1 to 4, each in StepMode.DEFAULT.
        Class<StepTag> type1 = StepTag.class;
        StepMode mode1 = StepMode.DEFAULT;
        androidx.camera.camera2.internal.O_2.x(com.tencent.liteav.sdkcommon.m_2.m(type1, new StepOption(1, mode1)));
        Class<StepTag> type2 = StepTag.class;
        StepMode mode2 = StepMode.DEFAULT;
        androidx.camera.camera2.internal.O_2.x(com.tencent.liteav.sdkcommon.m_2.m(type2, new StepOption(2, mode2)));
        Class<StepTag> type3 = StepTag.class;
        StepMode mode3 = StepMode.DEFAULT;
        androidx.camera.camera2.internal.O_2.x(com.tencent.liteav.sdkcommon.m_2.m(type3, new StepOption(3, mode3)));
        Class<StepTag> type4 = StepTag.class;
        StepMode mode4 = StepMode.DEFAULT;
        androidx.camera.camera2.internal.O_2.x(com.tencent.liteav.sdkcommon.m_2.m(type4, new StepOption(4, mode4)));
    }

    /**
     * accept never returns normally; a non-null key throws ClassCastException.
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
