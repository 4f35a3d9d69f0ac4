/*
 * Reports a WebLogic request that reaches the instrumented not-found path as an inbound Not-Found
 * operation. preProcess builds an invocation info with placeholder deployment data, starts its
 * timing and the inbound operation, and keeps the info in the action state. postProcess ends that
 * same info, so the elapsed time covers the instrumented call.
 */
package oracle.apmaas.agent.probe.servlet.action.actions;

import java.util.logging.Level;

import oracle.apmaas.agent.instrumentation.actions.APMActionState;
import oracle.apmaas.agent.instrumentation.actions.APMAroundAction;
import oracle.apmaas.agent.instrumentation.definition.EntryPoint;
import oracle.apmaas.agent.instrumentation.handlers.InvocationInfo;
import oracle.apmaas.agent.probe.servlet.system.ServletConstants;
import oracle.apmaas.agent.probe.servlet.system.ServletInvocationInfo;
import oracle.apmaas.repackaged.com.oracle.diagnostics.instrumentor.instrumentation.LocalHolder;

import weblogic.servlet.internal.HttpConnectionHandler;

public class WebLogicBase {

    public static class WebLogic404Action extends APMAroundAction implements ServletConstants {

        @Override
        public void preProcess(LocalHolder holder, APMActionState diagnosticsActionState) {
            // Requests WebLogic could not map are reported under a single
            // Not-Found operation with placeholder deployment data.
            ServletInvocationInfo info = new ServletInvocationInfo();

            info.deploymentName = "(no deployment)";
            info.deploymentFileName = "(no deployment)";
            info.additionalDeploymentInfo = "(no deployment)";

            info.operationName = "Not-Found";

            // The URL lookup costs work only when FINER logging is on. Any failure while reading
            // it is swallowed, and the log then shows UNKNOWN.
            if (LOGGER.isLoggable(Level.FINER)) {
                String urlPath = "UNKNOWN";
                try {
                    Object target = getThis(holder, diagnosticsActionState);
                    // The URI is read only when the instrumented receiver is an
                    // HttpConnectionHandler; any other receiver leaves UNKNOWN.
                    if (target instanceof HttpConnectionHandler) {
                        HttpConnectionHandler httpConnectionHandler = (HttpConnectionHandler) target;
                        urlPath = httpConnectionHandler.getServletRequest().getRequestURI();
                    }
                } catch (ThreadDeath td) {
                    throw td;
                } catch (Throwable e) {
                    // Suppressed
                }
                LOGGER.log(Level.FINER, "Servlet probe: WebLogic Not-Found case detected.  Will be placed in bucket operation. [urlPath=" + urlPath + "]");
            }

            // The start time is set before handleInboundStart. The same info object is then stored
            // in the state so that postProcess ends exactly this operation.
            info.startTime = System.currentTimeMillis();

            // We process a 404 as an inbound operation so that
            // we capture the elapsed time.
            HANDLER_4.handleInboundStart(info);

            diagnosticsActionState.context = info;
        }

        @Override
        public void postProcess(LocalHolder holder, APMActionState diagnosticActionState, Throwable t) {
            // Fire an inbound end if the pre processing stored an invocation info
            // in the state object.
            InvocationInfo info = (InvocationInfo) diagnosticActionState.context;
            // context stays null when preProcess did not reach its last step, and then no end is
            // reported.
            if (info != null) {
                HANDLER_4.handleInboundEnd(info);
            }
        }

        @Override
        public EntryPoint getEntryPoint() {
            return EntryPoint.SERVLET;
        }
    }
}
