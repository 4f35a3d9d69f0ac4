package oracle.apmaas.agent.probe.jaxrs.handler;

import oracle.apmaas.agent.instrumentation.definition.EntryPoint;
import oracle.apmaas.agent.instrumentation.definition.OperationGenre;
import oracle.apmaas.agent.instrumentation.handlers.InvocationInfo;
import oracle.apmaas.agent.instrumentation.handlers.ProcessingMode;
import oracle.apmaas.agent.probe.jaxrs.system.JaxrsHandlerUtils;
import oracle.apmaas.agent.probe.jaxrs.system.JaxrsInvocationInfo;
import oracle.apmaas.agent.runtime.handler.BaseInvocationHandler;

/**
 * The runtime handler of the JAX-RS probe: the base runtime, plus the flow context carried to the thread
 * of an asynchronous client call as a V1 propagation context.
 */
public class JaxrsInvocationHandler extends BaseInvocationHandler implements JaxrsHandlerUtils {

    @Override
    public void handleInboundStart(InvocationInfo info) {
        super.handleInboundStart(info);
        if (info instanceof JaxrsInvocationInfo) {
            ((JaxrsInvocationInfo) info).processedStart = true;
        }
    }

    /** the caller of an asynchronous client call, or of a sub-resource, is its flow context while it runs */
    @Override
    public void refreshFlowContext(InvocationInfo info) {
        lendFlowContext(info);
    }

    @Override
    public String getPropagationContextV1(InvocationInfo info) {
        return info != null && info.operationId != null ? generatePropagationContexts(info)[0] : null;
    }

    @Override
    public InvocationInfo buildFlowContextFromPropagationContextV1(String propagationContext) {
        // the V1 form of an empty id is the prefix the id follows
        InvocationInfo info = new InvocationInfo(OperationGenre.JAXRS);
        info.operationId = "";
        String prefix = generatePropagationContexts(info)[0];
        if (propagationContext == null || !propagationContext.startsWith(prefix) || propagationContext.length() == prefix.length()) {
            return null;
        }
        info.processingMode = ProcessingMode.Inbound;
        info.operationId = propagationContext.substring(prefix.length());
        return info;
    }

    @Override
    public String formatUrlPath(String path) {
        return formatUrlPath(path, EntryPoint.JAXRS);
    }
}
