package oracle.apmaas.agent.probe.soa.system;

/** what the action handing a Mediator's message to parallel routing needs of its handler */
public interface MediatorParallelOutboundHandlerUtils {

    /** the propagation context naming the given observation as the caller */
    String getPropagationContext(SoaInvocationInfo info);

    String getPropagationContextV1(SoaInvocationInfo info);
}
