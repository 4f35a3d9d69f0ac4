/*
 * Stand-in for Service Bus 12c's handler of the outbound message content of a service call, in the handler chain of one service.
 */
package com.bea.wli.sb.service.handlerchain.handlers;

import com.bea.wli.config.Ref;

public class OutboundMessageContentHandler {
    private final Ref ref;

    public OutboundMessageContentHandler(Ref ref) {
        this.ref = ref;
    }

    public Ref getRef() {
        return ref;
    }
}
