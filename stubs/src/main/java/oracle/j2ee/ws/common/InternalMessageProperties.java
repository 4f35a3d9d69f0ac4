/*
 * Stand-in for Oracle web services' internal message properties: the client dispatch that sends a
 * message, kept in the message context of the call.
 */
package oracle.j2ee.ws.common;

import javax.xml.ws.handler.soap.SOAPMessageContext;

import oracle.j2ee.ws.common.jaxws.OracleDispatch;

public class InternalMessageProperties {

    /** the message context property holding the dispatch */
    public static final String DISPATCH = "oracle.j2ee.ws.common.jaxws.dispatch";

    public static OracleDispatch getDispatch(SOAPMessageContext context) {
        return (OracleDispatch) context.get(DISPATCH);
    }
}
