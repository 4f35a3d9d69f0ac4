/*
 * Stand-in for the simulated-server test application: a server holding deployments holding operations.
 */
package oracle.apmaas.common.testappsApi.simulator;

import oracle.apmaas.common.testappsApi.simulator.api.ISimulatedDeployment;
import oracle.apmaas.common.testappsApi.simulator.api.ISimulatedOperation;
import oracle.apmaas.common.testappsApi.simulator.api.ISimulatedServer;

public class SimulatedServer implements ISimulatedServer {
    private final String name;
    private final String hostName;

    public SimulatedServer(String name, String hostName) {
        this.name = name;
        this.hostName = hostName;
    }

    public String getHostName() {
        return hostName;
    }

    public String getPhysicalDeploymentName(ISimulatedDeployment deployment) {
        return name + "/" + deployment.getName();
    }

    /** a deployment of this server */
    public Deployment deploy(String deploymentName, String type) {
        return new Deployment(deploymentName, type);
    }

    public class Deployment implements ISimulatedDeployment {
        private final String deploymentName;
        private final String type;

        Deployment(String deploymentName, String type) {
            this.deploymentName = deploymentName;
            this.type = type;
        }

        public String getName() {
            return deploymentName;
        }

        public Object getType() {
            return type;
        }

        public SimulatedServer getServer() {
            return SimulatedServer.this;
        }

        /** an operation of this deployment */
        public Operation operation(String operationName, String genre) {
            return new Operation(operationName, genre);
        }

        public class Operation implements ISimulatedOperation {
            private final String operationName;
            private final String genre;

            Operation(String operationName, String genre) {
                this.operationName = operationName;
                this.genre = genre;
            }

            public String getName() {
                return operationName;
            }

            public ISimulatedDeployment getDeployment() {
                return Deployment.this;
            }

            public Object getGenre() {
                return genre;
            }

            public SimulatedServer getServer() {
                return SimulatedServer.this;
            }
        }
    }
}
