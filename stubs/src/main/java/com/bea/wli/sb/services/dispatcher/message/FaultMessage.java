/*
 * Stand-in for Service Bus 12c's fault response: error code and message.
 */
package com.bea.wli.sb.services.dispatcher.message;

public interface FaultMessage {
    String getErrorCode();

    String getErrorMessage();
}
