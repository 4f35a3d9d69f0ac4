/*
 * Stand-in for Service Bus 12c's dispatcher of messages into a split-join: the split-join it dispatches to.
 */
package com.bea.alsb.flow.messaging.dispatcher.inbound;

import com.bea.wli.config.Ref;

public class FlowDispatcher {
    private final Ref ref;

    public FlowDispatcher(Ref ref) {
        this.ref = ref;
    }

    public Ref getRef() {
        return ref;
    }
}
