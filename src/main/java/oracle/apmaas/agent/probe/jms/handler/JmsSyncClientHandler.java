package oracle.apmaas.agent.probe.jms.handler;

import oracle.apmaas.agent.instrumentation.handlers.InvocationInfo;
import oracle.apmaas.agent.probe.jms.system.HandlerUtils;
import oracle.apmaas.agent.probe.jms.system.JmsSyncHandlerUtils;
import oracle.apmaas.agent.runtime.handler.BaseInvocationHandler;

/**
 * Runtime of the synchronous JMS sends and receives: a send puts on its message the propagation
 * context that names its own observation, for the listener that gets the message.
 */
public class JmsSyncClientHandler extends BaseInvocationHandler implements HandlerUtils, JmsSyncHandlerUtils {

    @Override
    public String getDeploymentType() {
        return "client";
    }

    @Override
    public String getPropagationContext(InvocationInfo info) {
        return info != null && info.operationId != null ? generatePropagationContexts(info)[1] : null;
    }

    @Override
    public String getPropagationContextV1(InvocationInfo info) {
        return info != null && info.operationId != null ? generatePropagationContexts(info)[0] : null;
    }
}
