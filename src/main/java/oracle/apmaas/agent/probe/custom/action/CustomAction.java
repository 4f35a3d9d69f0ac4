/*
 * Builds the invocation record for a custom-probe call, naming the operation from the monitor's
 * "operationName" attribute together with the target class and method. It reads the caller's flow
 * context from the handler. With no caller context, or when "discoverDeployment" is true,
 * deployment details come from the target class and its resource; otherwise they are copied from
 * the caller. The same flow-context check chooses Wire or Inbound processing mode, and a call made
 * while the caller has an unfinished outbound call gets no record (null).
 */
package oracle.apmaas.agent.probe.custom.action;

import java.lang.reflect.Method;
import java.net.URL;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.apmaas.agent.instrumentation.actions.APMActionState;
import oracle.apmaas.agent.instrumentation.definition.EntryPoint;
import oracle.apmaas.agent.instrumentation.handlers.InvocationHandler;
import oracle.apmaas.agent.instrumentation.handlers.InvocationInfo;
import oracle.apmaas.agent.instrumentation.handlers.ProcessingMode;
import oracle.apmaas.agent.probe.custom.system.CustomConstants;
import oracle.apmaas.agent.probe.custom.system.CustomInvocationInfo;
import oracle.apmaas.agent.probe.shared.action.DataReportingAction;
import oracle.apmaas.repackaged.com.oracle.diagnostics.instrumentor.instrumentation.LocalHolder;

public class CustomAction extends DataReportingAction implements CustomConstants {

    @Override
    public Logger getLogger() {
        return LOGGER;
    }

    @Override
    protected InvocationInfo populateInvocationInfoStart(LocalHolder holder, APMActionState state) {
        Class targetClass = this.getTargetClass(holder);
        Method targetMethod = this.getTargetMethod(holder);
        InvocationHandler handler = this.getInvocationHandler();

        // check if we are dealing with an inbound/wire/flow-context or a genuine entry point (inbound entry point)
        InvocationInfo callerFlowContext = handler.readFlowContext(null);

        String opNameAtt = getDiagnosticMonitor().getAttribute("operationName");
        // Boolean.valueOf returns false for a missing (null) attribute, so by default deployment
        // details are inherited whenever a caller context exists.
        boolean discoverDeployment = Boolean.valueOf(getDiagnosticMonitor().getAttribute("discoverDeployment"));
        // for a given inbound call, if already outbound call in progress, don't do anything
        if (callerFlowContext != null && callerFlowContext.hasUnfinishedOutboundCall) {
            getLogger().log(Level.INFO, "Custom probe does not handle observation within any active outbound observation. Please remove the pointcut from custom pointcuts properties file, or add the target class to exclude list. [pointcutName=" + getDiagnosticMonitor().getType() + "]" + "[targetClass=" + targetClass.getName() + "]" + "[targetMethod=" + targetMethod.getName() + "]");
            return null;
        }

        CustomInvocationInfo iInfo = new CustomInvocationInfo();
        iInfo.operationName = CustomNameBuilder.buildOperationName(opNameAtt, targetClass, targetMethod);
        if (callerFlowContext == null || discoverDeployment) {
            URL deploymentUrl = getTargetClassResource(holder);
            iInfo.deploymentName = targetClass.getName();
            // When the class resource cannot be located, the class name plus ".class" stands in;
            // for example, class a.b.Foo gives "a.b.Foo.class".
            iInfo.deploymentFileName = deploymentUrl != null ? deploymentUrl.getPath() : targetClass.getName() + ".class";
            iInfo.additionalDeploymentInfo = "NONE";
        } else {
            iInfo.deploymentName = callerFlowContext.deploymentName;
            iInfo.deploymentFileName = callerFlowContext.deploymentFileName;
            iInfo.additionalDeploymentInfo = callerFlowContext.additionalDeploymentInfo;
        }

        return iInfo;
    }

    @Override
    protected void populateInvocationInfoEnd(LocalHolder holder, APMActionState state, Throwable t) {
    }

    @Override
    protected InvocationHandler getHandler() {
        return CustomConstants.HANDLER;
    }

    @Override
    protected ProcessingMode getProcessingMode() {
        InvocationHandler handler = getHandler();
        InvocationInfo iInfo = handler.readFlowContext(null);
        // Any readable flow context selects Wire, even one with no outbound call in progress; only
        // its absence gives Inbound.
        return (iInfo != null) ? ProcessingMode.Wire : ProcessingMode.Inbound;
    }

    @Override
    public EntryPoint getEntryPoint() {
        return EntryPoint.CUSTOM;
    }
}
