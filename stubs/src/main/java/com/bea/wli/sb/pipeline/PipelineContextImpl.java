/*
 * Stand-in for Service Bus 12c's context of a pipeline run: the pipeline, the dispatch context of the
 * message it serves, whether it runs the request side and whether errors are thrown.
 */
package com.bea.wli.sb.pipeline;

import com.bea.wli.config.Ref;

public class PipelineContextImpl implements PipelineContext {
    private final Ref pipelineRef;
    private final Object _inboundContext;
    private final Boolean _throwOnError;
    private final boolean request;

    public PipelineContextImpl(Ref pipelineRef, Object inboundContext, boolean request, boolean throwOnError) {
        this.pipelineRef = pipelineRef;
        this._inboundContext = inboundContext;
        this.request = request;
        this._throwOnError = throwOnError;
    }

    Ref getPipelineRef() {
        return pipelineRef;
    }

    public boolean isRequest() {
        return request;
    }
}
