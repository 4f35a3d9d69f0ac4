/*
 * Reports simulated outbound calls through the shared handler in SimulatorConstants. callStart
 * builds a SIMULATOR InvocationInfo, passes it to handleOutboundStart, may copy the handler's
 * propagation context into the request's flow context, and then pushes the info onto the current
 * SimulatorFlowContext stack. callEnd pops that info, marks a fault if needed, and passes it to
 * handleOutboundEnd. Each callStart must therefore be paired with a callEnd in reverse order. The
 * request-level hooks and the async hook throw.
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
import oracle.apmaas.common.testappsApi.simulator.api.ISimulatedOperation;
import oracle.apmaas.common.testappsApi.simulator.api.ISimulatedRequestInstance;
import oracle.apmaas.common.testappsApi.simulator.api.ISimulatedServer;
import oracle.apmaas.common.testappsApi.simulator.api.OperationRelationship;

public class SimulatorOutboundAction extends APMSimulatorAction 
{
  /**
   * Per-instance logger, used only to guard the FINER trace in callStart.
   */
  private Logger s_logger = Trace.getLogger(Trace.FunctionalArea.ACTION, Trace.Technology.SIMULATOR);
  
  public SimulatorOutboundAction()
  {
  }
  
  @Override
  public void requestStart(ISimulatedServer server, ISimulatedRequestInstance ins, ISimulatedOperation called)
  {
    // This action only receives call events, so a request-level event here fails fast.
    throw new UnsupportedOperationException("requestStart should not be called for an outbound operation");
  }

  @Override
  public void requestEnd(ISimulatedRequestInstance ins, ISimulatedOperation called, boolean wasFault)
  {
    throw new UnsupportedOperationException("requestEnd should not be called for an outbound operation");
  }

  @Override
  public void callStart(ISimulatedRequestInstance ins, ISimulatedOperation caller, ISimulatedOperation called, OperationRelationship callRelationship)
  {
    // The isLoggable check skips building the log record when FINER is off.
    if (s_logger.isLoggable(Level.FINER))
    {
      s_logger.log(Level.FINER, "Outbound callStart");
    }
    
    InvocationInfo info = new InvocationInfo(OperationGenre.SIMULATOR);
    
    //Ok, we can't know the host/port until we add some injections into the simulator target...
    info.targetHost = "remoteHost";
    info.targetPort = "80";
    // The name comes from the called operation, not the caller.
    info.operationName = called.getName();

    // The handler sees the start before its propagation context is read below.
    SimulatorConstants.HANDLER.handleOutboundStart(info);
    
    // Relationships without propagation support skip straight to the push.
    if (callRelationship.supportsContextPropagation())
    {
      // The context object must be a SimulatorFlowContext, or the cast throws ClassCastException.
      SimulatorFlowContext sfc = (SimulatorFlowContext) ins.getContextObject();
      //Ok, so it's possible that sfc == null; imagine a test case simulating a call from a 3rd party client
      if (sfc != null)
      {
        sfc.writePropagationContext(SimulatorConstants.HANDLER.getPropagationContext());
      }
    }
    
    //Now we can push the invocation info onto the stack
    SimulatorFlowContext.getContext().pushInvocationContext(info);
  }

  @Override
  public void callAyncStart(ISimulatedRequestInstance ins, ISimulatedRequestInstance asyncInst, ISimulatedOperation caller, ISimulatedOperation called, OperationRelationship callRelationship)
  {
    // Async calls are rejected by this action.
    throw new UnsupportedOperationException("callAyncStart is not support (regression test purpose only) yet for this action implementation");
  }

  @Override
  public void callEnd(ISimulatedRequestInstance ins, ISimulatedOperation caller, ISimulatedOperation called, boolean wasFault)
  {
    // This pops the entry pushed by the matching callStart, so nested calls must end in reverse
    // order of their start.
    InvocationInfo info = SimulatorFlowContext.getContext().popInvocationContext();
    // The null check guards only the fault marking, and handleOutboundEnd is still called with the
    // popped value.
    if (wasFault && info != null)
    {
      info.addFaultContext(true);
    }
    SimulatorConstants.HANDLER.handleOutboundEnd(info);
  }
}
