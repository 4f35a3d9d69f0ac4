package oracle.apmaas.agent.probe.http.handler;

import oracle.apmaas.agent.instrumentation.handlers.InvocationInfo;
import oracle.apmaas.agent.instrumentation.handlers.ProcessingMode;
import oracle.apmaas.agent.instrumentation.handlers.PropagationInfo;
import oracle.apmaas.agent.runtime.handler.BaseInvocationHandler;

/**
 * The runtime for the HTTP client probe. The connect action puts the propagation headers on a request
 * before its observation starts, so the contexts made then give the call its operation id, which the
 * observation keeps when it starts.
 */
public class HttpClientInvocationHandler extends BaseInvocationHandler {

    @Override
    public String[] generatePropagationContexts(InvocationInfo info) {
        if (info.operationId == null) {
            info.operationId = newOperationId();
        }
        return super.generatePropagationContexts(info);
    }

    @Override
    public void handleOutboundStart(InvocationInfo info) {
        Object givenId = info.operationId;
        super.handleOutboundStart(info);
        if (givenId != null) {
            info.operationId = givenId;
            if (info.processingMode != ProcessingMode.Wire) {
                String[] contexts = generatePropagationContexts(info);
                setPropagationContextV1(contexts[0]);
                setPropagationContext(contexts[1]);
                setPropagationContext(new PropagationInfo(givenId.toString(), null));
            }
        }
    }
}
