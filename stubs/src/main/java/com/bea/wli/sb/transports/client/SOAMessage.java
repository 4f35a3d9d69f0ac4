/*
 * Stand-in for Service Bus's payload of a call from SOA Suite: the SOA message it wraps.
 */
package com.bea.wli.sb.transports.client;

public class SOAMessage {
    private final Object message;

    public SOAMessage(Object message) {
        this.message = message;
    }

    public Object getMessage() {
        return message;
    }
}
