/*
 * Stand-in for Service Bus 12c's handler that updates the statistics of a service's outbound calls, in the handler chain of one service.
 */
package com.bea.wli.sb.service.handlerchain.handlers;

import com.bea.wli.config.Ref;

public class UpdateOutboundStatistics {
    private final Ref ref;

    public UpdateOutboundStatistics(Ref ref) {
        this.ref = ref;
    }

    public Ref getRef() {
        return ref;
    }
}
