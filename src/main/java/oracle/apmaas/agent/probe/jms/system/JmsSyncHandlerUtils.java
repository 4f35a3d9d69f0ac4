package oracle.apmaas.agent.probe.jms.system;

import oracle.apmaas.agent.instrumentation.handlers.InvocationInfo;

/** implemented by the runtime handler of the synchronous sends and receives */
public interface JmsSyncHandlerUtils {
    /** the propagation context naming the given observation, to put on the message it sends */
    String getPropagationContext(InvocationInfo info);

    /** the same in the legacy form */
    String getPropagationContextV1(InvocationInfo info);
}
