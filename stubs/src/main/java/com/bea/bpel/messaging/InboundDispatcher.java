/*
 * Stand-in for the split-join engine's dispatcher of inbound requests, and the context of one request:
 * the operation called, the process and the security context.
 */
package com.bea.bpel.messaging;

import com.bea.bpel.ProcessReference;
import com.bea.bpel.security.SecurityContext;

public interface InboundDispatcher {

    class InboundContext {
        private final String operation;
        private final ProcessReference processReference;
        private final SecurityContext securityContext;

        public InboundContext(String operation, ProcessReference processReference, SecurityContext securityContext) {
            this.operation = operation;
            this.processReference = processReference;
            this.securityContext = securityContext;
        }

        public String getOperation() {
            return operation;
        }

        public ProcessReference getProcessReference() {
            return processReference;
        }

        public SecurityContext getSecurityContext() {
            return securityContext;
        }
    }
}
