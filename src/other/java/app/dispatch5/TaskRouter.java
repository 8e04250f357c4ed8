package app.dispatch5;

import app.acceptors.Acceptor;
import app.acceptors.AcceptorContext;

public final class TaskRouter implements Acceptor {

    public static final TaskRouter INSTANCE = new TaskRouter();

    static {
        // Runs once on class initialization, after INSTANCE is set, and registers entries 1 and 2
        // in order.
        androidx.camera.camera2.internal.O_2.x(com.tencent.liteav.sdkcommon.m_2.m(Step.class, new RegistryEntry(1, StepMode.DEFAULT)));
        androidx.camera.camera2.internal.O_2.x(com.tencent.liteav.sdkcommon.m_2.m(Step.class, new RegistryEntry(2, StepMode.DEFAULT)));
    }

    @Override
    public final void accept(java.lang.Object arg1, java.lang.Object arg2) {
        // Always fails: null throws NullPointerException, anything else ClassCastException
        if (arg1 == null) {
            // A non-null arg2 of another type fails this cast first.
            AcceptorContext context = (AcceptorContext) arg2;
            throw null;
        }
        throw new ClassCastException();
    }
}
