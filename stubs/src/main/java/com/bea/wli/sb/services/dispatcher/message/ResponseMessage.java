/*
 * Stand-in for Service Bus 12c's response message: its metadata (transport response metadata).
 */
package com.bea.wli.sb.services.dispatcher.message;

import com.bea.wli.sb.services.dispatcher.DispatchException;

public interface ResponseMessage {
    Object getMetaData() throws DispatchException;
}
