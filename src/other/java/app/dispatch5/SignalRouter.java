package app.dispatch5;

import app.acceptors.Acceptor;
import app.acceptors.AcceptorContext;

public final class SignalRouter implements Acceptor {

    public static final SignalRouter INSTANCE = new SignalRouter();

    static {
        // Runs once on class initialization, after INSTANCE is set, and registers entries 1
        // through 3 in ascending order.
        androidx.camera.camera2.internal.O_2.x(com.tencent.liteav.sdkcommon.m_2.m(Step.class, new RegistryEntry(1, StepMode.DEFAULT)));
        androidx.camera.camera2.internal.O_2.x(com.tencent.liteav.sdkcommon.m_2.m(Step.class, new RegistryEntry(2, StepMode.DEFAULT)));
        androidx.camera.camera2.internal.O_2.x(com.tencent.liteav.sdkcommon.m_2.m(Step.class, new RegistryEntry(3, StepMode.DEFAULT)));
    }

    @Override
    public final void accept(Object value, Object context) {
        // Always fails: null throws NullPointerException, anything else ClassCastException
        if (value == null) {
            // This cast runs first, so a non-null context of another type throws ClassCastException.
            AcceptorContext acceptorContext = (AcceptorContext) context;
            throw null;
        }
        throw new ClassCastException();
    }
}
