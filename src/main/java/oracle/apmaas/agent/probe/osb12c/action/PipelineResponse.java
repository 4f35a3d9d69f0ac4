/*
 * Builds the invocation info for an OSB pipeline response. LogInvocation reads the RouterContext
 * argument of the intercepted call. From it, populateResponseInvocationInfo makes an OSB_PIPELINE
 * info in Wire mode holding the message, pipeline and inbound dispatch contexts plus any fault.
 * getInvocationHandler hands that info to PIPELINE_HANDLER. copyInvocationInfo makes a new info
 * that carries only the fields and map entries it lists.
 */
package oracle.apmaas.agent.probe.osb12c.action;

import com.bea.wli.sb.context.FaultType;
import com.bea.wli.sb.context.MessageContext;
import com.bea.wli.sb.pipeline.PipelineException;
import com.bea.wli.sb.pipeline.RouterContext;
import com.bea.wli.sb.services.dispatcher.DispatchContext;

import java.util.logging.Level;

import oracle.apmaas.agent.instrumentation.actions.APMActionState;
import oracle.apmaas.agent.instrumentation.definition.OperationGenre;
import oracle.apmaas.agent.instrumentation.handlers.InvocationInfo;
import oracle.apmaas.agent.instrumentation.handlers.ProcessingMode;
import oracle.apmaas.agent.probe.osb11g.system.ReflectionUtil;
import oracle.apmaas.agent.probe.osb12c.system.IOsbHandlerBase;
import oracle.apmaas.repackaged.com.oracle.diagnostics.instrumentor.instrumentation.LocalHolder;

public class PipelineResponse {
    public static class LogInvocation extends OsbResponseAroundAction {

        @Override
        protected InvocationInfo copyInvocationInfo(InvocationInfo ii) {
            // The new info gets the identity fields and the six listed entries by reference. Other
            // entries and processingMode are not copied.
            InvocationInfo copy = new InvocationInfo(ii.operationGenre);
            copy.operationName = ii.operationName;
            copy.deploymentName = ii.deploymentName;
            copy.deploymentFileName = ii.deploymentFileName;
            copy.additionalDeploymentInfo = ii.additionalDeploymentInfo;
            copy.put("DispatchContext", ii.get("DispatchContext"));
            copy.put("MessageContext", ii.get("MessageContext"));
            copy.put("PipelineContext", ii.get("PipelineContext"));
            copy.put("ServiceRef", ii.get("ServiceRef"));
            copy.put("Throwable", ii.get("Throwable"));
            copy.put("OSB_JMS_ASYNC_RESPONSE_INFO", ii.get("OSB_JMS_ASYNC_RESPONSE_INFO"));

            return copy;
        }

        @Override
        protected InvocationInfo populateResponseInvocationInfo(LocalHolder holder, APMActionState state, Throwable t) {
            // The first parameter must be the RouterContext. If it or its MessageContext is null,
            // a warning is logged and null is returned.
            RouterContext rc = (RouterContext) getParam(holder, state, 0);

            if (rc == null) {
                LOGGER.log(Level.WARNING, "Argument passed is null, RouterContext");
                return null;
            }

            MessageContext messageCtx = rc.getMessageContext();
            if (messageCtx == null) {
                LOGGER.log(Level.WARNING, "Argument passed is null, MessageContext");
                return null;
            }

            InvocationInfo ii = new InvocationInfo(
                    OperationGenre.OSB_PIPELINE);
            // Every pipeline response info is marked ProcessingMode.Wire.
            ii.processingMode = ProcessingMode.Wire;

            ii.put("MessageContext", messageCtx);
            ii.put("PipelineContext", rc.getPipelineContext());

            // The DispatchContext is fetched by reflection through getInboundDispatchContext and
            // stored under the key the response code uses to find the request info.
            DispatchContext ctx = (DispatchContext) ReflectionUtil.invokeMethod(rc, "getInboundDispatchContext");
            ii.put("DispatchContext", ctx);

            try {
                FaultType fault = messageCtx.getFault();
                // If t is non-null, only addFaultContext(t) is applied. If t is null and there is
                // a fault, addFaultContext(null) runs, then the fault's class name, error code and
                // reason are added. If both are null, no fault data is added.
                if (fault != null || t != null) {
                    ii.addFaultContext(t);

                    if (t == null && fault != null) {
                        ii.addFaultContext(fault.getClass().getCanonicalName(),
                                fault.getErrorCode(), fault.getReason());
                    }
                }
            } catch (PipelineException pe) {
                // getFault may throw PipelineException. The trace is printed and the info is still
                // returned, with fault data only if it was added before the throw.
                pe.printStackTrace();
            }

            return ii;
        }

        @Override
        public IOsbHandlerBase getInvocationHandler() {
            return PIPELINE_HANDLER;
        }
    }
}
