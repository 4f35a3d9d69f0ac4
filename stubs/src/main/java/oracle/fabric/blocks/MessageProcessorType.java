/*
 * Stand-in for SOA Suite's type of a message processor (a binding or a component implementation).
 */
package oracle.fabric.blocks;

public interface MessageProcessorType {
    String getType();
}
