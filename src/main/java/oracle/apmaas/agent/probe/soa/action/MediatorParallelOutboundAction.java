/*
 * Handles the outbound side of a Mediator parallel routing by copying the current propagation
 * context onto the outgoing message. preProcess reads the flow context already held by the
 * parallel outbound handler and asks it for the legacy and V1 propagation contexts. It then writes
 * both as properties onto the message in parameter 0 of the instrumented call. postProcess does
 * nothing, so the headers only carry context to the calls this message leads to.
 */
package oracle.apmaas.agent.probe.soa.action;

import oracle.apmaas.agent.instrumentation.actions.APMActionState;
import oracle.apmaas.agent.instrumentation.definition.OperationGenre;
import oracle.apmaas.agent.instrumentation.handlers.InvocationHandler;
import oracle.apmaas.agent.instrumentation.handlers.ProcessingMode;
import oracle.apmaas.agent.probe.soa.system.MediatorParallelOutboundHandlerUtils;
import oracle.apmaas.agent.probe.soa.system.SoaInvocationInfo;
import oracle.apmaas.agent.probe.soa.system.info.InstrumentationInfo;
import oracle.apmaas.repackaged.com.oracle.diagnostics.instrumentor.instrumentation.LocalHolder;
import oracle.dms.context.ExecutionContext;
import oracle.tip.mediator.common.message.MediatorMessage;

public class MediatorParallelOutboundAction extends SoaBaseAction {

  @Override
  public InvocationHandler getInvocationHandler() {
    return MEDIATOR_PARALLEL_OUTBOUND_HANDLER;
  }

  @Override
  protected ProcessingMode getProcessingMode(SoaInvocationInfo iInfo) {
    // Returns null; preProcess below replaces the base version entirely and never asks for a mode.
    return null;
  }

  @Override
  public void preProcess(LocalHolder holder, APMActionState diagnosticsActionState) {
    if (SOA_DEBUG != null) {
      SOA_DEBUG.info(this.getClass().getSimpleName() + " [threadId=" + Thread.currentThread().getId() + "]");
      SOA_DEBUG.info("  Action=" + this.getClass().getName());
      SOA_DEBUG.info("  JoinPoint=" + getJoinpointClass(holder));
      SOA_DEBUG.info("  ECID=" + ExecutionContext.get());
    }
    MediatorParallelOutboundHandlerUtils handlerUtils = (MediatorParallelOutboundHandlerUtils) getInvocationHandler();
    // we get the flow context from the current thread - so this is just extracting the prop context from the context to use during
    // children calls.
    SoaInvocationInfo mediatorInvInfo = (SoaInvocationInfo) getInvocationHandler().readFlowContext(null);

    // Both contexts are derived from the info read off the handler, which the cast assumes is a
    // SoaInvocationInfo.
    String propagationContext = handlerUtils.getPropagationContext(mediatorInvInfo);
    String propagationContextV1 = handlerUtils.getPropagationContextV1(mediatorInvInfo);

    // A fake SoaInvocationInfo will be passed into injectPropagationContext/V1, so that the same injection code can be reused.
    SoaInvocationInfo pretendOutboundInvInfo = new SoaInvocationInfo(OperationGenre.SOA_MEDIATOR);
    // The new info holds only the parsed instrumentation info, which is all the inject methods
    // read, since they take the message from its params[0].
    pretendOutboundInvInfo.instrumentationInfo = InstrumentationInfo.parse(holder, diagnosticsActionState);
    // Both headers are written even when a context is null, using whatever value the handler
    // returned.
    this.injectPropagationContextV1(pretendOutboundInvInfo, propagationContextV1);
    this.injectPropagationContext(pretendOutboundInvInfo, propagationContext);
    if (SOA_DEBUG != null) {
      SOA_DEBUG.info("-----");
    }
  }

  @Override
  public void postProcess(LocalHolder holder, APMActionState state, Throwable t) {
    // Nothing to do.
  }

  /**
   * Each inject override adds its header when the message is not null, and always returns null.
   */
  @Override
  public String injectPropagationContext(SoaInvocationInfo iInfo, String propagationContext) {
    MediatorMessage medMsg = (MediatorMessage) iInfo.instrumentationInfo.params[0];
    if (medMsg != null) {
      medMsg.getNormalizedMessage().addProperty("X-ORACLE-APMAAS-AGENT-CONTEXT", propagationContext);
    }
    return null;
  }

  @Override
  public String injectPropagationContextV1(SoaInvocationInfo iInfo, String propagationContext) {
    MediatorMessage medMsg = (MediatorMessage) iInfo.instrumentationInfo.params[0];
    if (medMsg != null) {
      medMsg.getNormalizedMessage().addProperty("apmprop", propagationContext);
    }
    return null;
  }
}
