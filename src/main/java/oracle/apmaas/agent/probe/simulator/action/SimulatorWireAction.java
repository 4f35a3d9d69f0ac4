/*
 * Simulates a synchronous wire hop between a caller and a callee operation by driving the
 * instrumentation handler as if a real call crossed a process boundary. On requestStart it builds
 * two InvocationInfo records with the same deployment and operation data and pushes them on the
 * per-flow SimulatorFlowContext stack, outbound first and inbound second. On requestEnd it pops
 * them in the reverse order and ends each with the fault flag. The call-level callbacks throw, so
 * a wire is only ever driven through the request-level callbacks.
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

/**
 * Simulated wire: on requestStart it opens an outbound invocation for the caller and an inbound
 * invocation for the callee, and closes both again on requestEnd.
 */
public class SimulatorWireAction extends APMSimulatorAction 
{
  /**
   * Logger for the simulator action area; it is used only to trace requestStart at FINER.
   */
  private Logger s_logger = Trace.getLogger(Trace.FunctionalArea.ACTION, Trace.Technology.SIMULATOR);

  public SimulatorWireAction()
  {
  }
  
  @Override
  public void requestStart(ISimulatedServer server, ISimulatedRequestInstance ins, ISimulatedOperation called)
  {
    // Checking the level first skips the log call entirely when FINER tracing is off.
    if (s_logger.isLoggable(Level.FINER))
    {
      s_logger.log(Level.FINER, "Wire requestStart");
    }
    
    // The outbound record describes the caller's side of the hop, and it is tagged with the
    // SIMULATOR genre so the handler can tell it from real traffic.
    InvocationInfo infoOut = new InvocationInfo(OperationGenre.SIMULATOR);
    
    ISimulatedDeployment deployment = called.getDeployment();
    
    String deploymentName = deployment.getName();
    // The file name joins the deployment name and its type, so a deployment named "shop" whose
    // type prints as "ear" gives "shop.ear".
    String deploymentFileName = deploymentName + "." + deployment.getType().toString();
    // The server maps the logical deployment to its physical name, and the inbound record reuses
    // the same value below.
    String additionalDeploymentInfo = server.getPhysicalDeploymentName(deployment);
    
    infoOut.deploymentName = deploymentName;
    infoOut.deploymentFileName = deploymentFileName;
    infoOut.additionalDeploymentInfo = additionalDeploymentInfo;
    infoOut.operationName = called.getName();
    
    //First, visit/process the Instrumentation Handler for Outbound call
    SimulatorConstants.HANDLER.handleOutboundStart(infoOut);
    
    //Take this thread's propagation context and write it onto it again.
    String propagationContext = SimulatorConstants.HANDLER.getPropagationContext();
    // handleOutboundStart runs before the context is read, so any context it sets for this thread
    // is what gets written back here.
    SimulatorConstants.HANDLER.setPropagationContext(propagationContext);

    //Push the outbound context onto the SimulatorFlowContext stack
    SimulatorFlowContext.getContext().pushInvocationContext(infoOut);
    
    //Now the inbound for the callee
    InvocationInfo infoIn = new InvocationInfo(OperationGenre.SIMULATOR);
    // The inbound record gets the same deployment and operation fields, so both ends of the wire
    // report the same callee.
    infoIn.deploymentName = deploymentName;
    infoIn.deploymentFileName = deploymentFileName;
    infoIn.additionalDeploymentInfo = additionalDeploymentInfo;
    infoIn.operationName = called.getName();
        
    // The inbound start has to follow the outbound start because requestEnd pops the inbound
    // record first and the outbound record second.
    SimulatorConstants.HANDLER.handleInboundStart(infoIn);
    
    //Now push the inbound context onto the SimulatorFlowContext stack
    SimulatorFlowContext.getContext().pushInvocationContext(infoIn);
  }

  @Override
  public void requestEnd(ISimulatedRequestInstance ins, ISimulatedOperation called, boolean wasFault)
  {
    //Get the inbound
    InvocationInfo infoIn = SimulatorFlowContext.getContext().popInvocationContext();
    
    // If the stack is empty the pop gives null; fault tagging is then skipped, but the handler is
    // still called with that value.
    if (infoIn != null)
    {
      infoIn.addFaultContext(wasFault);
    }
    SimulatorConstants.HANDLER.handleInboundEnd(infoIn);

    //Get the outbound
    InvocationInfo infoOut = SimulatorFlowContext.getContext().popInvocationContext();
    // The second pop returns the outbound record pushed first in requestStart, which keeps the
    // stack balanced.
    if (infoOut != null)
    {
      infoOut.addFaultContext(wasFault);
    }
    SimulatorConstants.HANDLER.handleOutboundEnd(infoOut);
  }

  @Override
  public void callStart(ISimulatedRequestInstance ins, ISimulatedOperation caller, ISimulatedOperation called, OperationRelationship callRelationship)
  {
    throw new UnsupportedOperationException("callStart should not be called for a wire operation");
  }

  @Override
  public void callAyncStart(ISimulatedRequestInstance ins, ISimulatedRequestInstance asyncInst, ISimulatedOperation caller, ISimulatedOperation called, OperationRelationship callRelationship)
  {
    throw new UnsupportedOperationException("callAyncStart should not be called for a wire operation (wire op is always synchronous)");
  }

  @Override
  public void callEnd(ISimulatedRequestInstance ins, ISimulatedOperation caller, ISimulatedOperation called, boolean wasFault)
  {
    throw new UnsupportedOperationException("callStart should not be called for a wire operation");
  }
}
