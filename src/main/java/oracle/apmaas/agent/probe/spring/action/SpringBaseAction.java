/*
 * Builds the invocation record for an instrumented Spring call and hands it to the shared
 * data-reporting base. The record's deployment fields come from the caller's flow context when one
 * exists, or else from a thread-local record left by a Spring handler, or else from the target
 * class. The processing mode follows the same flow-context lookup: Wire when a caller exists,
 * Inbound otherwise. The propagation overrides supply no context and inject none. Subclasses
 * provide only the genre string.
 */
package oracle.apmaas.agent.probe.spring.action;

import java.lang.reflect.Method;
import java.util.logging.Logger;

import oracle.apmaas.agent.instrumentation.actions.APMActionState;
import oracle.apmaas.agent.instrumentation.definition.EntryPoint;
import oracle.apmaas.agent.instrumentation.handlers.InvocationHandler;
import oracle.apmaas.agent.instrumentation.handlers.InvocationInfo;
import oracle.apmaas.agent.instrumentation.handlers.ProcessingMode;
import oracle.apmaas.agent.probe.shared.action.DataReportingAction;
import oracle.apmaas.agent.probe.spring.system.SpringConstants;
import oracle.apmaas.agent.probe.spring.system.SpringInvocationInfo;
import oracle.apmaas.repackaged.com.oracle.diagnostics.instrumentor.instrumentation.LocalHolder;

public abstract class SpringBaseAction extends DataReportingAction implements SpringConstants {

  public EntryPoint getEntryPoint() {
    return EntryPoint.SPRING;
  }

  @Override
  protected InvocationInfo populateInvocationInfoStart(LocalHolder localHolder, APMActionState actionState) {

    // The subclass genre is fixed into the record before any other field is filled.
    SpringInvocationInfo info = new SpringInvocationInfo(getSpringGenre());

    Class<?> targetClass = getTargetClass(localHolder);
    Method targetMethod = getTargetMethod(localHolder);

    String className = targetClass.getSimpleName();
    String methodName = targetMethod.getName();

    // This is the same flow-context read that getProcessingMode makes through getHandler, so
    // reaching this branch matches Wire mode unless a subclass overrides getHandler.
    InvocationInfo callerInfo = HANDLER.readFlowContext(null);
    if (callerInfo != null) {
      // drop if the caller still has an outbound call open
      if (callerInfo.hasUnfinishedOutboundCall) {
        // A caller with an open outbound call yields no record for this invocation.
        return null;
      }
      // leverage deployment info from prior segment
      info.deploymentName = callerInfo.deploymentName;
      info.deploymentFileName = callerInfo.deploymentFileName;
      info.additionalDeploymentInfo = callerInfo.additionalDeploymentInfo;

    } else {

      // see if a Spring handler already recorded deployment info on this thread
      InvocationInfo handlerInfo = INVOCATIONINFO_THREADLOCAL.get();
      if (handlerInfo != null) {
        // leverage deployment info from handler invocation
        info.deploymentName = handlerInfo.deploymentName;
        info.deploymentFileName = handlerInfo.deploymentFileName;
        info.additionalDeploymentInfo = handlerInfo.additionalDeploymentInfo;

      } else {
        // no deployment context available: fall back to the target class
        info.deploymentName = targetClass.getName();
        // The "NONE" markers keep both fields non-null when no deployment context exists.
        info.deploymentFileName = "NONE";
        info.additionalDeploymentInfo = "NONE";
      }
    }

    // Uses the simple class name, for example "OrderService.place". The fallback deploymentName
    // above uses the fully qualified name instead.
    info.operationName = className + "." + methodName;

    return info;
  }

  @Override
  protected void populateInvocationInfoEnd(LocalHolder localHolder, APMActionState actionState, Throwable t) {
  }

  @Override
  protected String collectPropagationContext(InvocationInfo invocationInfo) {
    return null;
  }

  @Override
  protected String collectPropagationContextV1(InvocationInfo invocationInfo) {
    return null;
  }

  @Override
  protected void injectResponsePropagationContext(InvocationInfo invocationInfo, String newBTContextAsString) {
  }

  @Override
  protected ProcessingMode getProcessingMode() {
    InvocationInfo callerInfo = getHandler().readFlowContext(null);
    return callerInfo != null ? ProcessingMode.Wire : ProcessingMode.Inbound;
  }

  @Override
  protected InvocationHandler getHandler() {
    return HANDLER;
  }

  @Override
  protected Logger getLogger() {
    return LOGGER;
  }

  /**
   * Supplies the tag passed to the SpringInvocationInfo constructor.
   */
  protected abstract String getSpringGenre();

}
