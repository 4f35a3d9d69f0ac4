/*
 * Reports a Jetty request that ends in 404 Not Found as a separate Not-Found operation. preProcess
 * stores the start time in the action state and records in a thread-local whether the request was
 * already handled, committed or for the root URI. postProcess reads both back and, if the wrapped
 * handler turned an unhandled request into a 404, passes a fresh invocation info through
 * HANDLER_4's start and end.
 */
package oracle.apmaas.agent.probe.servlet.action.actions;

import javax.servlet.http.HttpServletResponse;

import oracle.apmaas.agent.instrumentation.actions.APMActionState;
import oracle.apmaas.agent.instrumentation.actions.APMAroundAction;
import oracle.apmaas.agent.instrumentation.definition.EntryPoint;
import oracle.apmaas.agent.probe.servlet.system.ServletConstants;
import oracle.apmaas.agent.probe.servlet.system.ServletInvocationInfo;
import oracle.apmaas.repackaged.com.oracle.diagnostics.instrumentor.instrumentation.LocalHolder;

import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Response;

public class JettyServletPointcuts {
    /**
     * JettyHandler
     * Following action is decide if the requests by default returns 404 error.
     */
    public static class Jetty404Action extends APMAroundAction implements ServletConstants {
        private static final ThreadLocal<Boolean> isHandled = new ThreadLocal<Boolean>();

        public EntryPoint getEntryPoint() {
            return EntryPoint.SERVLET;
        }

        public void preProcess(LocalHolder localHolder, APMActionState diagnosticsActionState) {
            diagnosticsActionState.context = System.currentTimeMillis();
            Response response = (Response) getParam(localHolder,diagnosticsActionState,3);
            Request baseRequest = (Request)getParam(localHolder,diagnosticsActionState,2);
            // Any of these cases sets the flag to true, which suppresses the report; for example,
            // a request for "/" is never reported as Not-Found.
            if(baseRequest.isHandled() || response.isCommitted() || baseRequest.getRequestURI().equals("/"))
            {
                isHandled.set(true);
            }
            else isHandled.set(false);
        }

        public void postProcess(LocalHolder localHolder, APMActionState diagnosticActionState, Throwable throwable) {

            Long startTime = (Long) diagnosticActionState.context;
            if (startTime != null) {
                Response response = (Response) getParam(localHolder, diagnosticActionState, 3);
                Request baseRequest = (Request) getParam(localHolder, diagnosticActionState, 2);
                // All three must hold: status 404, not handled before the call, and handled after
                // it. A request for /missing that was unhandled on entry and ends handled with 404
                // is reported.
                if (response.getStatus() == HttpServletResponse.SC_NOT_FOUND && !Boolean.TRUE.equals(isHandled.get()) && baseRequest.isHandled()) {
                    ServletInvocationInfo info = new ServletInvocationInfo();
                    info.deploymentName = "(no deployment)";
                    info.deploymentFileName = "(no deployment)";
                    info.additionalDeploymentInfo = "(no deployment)";
                    info.operationName = "Not-Found";

                    HANDLER_4.handleInboundStart(info);
                    // Overwrites any start time set by handleInboundStart with the one taken in
                    // preProcess, before the end is handled.
                    info.startTime = startTime;
                    HANDLER_4.handleInboundEnd(info);
                }
            }
        }
    }

}
