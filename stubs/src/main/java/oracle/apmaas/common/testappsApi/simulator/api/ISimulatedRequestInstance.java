/*
 * Stand-in for the simulated-server test application's API: one simulated request, carrying the context
 * object the agent gives it, and knowing which server runs each operation.
 */
package oracle.apmaas.common.testappsApi.simulator.api;

public interface ISimulatedRequestInstance {
    Object getContextObject();

    ISimulatedServer getServer(ISimulatedOperation operation);
}
