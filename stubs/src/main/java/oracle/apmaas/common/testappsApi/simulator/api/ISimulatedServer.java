/*
 * Stand-in for the simulated-server test application's API: a simulated server, which holds deployments.
 */
package oracle.apmaas.common.testappsApi.simulator.api;

public interface ISimulatedServer {
    String getHostName();

    /** the name the deployment has on this server */
    String getPhysicalDeploymentName(ISimulatedDeployment deployment);
}
