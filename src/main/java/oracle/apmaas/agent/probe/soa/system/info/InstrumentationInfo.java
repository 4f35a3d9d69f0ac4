package oracle.apmaas.agent.probe.soa.system.info;

import java.lang.reflect.Method;

import oracle.apmaas.agent.instrumentation.actions.APMActionState;
import oracle.apmaas.agent.instrumentation.actions.APMAroundAction;
import oracle.apmaas.agent.instrumentation.actions.ActionUtils;
import oracle.apmaas.repackaged.com.oracle.diagnostics.instrumentor.instrumentation.LocalHolder;
import oracle.fabric.common.NormalizedMessage;

/** The call an action runs around: target, method, class woven, arguments and the normalized message among them. */
public class InstrumentationInfo {
    public Object targetObject;
    public Method targetMethod;
    public Class<?> joinpointClass;
    public Object[] params;
    public NormalizedMessage normalizedMessage;

    public static InstrumentationInfo parse(LocalHolder holder, APMActionState state) {
        InstrumentationInfo info = new InstrumentationInfo();
        info.targetObject = APMAroundAction.getThis(holder, state);
        info.targetMethod = ActionUtils.getMethod(holder);
        info.joinpointClass = holder.jp != null ? holder.jp.getDeclaringClass()
                : info.targetObject != null ? info.targetObject.getClass() : Object.class;
        info.params = new Object[APMAroundAction.getParamCount(holder, state)];
        for (int i = 0; i < info.params.length; i++) {
            info.params[i] = APMAroundAction.getParam(holder, state, i);
            if (info.normalizedMessage == null && info.params[i] instanceof NormalizedMessage) {
                info.normalizedMessage = (NormalizedMessage) info.params[i];
            }
        }
        return info;
    }
}
