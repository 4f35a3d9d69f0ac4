/*
 * Stand-in for SOA Suite's business event: its qualified event name.
 */
package oracle.fabric.common;

import javax.xml.namespace.QName;

public interface BusinessEvent {
    QName getEventName();
}
