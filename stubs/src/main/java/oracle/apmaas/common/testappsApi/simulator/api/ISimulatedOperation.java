/*
 * Stand-in for the simulated-server test application's API: an operation of a deployment.
 */
package oracle.apmaas.common.testappsApi.simulator.api;

public interface ISimulatedOperation {
    String getName();

    ISimulatedDeployment getDeployment();

    /** the genre the operation simulates, or null */
    Object getGenre();
}
