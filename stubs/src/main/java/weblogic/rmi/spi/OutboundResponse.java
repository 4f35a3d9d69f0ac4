/*
 * Stand-in for WebLogic RMI's outgoing message, as the code uses it on the client: it carries
 * contexts by id along with the call.
 */
package weblogic.rmi.spi;

import java.io.IOException;

public interface OutboundResponse {
    void setContext(int id, Object context) throws IOException;
}
