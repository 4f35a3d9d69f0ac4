/*
 * Stand-in for Service Bus 12c's handler that invokes a service with a dispatched message, in the handler chain of one service.
 */
package com.bea.wli.sb.service.handlerchain.handlers;

import com.bea.wli.config.Ref;

public class ServiceInvoker {
    private final Ref ref;

    public ServiceInvoker(Ref ref) {
        this.ref = ref;
    }

    public Ref getRef() {
        return ref;
    }
}
