/*
 * Stand-in for SOA Suite's message API as Service Bus exchanges messages with it: named properties.
 */
package oracle.soa.api.message;

public interface Message {
    Object getProperty(String name);

    void setProperty(String name, Object value);
}
