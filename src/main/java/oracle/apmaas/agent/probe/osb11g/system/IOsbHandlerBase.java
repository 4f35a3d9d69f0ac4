package oracle.apmaas.agent.probe.osb11g.system;

import com.bea.wli.config.Ref;

import oracle.apmaas.agent.instrumentation.handlers.InvocationHandler;
import oracle.apmaas.agent.instrumentation.handlers.InvocationInfo;

/**
 * The runtime as the Service Bus actions see it: the service's deployment and operation read from its
 * reference, and the flow context of a message handed over through the current thread.
 */
public interface IOsbHandlerBase extends InvocationHandler {

    /** deployment of the service (its project) from its reference */
    void prepareDeploymentInfo(InvocationInfo info, Ref ref);

    /** operation name from the service's reference and the operation the message calls */
    void prepareOperationInfo(InvocationInfo info, Ref ref);

    /** the operation the message calls on the service, or null */
    String getOperationName(InvocationInfo info, Ref ref);

    /** makes the observation the current thread's Service Bus flow context */
    void writeFlowContextToThreadLocal(InvocationInfo info);

    /** clears the given observation (or the one written to the current thread for null) from the thread */
    void clearFlowContextFromThreadLocal(InvocationInfo info);
}
