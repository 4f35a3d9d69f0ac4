/*
 * Simulator callback that turns the test simulator's request and call events into inbound and
 * outbound invocation records for SimulatorConstants.HANDLER. Each start method builds an
 * InvocationInfo, opens it with the handler and pushes it on the per-thread SimulatorFlowContext
 * stack. The matching end method pops the top entry, adds a simulated fault if asked and closes
 * it. Requests and calls share that one stack, so ends must arrive in the reverse order of their
 * starts. Propagation context moves through the request instance's context object:
 * processCallStart writes it and requestStart reads it.
 */
package oracle.apmaas.agent.probe.simulator.action;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.apmaas.agent.instrumentation.GlobalDefinitions;
import oracle.apmaas.agent.instrumentation.Trace;
import oracle.apmaas.agent.instrumentation.definition.EntryPoint;
import oracle.apmaas.agent.instrumentation.definition.OperationGenre;
import oracle.apmaas.agent.instrumentation.handlers.InvocationInfo;
import oracle.apmaas.agent.instrumentation.handlers.PropagationInfo;
import oracle.apmaas.agent.probe.simulator.system.SimulatorConstants;
import oracle.apmaas.agent.runtime.context.SimulatorFlowContext;
import oracle.apmaas.agent.runtime.simulator.APMSimulatorAction;
import oracle.apmaas.common.testappsApi.simulator.api.ISimulatedDeployment;
import oracle.apmaas.common.testappsApi.simulator.api.ISimulatedOperation;
import oracle.apmaas.common.testappsApi.simulator.api.ISimulatedRequestInstance;
import oracle.apmaas.common.testappsApi.simulator.api.ISimulatedServer;
import oracle.apmaas.common.testappsApi.simulator.api.OperationRelationship;
import oracle.apmaas.common.utility.StringUtil;

public class SimulatorAction extends APMSimulatorAction {

  private Logger s_logger = Trace.getLogger(Trace.FunctionalArea.ACTION, Trace.Technology.SIMULATOR);
  /**
   * When true, processCallStart sets isSynchronousCall on every call that is not asynchronous;
   * setting the syncOnThread property turns this off.
   */
  private boolean assumeSimulatorThreading =
      StringUtil.isEmpty(GlobalDefinitions
          .getProperty("oracle.apmaas.agent.test.simulator.syncOnThread"));

  @Override
  public void requestStart(final ISimulatedServer server, ISimulatedRequestInstance ins,
      ISimulatedOperation called) {

    if (s_logger.isLoggable(Level.FINER)) {
      s_logger.log(Level.FINER, "Inbound requestStart");
    }
    // Stores the server on this thread's flow context before anything else is recorded.
    SimulatorFlowContext.getContext().m_server = server;

    InvocationInfo info = new InvocationInfo(OperationGenre.SIMULATOR);

    ISimulatedDeployment deployment = called.getDeployment();
    info.deploymentName = deployment.getName();
    // Joins the deployment name and type, so name 'shop' with a type printing 'war' gives
    // 'shop.war'.
    info.deploymentFileName = info.deploymentName + "." + deployment.getType().toString();

    // Make the additional info the physical deployment name
    info.additionalDeploymentInfo = server.getPhysicalDeploymentName(deployment);

    info.operationName = called.getName();
    info.operationGenre = called.getGenre().toString();

    SimulatorFlowContext sfc = (SimulatorFlowContext) ins.getContextObject();
    // An unserialized PropagationInfo written by the caller takes precedence; otherwise the
    // serialized V1 string is used. With no context object, nothing is applied.
    if (sfc != null) {
      if (sfc.hasUnserializedContext()) {
        SimulatorConstants.HANDLER.setPropagationContext(sfc.readUnserializedPropagationContext());
      } else {
        SimulatorConstants.HANDLER.setPropagationContextV1(sfc.readPropagationContext());
      }
    }

    SimulatorConstants.HANDLER.handleInboundStart(info);
    // Pushed after the handler starts it, so requestEnd pops this same object.
    SimulatorFlowContext.getContext().pushInvocationContext(info);
  }

  @Override
  public void requestEnd(ISimulatedRequestInstance ins, ISimulatedOperation called, boolean wasFault) {
    SimulatorFlowContext ctx = SimulatorFlowContext.getContext();

    // Pops only when the stack has an entry; otherwise the end is logged and nothing is reported.
    if (ctx.peekInvocationContext() != null) {
      InvocationInfo info = ctx.popInvocationContext();
      if (wasFault) {
        // Each test in this chain advances the shared counter, so the fault style rotates. From 0,
        // the first fault takes the counter to 1, 2 and 3 and reaches the final branch; the next
        // fault takes it to 4 and reaches the first branch.
        if (SimulatorAction.errorContextType.incrementAndGet() % 4 == 0) {
          info.addFaultContext("java.lang.Exception" + called.getName(), "Simulated 500"
              + called.getName(), "Simulating a fault." + called.getName());
        } else if (SimulatorAction.errorContextType.incrementAndGet() % 3 == 0) {
          info.addFaultContext(new Exception("Simulating a fault." + called.getName()));
        } else if (SimulatorAction.errorContextType.incrementAndGet() % 2 == 0) {
          info.addFaultContext(new Exception("Simulating a fault." + called.getName()), "Simulated 500"
              + called.getName());
        } else {
          info.addFaultContext(true);
        }
      }
      SimulatorConstants.HANDLER.handleInboundEnd(info);
    } else {
      s_logger.log(Level.WARNING,
          "Simulator response action invocation does not have an inbound context to pop.");
    }
  }

