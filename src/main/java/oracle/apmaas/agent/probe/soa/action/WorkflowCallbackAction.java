/*
 * Builds basic trace information for workflow task callbacks handled as Wire processing. The first
 * parameter must be a Task and the second is used as the operation name; the task's label-stripped
 * definition id is split at its last slash into composite DN and target name.
 */
package oracle.apmaas.agent.probe.soa.action;

import oracle.apmaas.agent.instrumentation.handlers.ProcessingMode;
import oracle.apmaas.agent.probe.soa.system.SoaInvocationInfo;
import oracle.apmaas.agent.probe.soa.system.info.BasicInfo;
import oracle.apmaas.agent.probe.soa.system.info.InstrumentationInfo;
import oracle.bpel.services.workflow.metadata.impl.TaskMetadataServiceUtil;
import oracle.bpel.services.workflow.task.model.Task;

public class WorkflowCallbackAction extends SoaBaseAction {
  
  @Override
  public ProcessingMode getProcessingMode(SoaInvocationInfo iInfo) {
    return ProcessingMode.Wire;
  }
  
  @Override
  protected BasicInfo getBasicInfo(InstrumentationInfo instrumentationInfo) {
    Task task = (Task)instrumentationInfo.params[0];
    String taskDefinitionId = TaskMetadataServiceUtil.removeLabelFromTaskDefinitionId(task.getTaskDefinitionId());
    int delimiterPos = taskDefinitionId.lastIndexOf("/");
    
    BasicInfo basicInfo = new BasicInfo();
    // Example: "a/b/T" gives target "T" and composite "a/b"; an id without a slash leaves both
    // null.
    basicInfo.targetName = delimiterPos > -1 ? taskDefinitionId.substring(delimiterPos+1) : null;
    basicInfo.compositeDN = delimiterPos > -1 ? taskDefinitionId.substring(0, delimiterPos) : null;
    basicInfo.operationName = (String)instrumentationInfo.params[1];
    
    return basicInfo;
    
  }


}
