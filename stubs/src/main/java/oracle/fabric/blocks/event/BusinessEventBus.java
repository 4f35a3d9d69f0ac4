/*
 * Stand-in for SOA Suite's event delivery network bus: publishes a business event sent by a component.
 */
package oracle.fabric.blocks.event;

import oracle.fabric.common.NormalizedMessage;

public interface BusinessEventBus {
    void publish(ComponentId publisher, NormalizedMessage event);
}