  private void processCallStart(ISimulatedRequestInstance ins, ISimulatedRequestInstance asyncInst,
      ISimulatedOperation caller, ISimulatedOperation called, OperationRelationship callRelationship) {

    boolean isAsynchronous = (asyncInst != null);

    if (s_logger.isLoggable(Level.FINER)) {
      s_logger.log(Level.FINER, "Outbound callStart");
    }
    // Create the outbound InvocationInfo

    InvocationInfo info = new InvocationInfo(OperationGenre.SIMULATOR);

    // A local call records the called operation's deployment, with the physical name taken from
    // the caller's server. A remote call records only a target host and port.
    if (callRelationship.isLocal()) {
      ISimulatedDeployment deployment = called.getDeployment();
      String deploymentName = deployment.getName();
      String deploymentFileName = deploymentName + "." + deployment.getType().toString();
      String additionalDeploymentInfo = ins.getServer(caller).getPhysicalDeploymentName(deployment);

      info.deploymentName = deploymentName;
      info.deploymentFileName = deploymentFileName;
      info.additionalDeploymentInfo = additionalDeploymentInfo;
    } else {

      ISimulatedServer server = ins.getServer(called);

      if (server != null && server.getHostName() != null) {

        info.targetHost = server.getHostName();
      } else {
        // Fallback host used when the simulator gives no server or host name for the callee.
        info.targetHost = "remoteHost";
        s_logger.log(Level.WARNING, "ISimulatedServer returned a null server for the called operation "
            + called.getName() + " - defaulting to " + info.targetHost);
      }

      // The port is fixed for every remote call.
      info.targetPort = "80";

    }
    info.operationName = called.getName();
    info.operationGenre = called.getGenre() != null ? called.getGenre().toString() : null;

    info.isAsynchronousCall = isAsynchronous;
    if (assumeSimulatorThreading) {
      info.isSynchronousCall = !isAsynchronous;
    }

    // The outbound start comes before any propagation context is fetched below.
    SimulatorConstants.HANDLER.handleOutboundStart(info);

    // propagate context if allowed
    if (callRelationship.supportsContextPropagation()) {

      // The unserialized form is used only for this relationship and only on synchronous calls;
      // every other propagating case writes the V1 string.
      if (callRelationship == OperationRelationship.LocalWithUnserializedPropagation
          && !isAsynchronous /* not for asynchronous calls */) {
        PropagationInfo propInfo = SimulatorConstants.HANDLER.getUnserializedPropagationContext();
        SimulatorFlowContext sfc = (SimulatorFlowContext) ins.getContextObject();
        if (sfc != null) {
          sfc.writeUnserializedPropagationContext(propInfo);
        }

      } else {
        String infoToPropagate = SimulatorConstants.HANDLER.getPropagationContextV1();
        SimulatorFlowContext sfc;
        // For asynchronous calls the string is written to asyncInst's context object instead of
        // that of ins.
        if (!isAsynchronous) {
          sfc = (SimulatorFlowContext) ins.getContextObject();
        } else {
          sfc = (SimulatorFlowContext) asyncInst.getContextObject();
        }
        if (sfc != null) {

          sfc.writePropagationContext(infoToPropagate);
        }
      }
    } else {
      // retrieve the context even when it is not propagated
      SimulatorConstants.HANDLER.getPropagationContext();
    }
    // Pushed last; callEnd pops it and closes it as an outbound call.
    SimulatorFlowContext.getContext().pushInvocationContext(info);
  }

  @Override
  public void callStart(ISimulatedRequestInstance ins, ISimulatedOperation caller,
      ISimulatedOperation called, OperationRelationship callRelationship) {
    // A null async instance makes processCallStart treat the call as not asynchronous.
    processCallStart(ins, null, caller, called, callRelationship);
  }

  @Override
  public void callAyncStart(ISimulatedRequestInstance ins, ISimulatedRequestInstance asyncInst,
      ISimulatedOperation caller, ISimulatedOperation called, OperationRelationship callRelationship) {
    processCallStart(ins, asyncInst, caller, called, callRelationship);
  }

  /**
   * Static, so the fault rotation is shared by all instances and by both requestEnd and callEnd.
   */
  private static AtomicInteger errorContextType = new AtomicInteger(0);

  @Override
  public void callEnd(ISimulatedRequestInstance ins, ISimulatedOperation caller, ISimulatedOperation called,
      boolean wasFault) {
    SimulatorFlowContext ctx = SimulatorFlowContext.getContext();

    // Works like requestEnd, but the popped record is closed as an outbound call.
    if (ctx.peekInvocationContext() != null) {
      InvocationInfo info = ctx.popInvocationContext();
      if (wasFault) {
        if (SimulatorAction.errorContextType.incrementAndGet() % 4 == 0) {
          info.addFaultContext("java.lang.Exception" + called.getName(), "Simulated 500"
              + called.getName(), "Simulating a fault." + called.getName());
        } else if (SimulatorAction.errorContextType.incrementAndGet() % 3 == 0) {
          info.addFaultContext(new Exception("Simulating a fault." + called.getName()));
        } else if (SimulatorAction.errorContextType.incrementAndGet() % 2 == 0) {
          info.addFaultContext(new Exception("Simulating a fault." + called.getName()), "Simulated 500"
              + called.getName());
        } else {
          info.addFaultContext(true);
        }

      }
      SimulatorConstants.HANDLER.handleOutboundEnd(info);
    } else {
      s_logger.log(Level.WARNING,
          "Simulator response action invocation does not have an outbound context to pop.");
    }
  }

  /**
   * Identifies this action as the simulator entry point.
   */
  public EntryPoint getEntryPoint() {
    return EntryPoint.SIMULATOR;
  }

}
