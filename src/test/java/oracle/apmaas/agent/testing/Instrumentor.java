package oracle.apmaas.agent.testing;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.concurrent.Callable;

import oracle.apmaas.agent.instrumentation.actions.APMActionState;
import oracle.apmaas.agent.instrumentation.actions.APMAroundAction;
import oracle.apmaas.repackaged.com.oracle.diagnostics.instrumentor.instrumentation.LocalHolder;

/**
 * Plays the instrumentor's part: runs an action around a real call, as the woven code would.
 */
public class Instrumentor {

    /** preProcess, the method on the target, postProcess with what it returned or threw */
    public static Object around(APMAroundAction action, Object target, Method method, Object... args) throws Throwable {
        LocalHolder holder = new LocalHolder(target, method, args);
        return around(action, holder, () -> method.invoke(target, args));
    }

    public static Object around(APMAroundAction action, Object target, String methodName, Object... args) throws Throwable {
        return around(action, target, method(target.getClass(), methodName), args);
    }

    /** preProcess, the body standing for the method, postProcess */
    public static Object around(APMAroundAction action, LocalHolder holder, Callable<Object> body) throws Throwable {
        APMActionState state = new APMActionState();
        state.args = holder.args;
        action.preProcess(holder, state);
        try {
            holder.ret = body.call();
        } catch (InvocationTargetException e) {
            holder.th = e.getCause();
        } catch (Throwable t) {
            holder.th = t;
        }
        action.postProcess(holder, state, holder.th);
        if (holder.th != null) {
            throw holder.th;
        }
        return holder.ret;
    }

    public static Method method(Class<?> type, String name) {
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(name)) {
                    m.setAccessible(true);
                    return m;
                }
            }
        }
        for (Method m : type.getMethods()) {
            if (m.getName().equals(name)) {
                return m;
            }
        }
        throw new IllegalArgumentException("no method " + name + " in " + type);
    }
}
