/*
 * Stand-in for Service Bus 12c's dispatcher of messages into a split-join: the split-join it dispatches to,
 * and, as the pipeline context it also is, its request side and whether errors are thrown.
 */
package com.bea.alsb.flow.messaging.dispatcher.inbound;

import com.bea.wli.config.Ref;
import com.bea.wli.sb.pipeline.PipelineContextImpl;

public class FlowDispatcher extends PipelineContextImpl {
    private final Ref ref;

    public FlowDispatcher(Ref ref, boolean request, boolean throwOnError) {
        super(ref, null, request, throwOnError);
        this.ref = ref;
    }

    public Ref getRef() {
        return ref;
    }
}
