/*
 * Handles the inbound side of a Mediator parallel routing by first replaying the incoming
 * message's propagation context through a pretend outbound call on the parallel inbound handler.
 * The message is parameter 0 of the instrumented call. Its propagation headers are removed and
 * turned into a flow context, then passed through handleOutboundStart and handleOutboundEnd. The
 * context the handler reports back is then written onto the same message.
 */
package oracle.apmaas.agent.probe.soa.action;

import oracle.apmaas.agent.instrumentation.actions.APMActionState;
import oracle.apmaas.agent.instrumentation.definition.OperationGenre;
import oracle.apmaas.agent.instrumentation.handlers.InvocationHandler;
import oracle.apmaas.agent.instrumentation.handlers.InvocationInfo;
import oracle.apmaas.agent.instrumentation.handlers.ProcessingMode;
import oracle.apmaas.agent.probe.soa.system.MediatorParallelInboundHandlerUtils;
import oracle.apmaas.agent.probe.soa.system.SoaInvocationInfo;
import oracle.apmaas.agent.probe.soa.system.info.BasicInfo;
import oracle.apmaas.agent.probe.soa.system.info.InstrumentationInfo;
import oracle.apmaas.agent.probe.soa.system.info.SoaWire;
import oracle.apmaas.repackaged.com.oracle.diagnostics.instrumentor.instrumentation.LocalHolder;
import oracle.tip.mediator.common.message.MediatorMessage;

public class MediatorParallelInboundAction extends SoaBaseAction {

  @Override
  public InvocationHandler getInvocationHandler() {
    return MEDIATOR_PARALLEL_INBOUND_HANDLER;
  }

  @Override
  protected ProcessingMode getProcessingMode(SoaInvocationInfo iInfo) {
    return ProcessingMode.Inbound;
  }

  @Override
  protected BasicInfo getBasicInfo(InstrumentationInfo instrumentationInfo) {
    BasicInfo basicInfo = new BasicInfo();
    MediatorMessage medMsg = (MediatorMessage) instrumentationInfo.params[0];
    basicInfo.compositeDN = medMsg.getInvocationContext().getCompositeDN();
    // The target is the wire's source, parsed as non-callback, not its target. The operation name
    // is the fixed label "parallel" rather than the message operation, so every parallel dispatch
    // reports under one operation.
    basicInfo.targetName = SoaWire.parseSource(medMsg.getInvocationContext().getWire(), false).getSimpleName();
    basicInfo.operationName = "parallel";
    basicInfo.isCallback = false;
    return basicInfo;
  }

  @Override
  public SoaInvocationInfo initPreProcess(LocalHolder holder, APMActionState diagnosticsActionState) {
    // Call super to build the common SoaInvocationInfo.
    SoaInvocationInfo iInfo = super.initPreProcess(holder, diagnosticsActionState);

    // Build the SoaInvocationInfo object that will be passed into the outbound handler.  If a propagationContext exists - we will build the
    // Flow Context from it.
    SoaInvocationInfo callerOutboundInfo = buildCallerOutboundInvocationInfo(iInfo);

    // Detect propagationContext and build a flow context.
    processCallerOutbound(callerOutboundInfo);

    return iInfo;
  }

  /**
   * Build the SoaInvocationInfo that will be passed into the "pretend" OutboundHandler.
   */
  protected SoaInvocationInfo buildCallerOutboundInvocationInfo(SoaInvocationInfo inboundInvInfo) {
    // The pretend info copies the operation and deployment fields and reuses the inbound
    // instrumentationInfo reference. Because of that, params[0] in both infos is the same
    // MediatorMessage, and the later injections land on the message being processed.
    SoaInvocationInfo callerOutboundInfo = new SoaInvocationInfo(OperationGenre.SOA_MEDIATOR);
    callerOutboundInfo.instrumentationInfo = inboundInvInfo.instrumentationInfo;
    callerOutboundInfo.operationName = inboundInvInfo.operationName;
    callerOutboundInfo.deploymentName = inboundInvInfo.deploymentName;
    callerOutboundInfo.additionalDeploymentInfo = inboundInvInfo.additionalDeploymentInfo;
    callerOutboundInfo.deploymentType = inboundInvInfo.deploymentType;
    callerOutboundInfo.deploymentFileName = inboundInvInfo.deploymentFileName;

    return callerOutboundInfo;
  }

