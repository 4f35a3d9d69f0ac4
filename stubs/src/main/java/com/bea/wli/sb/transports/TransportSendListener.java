/*
 * Stand-in for Service Bus's listener told of the response or the error of an outbound send.
 */
package com.bea.wli.sb.transports;

public interface TransportSendListener {
    void onReceiveResponse(OutboundTransportMessageContext context);

    void onError(OutboundTransportMessageContext context, String errorCode, String errorMessage);
}
