/*
 * Provides one shared Acceptor whose accept method throws for every input. During class
 * initialization it submits six RegistryEntry values, numbered 1 to 6 with StepMode.DEFAULT, each
 * combined with Step.class by m_2.m and passed to O_2.x.
 */
package app.dispatch5;

import app.acceptors.Acceptor;
import app.acceptors.AcceptorContext;

public final class WindowRelay implements Acceptor {

    /**
     * Set before the static block because static initializers run in textual order; the class has
     * no instance fields, so this object carries no state.
     */
    public static final WindowRelay INSTANCE = new WindowRelay();

    static {
        androidx.camera.camera2.internal.O_2.x(com.tencent.liteav.sdkcommon.m_2.m(Step.class, new RegistryEntry(1, StepMode.DEFAULT)));
        androidx.camera.camera2.internal.O_2.x(com.tencent.liteav.sdkcommon.m_2.m(Step.class, new RegistryEntry(2, StepMode.DEFAULT)));
        androidx.camera.camera2.internal.O_2.x(com.tencent.liteav.sdkcommon.m_2.m(Step.class, new RegistryEntry(3, StepMode.DEFAULT)));
        androidx.camera.camera2.internal.O_2.x(com.tencent.liteav.sdkcommon.m_2.m(Step.class, new RegistryEntry(4, StepMode.DEFAULT)));
        androidx.camera.camera2.internal.O_2.x(com.tencent.liteav.sdkcommon.m_2.m(Step.class, new RegistryEntry(5, StepMode.DEFAULT)));
        androidx.camera.camera2.internal.O_2.x(com.tencent.liteav.sdkcommon.m_2.m(Step.class, new RegistryEntry(6, StepMode.DEFAULT)));
    }

    @Override
    public final void accept(Object value, Object context) {
        // Always fails: null throws NullPointerException, anything else ClassCastException
        if (value == null) {
            // With value null, this cast runs first, so a non-null context of another type throws
            // ClassCastException instead.
            AcceptorContext acceptorContext = (AcceptorContext) context;
            // Reached only when context is null or an AcceptorContext, since the cast above
            // otherwise throws first.
            throw null;
        }
        throw new ClassCastException();
    }
}
