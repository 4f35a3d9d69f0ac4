/*
 * Stand-in for the dispatch context of a call a split-join makes into Service Bus: the process it comes
 * from and its security context.
 */
package com.bea.alsb.flow.messaging.dispatcher.servicebus;

import com.bea.bpel.ProcessReference;
import com.bea.bpel.security.SecurityContext;

public class DispatchContextImpl {
    private final ProcessReference processReference;
    private final SecurityContext securityContext;

    public DispatchContextImpl(ProcessReference processReference, SecurityContext securityContext) {
        this.processReference = processReference;
        this.securityContext = securityContext;
    }

    public ProcessReference getProcessReference() {
        return processReference;
    }

    public SecurityContext getSecurityContext() {
        return securityContext;
    }
}
