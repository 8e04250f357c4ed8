/*
 * Singleton acceptor. Loading it sends StepTag.class with DEFAULT options numbered 1 and 2 through
 * m_2.m into O_2.x.
 */
package app.dispatch5;

public final class TwoStepDispatcher implements registry.Acceptor {
    /**
     * Created before the two static calls, because statics run in source order.
     */
    public static final TwoStepDispatcher INSTANCE = new TwoStepDispatcher();

    static {
        androidx.camera.camera2.internal.O_2.x(com.tencent.liteav.sdkcommon.m_2.m(StepTag.class, new StepOption(1, StepMode.DEFAULT)));
        androidx.camera.camera2.internal.O_2.x(com.tencent.liteav.sdkcommon.m_2.m(StepTag.class, new StepOption(2, StepMode.DEFAULT)));
    }

    /**
     * Never returns. A null key casts value to RegistryEntry and then throws NullPointerException.
     * Other keys throw ClassCastException.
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
