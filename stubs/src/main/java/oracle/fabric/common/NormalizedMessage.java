/*
 * Stand-in for SOA Suite's normalized message: the message type, the payload type and the properties
 * that travel with the message.
 */
package oracle.fabric.common;

import java.util.HashMap;
import java.util.Map;

import javax.xml.namespace.QName;

public class NormalizedMessage {
    private final QName messageType;
    private final int payloadType;
    private final Map<String, Object> properties = new HashMap<String, Object>();

    public NormalizedMessage(QName messageType, int payloadType) {
        this.messageType = messageType;
        this.payloadType = payloadType;
    }

    public QName getMessageType() {
        return messageType;
    }

    public int getPayloadType() {
        return payloadType;
    }

    public Map<String, Object> getProperties() {
        return properties;
    }

    public Object getProperty(String name) {
        return properties.get(name);
    }

    public void addProperty(String name, Object value) {
        properties.put(name, value);
    }
}
