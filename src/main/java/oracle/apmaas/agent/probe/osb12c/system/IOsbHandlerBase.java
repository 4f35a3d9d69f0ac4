package oracle.apmaas.agent.probe.osb12c.system;

import com.bea.wli.config.Ref;

import oracle.apmaas.agent.instrumentation.handlers.InvocationHandler;
import oracle.apmaas.agent.instrumentation.handlers.InvocationInfo;

/**
 * The runtime as the Service Bus 12c actions see it: the service's deployment and operation read from its
 * reference, the target of a business service call, and the flow context of a split-join run.
 */
public interface IOsbHandlerBase extends InvocationHandler {

    void prepareDeploymentInfo(InvocationInfo info, Ref ref);

    void prepareOperationInfo(InvocationInfo info, Ref ref);

    /** makes the flow context the observation carries (or the observation) current on this thread */
    void writeFlowContextToThreadLocal(InvocationInfo info);

    /** host of the URI the message is dispatched to */
    String getTargetHost(InvocationInfo info);

    /** port of the URI the message is dispatched to (the scheme's default when it names none) */
    int getTargetPort(InvocationInfo info);
}
