/*
 * Stand-in for Service Bus's outbound JCA transport message: the options it is sent with.
 */
package com.bea.wli.sb.transports.jca;

import com.bea.wli.sb.transports.TransportOptions;

public class JCAOutboundMessageContext {
    private final TransportOptions options;

    public JCAOutboundMessageContext(TransportOptions options) {
        this.options = options;
    }

    public TransportOptions getOptions() {
        return options;
    }
}
