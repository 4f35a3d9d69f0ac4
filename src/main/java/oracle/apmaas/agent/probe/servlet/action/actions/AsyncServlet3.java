package oracle.apmaas.agent.probe.servlet.action.actions;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.AsyncContext;

import oracle.apmaas.agent.instrumentation.actions.APMStatelessAction;
import oracle.apmaas.agent.instrumentation.definition.EntryPoint;
import oracle.apmaas.agent.probe.servlet.action.listeners.AsyncContextListener;
import oracle.apmaas.agent.probe.servlet.system.ServletConstants;
import oracle.apmaas.agent.probe.servlet.system.ServletInvocationInfo;
import oracle.apmaas.repackaged.com.oracle.diagnostics.instrumentor.instrumentation.LocalHolder;

/**
 *
 * Handle Async Servlets starting on servlet 3.0
 */
public class AsyncServlet3 {

    /**
     * ServletRequest.startAsync() pointcut action
     */
    public static class StartAsyncAction extends APMStatelessAction implements ServletConstants {

        public Logger getLogger() {
            return LOGGER;
        }

        public EntryPoint getEntryPoint() {
            return EntryPoint.SERVLET;
        }

        public void process(LocalHolder localHolder) {
            ServletInvocationInfo info = invocationInfoLocal.get();
            // Without info there is nothing to attach a listener to, so the call is only logged.
            if (info == null) {
                if (LOGGER.isLoggable(Level.FINEST)) {
                    LOGGER.log(Level.FINEST, "Servlet Async - cannot find invocation info from thread local");
                }
                return;
            }

            // Only a startAsync() that returned a context is handled; the else branch covers the
            // rest.
            if (localHolder.th == null && localHolder.ret != null) {
                try {
                    // Set before addListener, so the flag stands even if registering the listener
                    // throws.
                    info.responseInDiffThread = Boolean.TRUE;
                    AsyncContext asyncContext = (AsyncContext) localHolder.ret;
                    AsyncContextListener listener = new AsyncContextListener(info, LOGGER);
                    asyncContext.addListener(listener);

                    // store servlet request and response at the point they are valid and non-recycled
                    info.servletRequest = asyncContext.getRequest();
                    info.servletResponse = asyncContext.getResponse();

                } catch (Exception e) {
                    LOGGER.log(Level.WARNING, "Servlet Async - Add listener to async context failed" + e.getMessage());
                } finally {
                    // should be removed as it will be initialized again for the async request
                    invocationInfoLocal.remove();
                }
            } else if (LOGGER.isLoggable(Level.FINEST)) {
                // request.startAsync() threw an exception - probably because the servlet request is not in
                // asynchronous mode.
                LOGGER.log(Level.FINEST, "Servlet Async - call startAsync() failed ");
            }
        }
    }

}
