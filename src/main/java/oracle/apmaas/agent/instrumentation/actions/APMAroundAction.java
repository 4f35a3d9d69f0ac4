package oracle.apmaas.agent.instrumentation.actions;

import java.lang.reflect.Method;
import java.net.URL;
import java.util.HashSet;
import java.util.Set;
import java.util.logging.Logger;

import oracle.apmaas.agent.instrumentation.Trace;
import oracle.apmaas.agent.instrumentation.definition.EntryPoint;
import oracle.apmaas.agent.instrumentation.handlers.InvocationHandler;
import oracle.apmaas.agent.instrumentation.handlers.InvocationInfo;
import oracle.apmaas.repackaged.com.oracle.diagnostics.instrumentor.instrumentation.DiagnosticMonitor;
import oracle.apmaas.repackaged.com.oracle.diagnostics.instrumentor.instrumentation.LocalHolder;

/**
 * Base of the actions the instrumentor calls around a method: preProcess before it, postProcess after it.
 */
public abstract class APMAroundAction {

    // action executions suspended on the current thread, by key
    private static final ThreadLocal<Set<String>> SUSPENDED = new ThreadLocal<Set<String>>() {
        @Override
        protected Set<String> initialValue() {
            return new HashSet<String>();
        }
    };

    private DiagnosticMonitor diagnosticMonitor;

    public abstract void preProcess(LocalHolder holder, APMActionState state);

    public abstract void postProcess(LocalHolder holder, APMActionState state, Throwable t);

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

    protected boolean needToProcess(LocalHolder holder, APMActionState state) {
        return true;
    }

    protected InvocationInfo copyInvocationInfo(InvocationInfo info) {
        return info.clone();
    }

    /** the instrumentor binds the action to the monitor of its pointcut */
    public void setDiagnosticMonitor(DiagnosticMonitor diagnosticMonitor) {
        this.diagnosticMonitor = diagnosticMonitor;
    }

    public DiagnosticMonitor getDiagnosticMonitor() {
        return diagnosticMonitor;
    }

    /** the argument at index; index -1 is the target, which comes before the arguments */
    public static Object getParam(LocalHolder holder, APMActionState state, int index) {
        return index == -1 ? holder.target : holder.args != null && index >= 0 && index < holder.args.length ? holder.args[index] : null;
    }

    public static Object getThis(LocalHolder holder, APMActionState state) {
        return holder.target;
    }

    public static int getParamCount(LocalHolder holder, APMActionState state) {
        return holder.args != null ? holder.args.length : 0;
    }

    public Class<?> getTargetClass(LocalHolder holder) {
        return holder.target != null ? holder.target.getClass() : holder.jp.getDeclaringClass();
    }

    public Method getTargetMethod(LocalHolder holder) {
        return holder.jp.getMethod();
    }

    public Class<?> getJoinpointClass(LocalHolder holder) {
        return holder.jp.getDeclaringClass();
    }

    public URL getTargetClassResource(LocalHolder holder) {
        Class<?> targetClass = getTargetClass(holder);
        return targetClass.getResource("/" + targetClass.getName().replace('.', '/') + ".class");
    }

    public void suspendActionExecutions(String key) {
        SUSPENDED.get().add(key);
    }

    public void resumeActionExecutions(String key) {
        SUSPENDED.get().remove(key);
    }

    public boolean areActionExecutionsSuspended(String key) {
        return isSuspended(key);
    }

    static boolean isSuspended(String key) {
        return SUSPENDED.get().contains(key);
    }
}
