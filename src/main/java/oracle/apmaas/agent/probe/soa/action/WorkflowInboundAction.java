/*
 * Marks workflow inbound invocations as Inbound processing and otherwise relies only on
 * SoaBaseAction.
 */
package oracle.apmaas.agent.probe.soa.action;

import oracle.apmaas.agent.instrumentation.handlers.ProcessingMode;
import oracle.apmaas.agent.probe.soa.system.SoaInvocationInfo;

public class WorkflowInboundAction extends SoaBaseAction {
  
  @Override
  public ProcessingMode getProcessingMode(SoaInvocationInfo iInfo) {
    return ProcessingMode.Inbound;
  }
  
}
