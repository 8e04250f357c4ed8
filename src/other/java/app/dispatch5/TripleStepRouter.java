package app.dispatch5;

/**
 * INSTANCE is set before the static block runs, since static initializers run in source order.
 */
public final class TripleStepRouter implements registry.Acceptor {
    public static final TripleStepRouter INSTANCE = new TripleStepRouter();

    static {
        // Registers StepTag.class three times, with options 1, 2 and 3, each in StepMode.DEFAULT.
        Class<StepTag> type1 = StepTag.class;
        StepMode mode1 = StepMode.DEFAULT;
        androidx.camera.camera2.internal.O_2.x(com.tencent.liteav.sdkcommon.m_2.m(type1, new StepOption(1, mode1)));
        Class<StepTag> type2 = StepTag.class;
        StepMode mode2 = StepMode.DEFAULT;
        androidx.camera.camera2.internal.O_2.x(com.tencent.liteav.sdkcommon.m_2.m(type2, new StepOption(2, mode2)));
        Class<StepTag> type3 = StepTag.class;
        StepMode mode3 = StepMode.DEFAULT;
        androidx.camera.camera2.internal.O_2.x(com.tencent.liteav.sdkcommon.m_2.m(type3, new StepOption(3, mode3)));
    }

    /**
     * accept never returns normally; any non-null key throws ClassCastException.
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
