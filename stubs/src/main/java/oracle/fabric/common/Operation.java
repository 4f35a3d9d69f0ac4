/*
 * Stand-in for SOA Suite's operation of a service or reference interface.
 */
package oracle.fabric.common;

public interface Operation {
    String getName();
}
