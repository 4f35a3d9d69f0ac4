/*
 * Starts and ends inbound JAX-RS server tracking around a resource method call, acting only when
 * the agent runs on WebSphere. Before the call it takes the servlet request and response that
 * servlet tracking saved on the thread. It stores them, deployment details and an operation name
 * built from the resource class and method in a per-thread JaxrsInvocationInfo, then starts the
 * inbound call with the context header from the request. After the call it marks faults, writes
 * any response propagation context into two response headers, ends the call and drops the
 * per-thread info. The pre and post steps share state only through that per-thread info.
 */
package oracle.apmaas.agent.probe.jaxrs.action;

import java.lang.reflect.Method;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.apmaas.agent.instrumentation.actions.APMActionState;
import oracle.apmaas.agent.instrumentation.handlers.InvocationHandler;
import oracle.apmaas.agent.instrumentation.handlers.InvocationInfo;
import oracle.apmaas.agent.instrumentation.loaders.AgentClassLoader;
import oracle.apmaas.agent.instrumentation.util.PropertiesUtil;
import oracle.apmaas.agent.probe.jaxrs.action.utils.JaxrsOperation;
import oracle.apmaas.agent.probe.jaxrs.system.JaxrsInvocationInfo;
import oracle.apmaas.agent.probe.jdbc.action.was.WasJdbcDeploymentExtractor;
import oracle.apmaas.agent.probe.servlet.system.ServletConstants;
import oracle.apmaas.agent.probe.servlet.system.ServletInvocationInfo;
import oracle.apmaas.agent.probe.servlet.system.ServletSavedInfo;
import oracle.apmaas.agent.probe.shared.action.GenericDeploymentExtractor;
import oracle.apmaas.agent.probe.shared.action.jboss.JbossDeploymentExtractor;
import oracle.apmaas.agent.probe.shared.system.extractor.ThreadContextExtractor;
import oracle.apmaas.repackaged.com.oracle.diagnostics.instrumentor.instrumentation.LocalHolder;

public class GenericJaxrsServerAction {
    /**
     * Per-thread servlet info kept by servlet tracking.
     */
    private static ServletInvocationInfo getServletInvocationInfo() {
        return ServletConstants.invocationInfoLocal.get();
    }

    /**
     * Fills deploymentName by server type only while it is still null, and WebLogic and Tomcat are
     * skipped outright. The checks run in order, so an earlier flag wins if several are set, and a
     * server with none of the flags falls through to the generic extractor.
     */
    private static void extractDeploymentInfo(InvocationInfo invInfo) {
        if ((invInfo.deploymentName != null) ||
                (PropertiesUtil.isWeblogic) || (PropertiesUtil.isTomcat))
        {
            return;
        } else if (PropertiesUtil.isJboss) {
            JbossDeploymentExtractor.extract(invInfo);
        } else if (PropertiesUtil.isWebsphere) {
            WasJdbcDeploymentExtractor.extract(invInfo);
        } else if (PropertiesUtil.isJetty) {
            // On Jetty the agent's extractor must be a ThreadContextExtractor; any other type
            // fails the cast, and the caller's catch logs the error.
            ThreadContextExtractor threadContextExtractor = (ThreadContextExtractor)AgentClassLoader.getExtractor();
            threadContextExtractor.extractThreadContextDeploymentInfo(invInfo);
        } else {
            GenericDeploymentExtractor.extract(invInfo);
        }
    }

    public static class JaxrsObjectCallAction extends JaxrsServerAroundActionBase {
        @Override
        public Logger getLogger() {
            return LOGGER;
        }

