/*
 * Stand-in for WebLogic RMI's incoming request on the server: the contexts the caller sent by id.
 */
package weblogic.rmi.spi;

import java.io.IOException;

public interface InboundRequest {
    Object getContext(int id) throws IOException;
}
