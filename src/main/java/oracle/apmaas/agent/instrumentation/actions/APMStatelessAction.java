package oracle.apmaas.agent.instrumentation.actions;

import java.util.logging.Logger;

import oracle.apmaas.agent.instrumentation.Trace;
import oracle.apmaas.agent.instrumentation.definition.EntryPoint;
import oracle.apmaas.agent.instrumentation.handlers.InvocationHandler;
import oracle.apmaas.repackaged.com.oracle.diagnostics.instrumentor.instrumentation.LocalHolder;

/**
 * Base of the actions the instrumentor calls once at a point of a method (no before/after pair).
 */
public abstract class APMStatelessAction {

    public abstract void process(LocalHolder holder);

    public abstract EntryPoint getEntryPoint();

    public InvocationHandler getInvocationHandler() {
        return null;
    }

    protected Logger getLogger() {
        return Trace.getLogger(Trace.FunctionalArea.ACTION);
    }

    public boolean isConfigurationAction() {
        return false;
    }

    public static Object getParam(LocalHolder holder, int index) {
        return APMAroundAction.getParam(holder, null, index);
    }

    public static Object getThis(LocalHolder holder) {
        return holder.target;
    }

    public static int getParamCount(LocalHolder holder) {
        return APMAroundAction.getParamCount(holder, null);
    }

    public boolean areActionExecutionsSuspended(String key) {
        return APMAroundAction.isSuspended(key);
    }
}
