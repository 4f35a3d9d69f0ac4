/*
 * Stand-in for Service Bus's router context: what a proxy service's router runs with (the service, its
 * message context, the inbound transport message, the router options, the pipeline context).
 */
package com.bea.wli.sb.pipeline;

import com.bea.wli.config.Ref;
import com.bea.wli.sb.context.MessageContext;
import com.bea.wli.sb.transports.InboundTransportMessageContext;

public class RouterContext {
    private final Ref serviceRef;
    private final MessageContext messageContext;
    private final InboundTransportMessageContext transportMessageContext;
    private final RouterOptions routerOptions = new RouterOptions();
    private final PipelineContext pipelineContext;
    private final Object inboundDispatchContext;

    public RouterContext(Ref serviceRef, MessageContext messageContext, InboundTransportMessageContext transportMessageContext,
                         PipelineContext pipelineContext, Object inboundDispatchContext) {
        this.serviceRef = serviceRef;
        this.messageContext = messageContext;
        this.transportMessageContext = transportMessageContext;
        this.pipelineContext = pipelineContext;
        this.inboundDispatchContext = inboundDispatchContext;
    }

    public Ref getServiceRef() {
        return serviceRef;
    }

    public MessageContext getMessageContext() {
        return messageContext;
    }

    public InboundTransportMessageContext getTransportMessageContext() {
        return transportMessageContext;
    }

    public RouterOptions getRouterOptions() {
        return routerOptions;
    }

    public PipelineContext getPipelineContext() {
        return pipelineContext;
    }

    public Object getInboundDispatchContext() {
        return inboundDispatchContext;
    }
}
