package oracle.apmaas.agent.probe.soa.system;

import oracle.apmaas.agent.instrumentation.handlers.InvocationInfo;

/** what the action taking up a Mediator's parallel routing needs of its handler */
public interface MediatorParallelInboundHandlerUtils {

    /** a stand-in for the Mediator's observation named by a propagation context, to be made the flow context */
    InvocationInfo buildFlowContextFromPropagationContext(String propagationContext);

    InvocationInfo buildFlowContextFromPropagationContextV1(String propagationContext);
}
