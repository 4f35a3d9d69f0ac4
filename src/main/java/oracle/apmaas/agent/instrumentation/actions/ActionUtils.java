package oracle.apmaas.agent.instrumentation.actions;

import java.lang.reflect.Method;

import oracle.apmaas.repackaged.com.oracle.diagnostics.instrumentor.instrumentation.LocalHolder;

/**
 * Access to the call an action is woven around.
 */
public class ActionUtils {

    public static Method getMethod(LocalHolder holder) {
        return holder.jp != null ? holder.jp.getMethod() : null;
    }

    public static Object[] getParams(LocalHolder holder) {
        return holder.args;
    }

    public static Object getThis(LocalHolder holder, Object[] args) {
        return holder.target;
    }
}
