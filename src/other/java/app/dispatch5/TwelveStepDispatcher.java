package app.dispatch5;

public final class TwelveStepDispatcher implements registry.Acceptor {
    public static final TwelveStepDispatcher INSTANCE = new TwelveStepDispatcher();

    static {
        // Runs once at class initialization, after INSTANCE is assigned, because static fields and
        // blocks run in source order. Registers StepTag.class twelve times, with options numbered
        // 1 through 12 in ascending order. The type and mode locals hold the same values each
        // time, StepTag.class and StepMode.DEFAULT, so only the number differs.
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
        Class<StepTag> type5 = StepTag.class;
        StepMode mode5 = StepMode.DEFAULT;
        androidx.camera.camera2.internal.O_2.x(com.tencent.liteav.sdkcommon.m_2.m(type5, new StepOption(5, mode5)));
        Class<StepTag> type6 = StepTag.class;
        StepMode mode6 = StepMode.DEFAULT;
        androidx.camera.camera2.internal.O_2.x(com.tencent.liteav.sdkcommon.m_2.m(type6, new StepOption(6, mode6)));
        Class<StepTag> type7 = StepTag.class;
        StepMode mode7 = StepMode.DEFAULT;
        androidx.camera.camera2.internal.O_2.x(com.tencent.liteav.sdkcommon.m_2.m(type7, new StepOption(7, mode7)));
        Class<StepTag> type8 = StepTag.class;
        StepMode mode8 = StepMode.DEFAULT;
        androidx.camera.camera2.internal.O_2.x(com.tencent.liteav.sdkcommon.m_2.m(type8, new StepOption(8, mode8)));
        Class<StepTag> type9 = StepTag.class;
        StepMode mode9 = StepMode.DEFAULT;
        androidx.camera.camera2.internal.O_2.x(com.tencent.liteav.sdkcommon.m_2.m(type9, new StepOption(9, mode9)));
        Class<StepTag> type10 = StepTag.class;
        StepMode mode10 = StepMode.DEFAULT;
        androidx.camera.camera2.internal.O_2.x(com.tencent.liteav.sdkcommon.m_2.m(type10, new StepOption(10, mode10)));
        Class<StepTag> type11 = StepTag.class;
        StepMode mode11 = StepMode.DEFAULT;
        androidx.camera.camera2.internal.O_2.x(com.tencent.liteav.sdkcommon.m_2.m(type11, new StepOption(11, mode11)));
        Class<StepTag> type12 = StepTag.class;
        StepMode mode12 = StepMode.DEFAULT;
        androidx.camera.camera2.internal.O_2.x(com.tencent.liteav.sdkcommon.m_2.m(type12, new StepOption(12, mode12)));
    }

    /**
     * accept never returns normally. With a null key, value is cast to RegistryEntry: another
     * non-null type throws ClassCastException there, otherwise throw null raises
     * NullPointerException. Any non-null key throws ClassCastException.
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
