/*
 * Stand-in for SOA Suite's marker of a handler of one-way (asynchronous) messages.
 */
package oracle.integration.platform.blocks.mesh;

public interface AsynchronousMessageHandler {
}
