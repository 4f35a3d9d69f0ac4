/*
 * Stand-in for Oracle web services' provider message context: the properties the server runtime
 * gives with a request (WSDL, port, endpoint address, operation, servlet request).
 */
package oracle.webservices.provider;

public interface MessageContext {

    Object getProperty(String name);
}
