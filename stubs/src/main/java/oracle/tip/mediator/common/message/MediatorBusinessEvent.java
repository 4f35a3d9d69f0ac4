/*
 * Stand-in for SOA Suite's Mediator message carrying a business event.
 */
package oracle.tip.mediator.common.message;

import oracle.fabric.common.InvocationContext;
import oracle.fabric.common.NormalizedMessage;

public class MediatorBusinessEvent extends MediatorMessage {

    public MediatorBusinessEvent(String operation, InvocationContext invocationContext, NormalizedMessage normalizedMessage) {
        super(operation, invocationContext, normalizedMessage);
    }
}
