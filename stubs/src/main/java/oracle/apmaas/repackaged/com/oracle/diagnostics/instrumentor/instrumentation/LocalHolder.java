/*
 * Stand-in for the instrumentor's LocalHolder: what the woven code hands to an action for one call
 * (the target object, the arguments, the return value, the throwable and the join point).
 * A plain holder; whoever plays the instrumentor fills it.
 */
package oracle.apmaas.repackaged.com.oracle.diagnostics.instrumentor.instrumentation;

import java.lang.reflect.Method;

public class LocalHolder {
    public Object target;
    public Object[] args;
    public Object ret;
    public Throwable th;
    public JoinPoint jp;

    public LocalHolder(Object target, Method method, Object... args) {
        this.target = target;
        this.args = args == null ? new Object[0] : args;
        this.jp = new JoinPoint(method);
    }
}
