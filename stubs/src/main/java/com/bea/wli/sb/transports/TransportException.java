/*
 * Stand-in for Service Bus's checked exception of transport operations.
 */
package com.bea.wli.sb.transports;

public class TransportException extends Exception {
    public TransportException(String message) {
        super(message);
    }
}
