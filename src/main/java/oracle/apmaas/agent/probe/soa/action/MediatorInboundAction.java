package oracle.apmaas.agent.probe.soa.action;

import oracle.apmaas.agent.instrumentation.actions.APMActionState;
import oracle.apmaas.agent.instrumentation.handlers.ProcessingMode;
import oracle.apmaas.agent.probe.soa.system.SoaInvocationInfo;
import oracle.apmaas.agent.probe.soa.system.info.BasicInfo;
import oracle.apmaas.agent.probe.soa.system.info.InstrumentationInfo;
import oracle.apmaas.agent.probe.soa.system.info.SoaWire;
import oracle.apmaas.repackaged.com.oracle.diagnostics.instrumentor.instrumentation.LocalHolder;
import oracle.tip.mediator.common.message.MediatorBusinessEvent;
import oracle.tip.mediator.common.message.MediatorMessage;

/*
 * Inbound handling for Mediator messages.
 */
public class MediatorInboundAction extends SoaBaseAction {

  @Override
  protected ProcessingMode getProcessingMode(SoaInvocationInfo iInfo) {
    return ProcessingMode.Inbound;
  }

  @Override
  protected boolean needToProcess(LocalHolder holder, APMActionState state) {
    // Only a MediatorBusinessEvent at parameter 0 is skipped; any other value, including null, is
    // processed.
    Object obj = getParam(holder, state, 0);
    if (obj instanceof MediatorBusinessEvent) {
      // Business events are not processed by this action.
      return false;
    }
    return true;
  }

  @Override
  protected BasicInfo getBasicInfo(InstrumentationInfo instrumentationInfo) {
    BasicInfo basicInfo = new BasicInfo();
    // Parameter 0 must be a MediatorMessage with an invocation context here, since neither is
    // null-checked.
    MediatorMessage medMsg = (MediatorMessage) instrumentationInfo.params[0];
    basicInfo.compositeDN = medMsg.getInvocationContext().getCompositeDN();
    // The callback flag goes to the wire parser and is also recorded in isCallback.
    basicInfo.targetName = SoaWire.parseTarget(medMsg.getInvocationContext().getWire(), medMsg.getInvocationContext().isCallback())
        .getSimpleName();
    basicInfo.operationName = medMsg.getOperation();
    basicInfo.isCallback = medMsg.getInvocationContext().isCallback();
    return basicInfo;
  }

  @Override
  protected String extractPropagationContext(SoaInvocationInfo iInfo) {
    // Take the propagation context header if provided.  The property is removed so that it is not transported further.
    MediatorMessage medMsg = (MediatorMessage) iInfo.instrumentationInfo.params[0];
    if (medMsg != null) {
      // remove() both reads and strips the header, so a second extraction on the same message
      // returns null.
      return (String) medMsg.getNormalizedMessage().getProperties().remove("X-ORACLE-APMAAS-AGENT-CONTEXT");
    }
    return null;
  }

  @Override
  protected String extractPropagationContextV1(SoaInvocationInfo iInfo) {
    // Take the propagation context header if provided.  The property is removed so that it is not transported further.
    MediatorMessage medMsg = (MediatorMessage) iInfo.instrumentationInfo.params[0];
    if (medMsg != null) {
      return (String) medMsg.getNormalizedMessage().getProperties().remove("apmprop");
    }
    return null;
  }
}
