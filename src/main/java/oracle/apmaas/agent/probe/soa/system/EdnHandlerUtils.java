package oracle.apmaas.agent.probe.soa.system;

import oracle.apmaas.agent.instrumentation.handlers.InvocationInfo;

/** what the event delivery network actions need of their handler */
public interface EdnHandlerUtils {

    /** a stand-in for the publisher's observation named by a propagation context, to be made the flow context */
    InvocationInfo buildFlowContextFromPropagationContext(String propagationContext);

    InvocationInfo buildFlowContextFromPropagationContextV1(String propagationContext);

    /** the propagation context naming the given observation as the caller */
    String getPropagationContext(SoaInvocationInfo info);

    String getPropagationContextV1(SoaInvocationInfo info);
}
