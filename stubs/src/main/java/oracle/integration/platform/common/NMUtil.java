/*
 * Stand-in for SOA Suite's normalized message helpers: the names of the message properties kept when a
 * message is handed on to another composite (transport, callback and all defined properties).
 */
package oracle.integration.platform.common;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import oracle.fabric.common.NormalizedMessage;

public class NMUtil {
    private static final Set<String> transPropertyList = new HashSet<String>();
    private static final Set<String> callbackPropertyList = new HashSet<String>();
    private static final Set<String> allDefinedProperty = new HashSet<String>();

    /** the message as the receiving composite gets it: the properties of the transport or callback list only */
    public static NormalizedMessage transfer(NormalizedMessage message, boolean callback) {
        Set<String> kept = callback ? callbackPropertyList : transPropertyList;
        NormalizedMessage copy = new NormalizedMessage(message.getMessageType(), message.getPayloadType());
        for (Map.Entry<String, Object> e : message.getProperties().entrySet()) {
            if (kept.contains(e.getKey())) {
                copy.addProperty(e.getKey(), e.getValue());
            }
        }
        return copy;
    }
}