  /**
   * Runs a pretend outbound call from the propagation context of the message, if any, and puts the resulting propagation context
   * back on the message.
   */
  protected void processCallerOutbound(SoaInvocationInfo callerOutboundInfo) {
    // Both locals are the same object from getInvocationHandler, and the cast requires that
    // handler to also be a MediatorParallelInboundHandlerUtils.
    MediatorParallelInboundHandlerUtils handlerUtils = (MediatorParallelInboundHandlerUtils) getInvocationHandler();
    InvocationHandler handler = getInvocationHandler();

    // Collecting removes each header from the message properties, so neither header is present
    // until it is injected again below. A second collect would return null.
    String propagationContext = collectPropagationContext(callerOutboundInfo);
    String propagationContextV1 = collectPropagationContextV1(callerOutboundInfo);

    // With neither header present, the handler is not touched and the message keeps no propagation
    // headers.
    if (propagationContextV1 != null || propagationContext != null) {
      if (SOA_DEBUG != null) {
        SOA_DEBUG.info("  PC available to build FC from PC");
      }

      // build the initial flow context.
      InvocationInfo mediatorFlowContext = null;

      // When both headers are present, only the V1 value builds the flow context and the legacy
      // value is dropped.
      if (propagationContextV1 != null) {
        mediatorFlowContext = handlerUtils.buildFlowContextFromPropagationContextV1(propagationContextV1);
      } else if (propagationContext != null) {
        mediatorFlowContext = handlerUtils.buildFlowContextFromPropagationContext(propagationContext);
      }
      // since we are pretending this is an 'outbound' we fake the times.
      long currentTime = System.currentTimeMillis();
      // Start and end are set to the same instant, giving the pretend call zero duration. It is
      // marked asynchronous and Outbound so the handler records it as the caller's outbound step.
      callerOutboundInfo.startTimeOverride = currentTime;
      callerOutboundInfo.endTimeOverride = currentTime;
      callerOutboundInfo.processingMode = ProcessingMode.Outbound;
      callerOutboundInfo.isAsynchronousCall = true;

      // The flow context is written before handleOutboundStart so the start runs against the
      // caller's context.
      handler.writeFlowContext(mediatorFlowContext);
      handler.handleOutboundStart(callerOutboundInfo);
      if (SOA_DEBUG != null) {
        SOA_DEBUG.info("  Med-parallel (outbound) [ThreadId=" + Thread.currentThread().getId() + "]" + "[Mode="
            + callerOutboundInfo.processingMode + "]" + "[op=" + callerOutboundInfo.operationName + "]" + "[rtOpId="
            + (callerOutboundInfo.rootInfo == null ? "rootInfoIsNull=" : callerOutboundInfo.rootInfo.operationId) + "]"
            + "[rtRootInfoKey=" + callerOutboundInfo.requestTypeRootInfoKey + "]");
      }

      // These are read while the pretend call is open, between start and end, and they replace the
      // values collected from the message.
      propagationContextV1 = handler.getPropagationContextV1();
      propagationContext = handler.getPropagationContext();

      // Close the pretend outbound call.
      handler.handleOutboundEnd(callerOutboundInfo);
      // Clearing after the end keeps the pretend flow context from remaining set on the handler.
      handler.clearFlowContext(null);

      // Each header is re-added only if the handler produced a value for it; otherwise it stays
      // removed from the message.
      if (propagationContextV1 != null) {
        this.injectPropagationContextV1(callerOutboundInfo, propagationContextV1);
      }
      if (propagationContext != null) {
        this.injectPropagationContext(callerOutboundInfo, propagationContext);
      }
    }

  }

  @Override
  protected String injectPropagationContext(SoaInvocationInfo iInfo, String propagationContext) {
    MediatorMessage medMsg = (MediatorMessage) iInfo.instrumentationInfo.params[0];
    if (medMsg != null) {
      medMsg.getNormalizedMessage().addProperty("X-ORACLE-APMAAS-AGENT-CONTEXT", propagationContext);
    }
    return null;
  }

  @Override
  protected String injectPropagationContextV1(SoaInvocationInfo iInfo, String propagationContext) {
    MediatorMessage medMsg = (MediatorMessage) iInfo.instrumentationInfo.params[0];
    if (medMsg != null) {
      medMsg.getNormalizedMessage().addProperty("apmprop", propagationContext);
    }
    return null;
  }

  /**
   * Extraction removes the header as it reads it, like collect below, but skips a null message.
   */
  @Override
  protected String extractPropagationContext(SoaInvocationInfo iInfo) {
    MediatorMessage medMsg = (MediatorMessage) iInfo.instrumentationInfo.params[0];
    if (medMsg != null) {
      return (String) medMsg.getNormalizedMessage().getProperties().remove("X-ORACLE-APMAAS-AGENT-CONTEXT");
    }
    return null;
  }

  @Override
  protected String extractPropagationContextV1(SoaInvocationInfo iInfo) {
    MediatorMessage medMsg = (MediatorMessage) iInfo.instrumentationInfo.params[0];
    if (medMsg != null) {
      return (String) medMsg.getNormalizedMessage().getProperties().remove("apmprop");
    }
    return null;
  }

  protected String collectPropagationContext(InvocationInfo invocationInfo) {
    return collectPropagationContext(invocationInfo, "X-ORACLE-APMAAS-AGENT-CONTEXT");
  }

  protected String collectPropagationContextV1(InvocationInfo invocationInfo) {
    return collectPropagationContext(invocationInfo, "apmprop");
  }

  /**
   * Shared by both collect variants: it takes the message from params[0] and removes the named
   * property, returning the removed value.
   */
  private String collectPropagationContext(InvocationInfo invocationInfo, String propagationContextHeaderName) {
    SoaInvocationInfo iInfo = (SoaInvocationInfo) invocationInfo;
    MediatorMessage medMsg = (MediatorMessage) iInfo.instrumentationInfo.params[0];
    return (String) medMsg.getNormalizedMessage().getProperties().remove(propagationContextHeaderName);
  }
}
