/*
 * Inbound-only simulator callback. requestStart builds an InvocationInfo for the called operation,
 * applies any propagation context from the request instance, opens it with
 * SimulatorConstants.HANDLER and pushes it on the thread's SimulatorFlowContext stack. requestEnd
 * pops and closes it. Each call callback throws UnsupportedOperationException, so this action fits
 * only where the simulator reports requests and no outbound calls.
 */
package oracle.apmaas.agent.probe.simulator.action;

import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.apmaas.agent.instrumentation.Trace;
import oracle.apmaas.agent.instrumentation.definition.OperationGenre;
import oracle.apmaas.agent.instrumentation.handlers.InvocationInfo;
import oracle.apmaas.agent.probe.simulator.system.SimulatorConstants;
import oracle.apmaas.agent.runtime.context.SimulatorFlowContext;
import oracle.apmaas.agent.runtime.simulator.APMSimulatorAction;
import oracle.apmaas.common.testappsApi.simulator.api.ISimulatedDeployment;
import oracle.apmaas.common.testappsApi.simulator.api.ISimulatedOperation;
import oracle.apmaas.common.testappsApi.simulator.api.ISimulatedRequestInstance;
import oracle.apmaas.common.testappsApi.simulator.api.ISimulatedServer;
import oracle.apmaas.common.testappsApi.simulator.api.OperationRelationship;

public class SimulatorInboundAction extends APMSimulatorAction {

  private Logger s_logger = Trace.getLogger(Trace.FunctionalArea.ACTION, Trace.Technology.SIMULATOR);

  @Override
  public void requestStart(final ISimulatedServer server, ISimulatedRequestInstance ins,
      ISimulatedOperation called) {
    if (s_logger.isLoggable(Level.FINER)) {
      s_logger.log(Level.FINER, "Inbound requestStart");
    }

    // Unlike SimulatorAction, this records neither the server on the flow context nor the
    // operation genre.
    InvocationInfo info = new InvocationInfo(OperationGenre.SIMULATOR);

    ISimulatedDeployment deployment = called.getDeployment();
    info.deploymentName = deployment.getName();
    info.deploymentFileName = info.deploymentName + "." + deployment.getType().toString();

    // Make the additional info the physical deployment name
    info.additionalDeploymentInfo = server.getPhysicalDeploymentName(deployment);

    info.operationName = called.getName();

    SimulatorFlowContext sfc = (SimulatorFlowContext) ins.getContextObject();
    if (sfc != null) {
      // Only the V1 string context is read, and it is passed to setPropagationContext rather than
      // setPropagationContextV1.
      SimulatorConstants.HANDLER.setPropagationContext(sfc.readPropagationContext());
    }

    SimulatorConstants.HANDLER.handleInboundStart(info);
    SimulatorFlowContext.getContext().pushInvocationContext(info);
  }

  @Override
  public void requestEnd(ISimulatedRequestInstance ins, ISimulatedOperation called, boolean wasFault) {
    // Pops without peeking first; a fault is recorded only as a flag, with no exception or
    // message.
    InvocationInfo info = SimulatorFlowContext.getContext().popInvocationContext();
    if (wasFault && info != null) {
      info.addFaultContext(wasFault);
    }
    SimulatorConstants.HANDLER.handleInboundEnd(info);
  }

  @Override
  public void callStart(ISimulatedRequestInstance ins, ISimulatedOperation caller,
      ISimulatedOperation called, OperationRelationship callRelationship) {
    // Outbound events are rejected outright here and in the two methods below.
    throw new UnsupportedOperationException(
        "callStart should not be called for an inbound operation");
  }

  @Override
  public void callAyncStart(ISimulatedRequestInstance ins, ISimulatedRequestInstance asyncInst,
      ISimulatedOperation caller, ISimulatedOperation called, OperationRelationship callRelationship) {
    throw new UnsupportedOperationException(
        "callAyncStart should not be called for an inbound operation");
  }

  @Override
  public void callEnd(ISimulatedRequestInstance ins, ISimulatedOperation caller, ISimulatedOperation called,
      boolean wasFault) {
    throw new UnsupportedOperationException("callEnd should not be called for an inbound operation");

  }

}
