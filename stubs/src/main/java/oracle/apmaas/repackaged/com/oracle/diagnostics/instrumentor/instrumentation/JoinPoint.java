/*
 * Stand-in for the instrumentor's join point: the method around which an action is woven.
 */
package oracle.apmaas.repackaged.com.oracle.diagnostics.instrumentor.instrumentation;

import java.lang.reflect.Method;

public class JoinPoint {
    private final Method method;

    public JoinPoint(Method method) {
        this.method = method;
    }

    public Method getMethod() {
        return method;
    }

    public Class<?> getDeclaringClass() {
        return method.getDeclaringClass();
    }

    public String getClassName() {
        return method.getDeclaringClass().getName();
    }

    public String getMethodName() {
        return method.getName();
    }
}
