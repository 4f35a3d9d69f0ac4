package oracle.apmaas.agent.probe.jms.system;

import oracle.apmaas.agent.instrumentation.handlers.InvocationInfo;

/** implemented by the runtime handler of the message listeners */
public interface JmsMessageListenerHandlerUtils {
    /** the sender's flow context named by the propagation context a message carries, or null */
    InvocationInfo buildFlowContextFromPropagationContext(String propagationContext);

    /** the same for the legacy propagation context */
    InvocationInfo buildFlowContextFromPropagationContextV1(String propagationContext);
}
