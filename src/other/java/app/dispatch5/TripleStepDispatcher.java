/*
 * Singleton acceptor. On class load it sends StepTag.class with DEFAULT options 1, 2 and 3 through
 * m_2.m and then O_2.x, in ascending order.
 */
package app.dispatch5;

public final class TripleStepDispatcher implements registry.Acceptor {
    /**
     * Built before the static block, following source order.
     */
    public static final TripleStepDispatcher INSTANCE = new TripleStepDispatcher();

    static {
        androidx.camera.camera2.internal.O_2.x(com.tencent.liteav.sdkcommon.m_2.m(StepTag.class, new StepOption(1, StepMode.DEFAULT)));
        androidx.camera.camera2.internal.O_2.x(com.tencent.liteav.sdkcommon.m_2.m(StepTag.class, new StepOption(2, StepMode.DEFAULT)));
        androidx.camera.camera2.internal.O_2.x(com.tencent.liteav.sdkcommon.m_2.m(StepTag.class, new StepOption(3, StepMode.DEFAULT)));
    }

    /**
     * Never returns normally. A null key casts value to RegistryEntry and then throws
     * NullPointerException. A non-null key throws ClassCastException.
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
