/*
 * Stand-in for the simulated-server test application's API: a deployment, which holds operations.
 */
package oracle.apmaas.common.testappsApi.simulator.api;

public interface ISimulatedDeployment {
    String getName();

    /** the kind of archive, e.g. war */
    Object getType();
}
