/*
 * Stand-in for SOA Suite's business event: the names of the message properties that an event carries
 * to its subscribers.
 */
package oracle.integration.platform.blocks.event;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class BusinessEventImpl {
    public static Set<String> allowedPropertyNames = Collections.unmodifiableSet(new HashSet<String>());
}
