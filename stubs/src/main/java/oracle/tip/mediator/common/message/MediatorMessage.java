/*
 * Stand-in for SOA Suite's Mediator message: the operation, the invocation context and the normalized
 * message routed by a Mediator component.
 */
package oracle.tip.mediator.common.message;

import oracle.fabric.common.InvocationContext;
import oracle.fabric.common.NormalizedMessage;

public class MediatorMessage {
    private final String operation;
    private final InvocationContext invocationContext;
    private final NormalizedMessage normalizedMessage;

    public MediatorMessage(String operation, InvocationContext invocationContext, NormalizedMessage normalizedMessage) {
        this.operation = operation;
        this.invocationContext = invocationContext;
        this.normalizedMessage = normalizedMessage;
    }

    public String getOperation() {
        return operation;
    }

    public InvocationContext getInvocationContext() {
        return invocationContext;
    }

    public NormalizedMessage getNormalizedMessage() {
        return normalizedMessage;
    }
}
