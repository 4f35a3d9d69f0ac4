package oracle.apmaas.agent.runtime.simulator;

import oracle.apmaas.common.testappsApi.simulator.api.ISimulatedOperation;
import oracle.apmaas.common.testappsApi.simulator.api.ISimulatedRequestInstance;
import oracle.apmaas.common.testappsApi.simulator.api.ISimulatedServer;
import oracle.apmaas.common.testappsApi.simulator.api.OperationRelationship;

/**
 * The callbacks the simulated-server test application makes as a simulated request runs: a request
 * entering an operation of a server, a call from one operation to another, and their ends.
 */
public abstract class APMSimulatorAction {

    public abstract void requestStart(ISimulatedServer server, ISimulatedRequestInstance ins, ISimulatedOperation called);

    public abstract void requestEnd(ISimulatedRequestInstance ins, ISimulatedOperation called, boolean wasFault);

    public abstract void callStart(ISimulatedRequestInstance ins, ISimulatedOperation caller, ISimulatedOperation called,
        OperationRelationship callRelationship);

    public abstract void callAyncStart(ISimulatedRequestInstance ins, ISimulatedRequestInstance asyncInst,
        ISimulatedOperation caller, ISimulatedOperation called, OperationRelationship callRelationship);

    public abstract void callEnd(ISimulatedRequestInstance ins, ISimulatedOperation caller, ISimulatedOperation called,
        boolean wasFault);
}
