/*
 * Stand-in for Service Bus's fault of a message context (an XML bean): error code and reason.
 */
package com.bea.wli.sb.context;

public interface FaultType {
    String getErrorCode();

    String getReason();
}