        @Override
        public void preProcess(LocalHolder holder, APMActionState actionState) {
            try {
                // On other servers the call is left untracked here.
                if(!PropertiesUtil.isWebsphere)
                    return;
                HttpServletRequest request = null;
                HttpServletResponse response = null;

                Class<?> targetResourceClass = getTargetClass(holder);
                Method targetResourceMethod = getTargetMethod(holder);
                ServletSavedInfo servletSavedInfo = ServletConstants.servletSavedInfoLocal.get();

                // Without saved servlet info the request and response stay null and are stored as
                // null, but the call is still tracked.
                if (servletSavedInfo != null) {
                    request = servletSavedInfo.servletRequest;
                    response = servletSavedInfo.servletResponse;
                } else {
                    LOGGER.fine("Jax-Rs object called not within the context of a servlet: " +
                            targetResourceClass.getName() + "." + targetResourceMethod.getName());
                }

                // postProcess fetches this same per-thread info, so the response stored here is
                // the one the response context is later written to.
                JaxrsInvocationInfo invInfo = getOrCreateInvocationInfo();
                invInfo.put("JAXRS_SERVER_HTTP_REQUEST_KEY", request);
                invInfo.put("JAXRS_SERVER_HTTP_RESPONE_KEY", response);
                extractDeploymentInfo(invInfo);

                InvocationHandler handler = getInvocationHandler();

                populateInvocationInfo(invInfo, response, targetResourceClass, targetResourceMethod);

                // With no request, a null propagation context is passed to the handler.
                String jaxrsContextHeader = request != null ? request.getHeader("X-ORACLE-APMAAS-JAXRS-CONTEXT") : null;
                handler.setPropagationContext(jaxrsContextHeader);

                handler.handleInboundStart(invInfo);
            } catch (ThreadDeath td) {
                throw td;
            } catch (Throwable t) {
                LOGGER.log(Level.WARNING, "Jax-Rs observer has detected a problem in processing", t);
            }
        }

        @Override
        public void postProcess(LocalHolder holder, APMActionState actionState, Throwable t) {
            try {
                if(!PropertiesUtil.isWebsphere)
                    return;
                InvocationHandler handler = getInvocationHandler();
                JaxrsInvocationInfo invInfo = getOrCreateInvocationInfo();
                // A thrown error flags the call as a fault without recording what was thrown.
                if (t != null) invInfo.isFault = true;

                String responseContext = handler.getResponsePropagationContext();
                if (responseContext != null) {
                    HttpServletResponse response = (HttpServletResponse)invInfo.get("JAXRS_SERVER_HTTP_RESPONE_KEY");

                    if (response != null) {
                        // The same context goes out under both the JAX-RS and the generic agent
                        // response header names, so a caller reading either one finds it.
                        response.addHeader("X-ORACLE-APMAAS-JAXRS-RESPONSE-CONTEXT", responseContext);
                        response.addHeader("X-ORACLE-APMAAS-AGENT-RESPONSE-CONTEXT", responseContext);
                    }
                }

                handler.handleInboundEnd(invInfo);
            } catch (ThreadDeath td) {
                throw td;
            } catch (Throwable t1) {
                LOGGER.log(Level.WARNING, "Jax-Rs observer has detected a problem in processing", t1);
            } finally {
                // The finally block also runs after the early return above, so the flag is checked
                // again to leave other servers' per-thread state untouched.
                if(PropertiesUtil.isWebsphere) {
                    removeInvocationInfo();
                }
            }
        }

        /**
         * For a resource class OrderResource the name becomes "OrderResourceService." followed by
         * the name JaxrsOperation builds from the method, its HTTP method and whether the method
         * is overloaded among the class's public methods.
         */
        private static void populateInvocationInfo(JaxrsInvocationInfo invInfo, HttpServletResponse response,
                                                   Class<?> targetResourceClass, Method targetMethod) {

            Method[] allMethods = targetResourceClass.getMethods();
            boolean isOverloadedMethod = JaxrsOperation.isOverloadMethod(targetMethod, allMethods);
            String httpMethod = JaxrsOperation.getHTTPMethod(targetMethod);

            String serviceName = targetResourceClass.getSimpleName();

            invInfo.operationName = serviceName + "Service." + JaxrsOperation.buildOperationName(targetMethod, httpMethod, isOverloadedMethod);
        }
    }
}
