package oracle.apmaas.agent.probe.jaxrs.system;

import oracle.apmaas.agent.instrumentation.handlers.InvocationInfo;

/**
 * What the JAX-RS actions ask of the runtime handler beyond {@code InvocationHandler}.
 */
public interface JaxrsHandlerUtils {

    /** the V1 propagation context naming the given observation as the caller */
    String getPropagationContextV1(InvocationInfo info);

    /** a flow context standing for the observation the V1 context names (e.g. on another thread) */
    InvocationInfo buildFlowContextFromPropagationContextV1(String propagationContext);

    /** the URL path as operation names use it */
    String formatUrlPath(String path);
}
