package oracle.apmaas.agent.probe.servlet.action.actions;

import java.net.HttpURLConnection;

import javax.servlet.Servlet;

import oracle.apmaas.agent.instrumentation.actions.APMActionState;
import oracle.apmaas.agent.instrumentation.actions.APMAroundAction;
import oracle.apmaas.agent.instrumentation.definition.EntryPoint;
import oracle.apmaas.agent.probe.servlet.system.ServletConstants;
import oracle.apmaas.agent.probe.servlet.system.ServletInvocationInfo;
import oracle.apmaas.repackaged.com.oracle.diagnostics.instrumentor.instrumentation.LocalHolder;

import org.apache.catalina.Wrapper;
import org.apache.catalina.connector.Request;
import org.apache.coyote.Response;

public class TomcatServletPointcuts {

    public static class TomcatFwk404Action extends APMAroundAction implements ServletConstants {
        @Override
        public void preProcess(LocalHolder holder, APMActionState diagnosticsActionState) {
            diagnosticsActionState.context = System.currentTimeMillis();
        }

        @Override
        public void postProcess(LocalHolder holder, APMActionState diagnosticActionState, Throwable t) {
            // A 404 without a context means Tomcat found no deployment
            // for the incoming request. Such requests are reported under
            // the Not-Found operation.
            Long startTime = (Long) diagnosticActionState.context;
            if (startTime != null) {
                Response response = (Response) APMAroundAction.getParam(holder, diagnosticActionState, 2);
                Request request = (Request) APMAroundAction.getParam(holder, diagnosticActionState, 1);

                if (response.getStatus() == HttpURLConnection.HTTP_NOT_FOUND && request.getContext() == null) {  // No deployment
                    // We process a 404 as an inbound operation so that
                    // we capture the elapsed time.
                    ServletInvocationInfo info = new ServletInvocationInfo();
                    info.deploymentName = "(no deployment)";
                    info.deploymentFileName = "(no deployment)";
                    info.additionalDeploymentInfo = "(no deployment)";
                    info.operationName = "Not-Found";
                    HANDLER_4.handleInboundStart(info);

                    info.startTime = startTime;
                    HANDLER_4.handleInboundEnd(info);
                } else {
                    // Prepare stub that we need for standard Tomcat
                    // processing via agent
                    ServletInvocationInfo info = new ServletInvocationInfo();
                    Wrapper wrapper = request.getWrapper();
                    if (wrapper != null) {
                        Servlet servlet = wrapper.getServlet();
                        if (servlet != null) {
                            info.servletClassName = servlet.getClass().getName();
                        }
                    }
                    info.contextPath = request.getContextPath();
                    // We attach the internal tomcat response to the
                    // InvocationInfo so that we can measure payload
                    // size.
                    info.unwrappedResponse = response;

                    invocationInfoLocal.set(info);
                }

            }
        }

        @Override
        public EntryPoint getEntryPoint() {
            return EntryPoint.SERVLET;
        }
    }

}
