/*
 * Stand-in for Service Bus 12c's checked exception of message dispatch.
 */
package com.bea.wli.sb.services.dispatcher;

public class DispatchException extends Exception {
    public DispatchException(String message) {
        super(message);
    }
}
