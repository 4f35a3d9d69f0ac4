/*
 * Stand-in for Service Bus 12c's dispatched request message: its metadata (transport request metadata).
 */
package com.bea.wli.sb.services.dispatcher.message;

import com.bea.wli.sb.services.dispatcher.DispatchException;

public interface RequestMessage {
    Object getMetaData() throws DispatchException;
}
