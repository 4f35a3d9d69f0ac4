/*
 * Stand-in for the simulated-server test application: one request, with the context object the agent
 * gives it; each operation runs on the server that holds it.
 */
package oracle.apmaas.common.testappsApi.simulator;

import oracle.apmaas.common.testappsApi.simulator.api.ISimulatedOperation;
import oracle.apmaas.common.testappsApi.simulator.api.ISimulatedRequestInstance;
import oracle.apmaas.common.testappsApi.simulator.api.ISimulatedServer;

public class SimulatedRequestInstance implements ISimulatedRequestInstance {
    private final Object contextObject;

    public SimulatedRequestInstance(Object contextObject) {
        this.contextObject = contextObject;
    }

    public Object getContextObject() {
        return contextObject;
    }

    public ISimulatedServer getServer(ISimulatedOperation operation) {
        return operation instanceof SimulatedServer.Deployment.Operation
            ? ((SimulatedServer.Deployment.Operation) operation).getServer() : null;
    }
}
