/*
 * Stand-in for SOA Suite's normalized message helpers: the names of the message properties kept when a
 * message is handed on (transport, callback and all defined properties).
 */
package oracle.integration.platform.common;

import java.util.HashSet;
import java.util.Set;

public class NMUtil {
    private static final Set<String> transPropertyList = new HashSet<String>();
    private static final Set<String> callbackPropertyList = new HashSet<String>();
    private static final Set<String> allDefinedProperty = new HashSet<String>();
}
