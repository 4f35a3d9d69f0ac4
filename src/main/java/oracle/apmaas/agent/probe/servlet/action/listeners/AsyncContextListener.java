/*
 * Records the end of an asynchronous servlet request by running the shared servlet post-processing
 * once. The complete, error and timeout callbacks all go through handleAsyncEvent, which passes
 * the stored invocation info and the event's throwable to commonServletPostProcess. The isHandled
 * flag turns any later event for the same listener into a no-op.
 */
package oracle.apmaas.agent.probe.servlet.action.listeners;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.AsyncContext;
import javax.servlet.AsyncEvent;
import javax.servlet.AsyncListener;

import oracle.apmaas.agent.probe.servlet.action.actions.ServletBase;
import oracle.apmaas.agent.probe.servlet.system.ServletConstants;
import oracle.apmaas.agent.probe.servlet.system.ServletInvocationInfo;

public class AsyncContextListener extends ServletBase.ServletAction implements AsyncListener, ServletConstants {

    private ServletInvocationInfo invocationInfo;
    private Logger invocationLogger;
    /**
     * Set only after post-processing returns normally, so a missing async context or an exception
     * leaves a later event free to try again.
     */
    private boolean isHandled;

    public AsyncContextListener(ServletInvocationInfo info, Logger logger) {
        invocationInfo = info;
        invocationLogger = logger;
        isHandled = false;
    }

    public void handleAsyncEvent(AsyncEvent asyncEvent, boolean isFailed) {
        if (isHandled) {
            return;
        } else {
            try {
                AsyncContext asyncContext = asyncEvent.getAsyncContext();

                if (asyncContext == null) {
                    // log WARNING message because the async context can't be read
                    invocationLogger.log(Level.WARNING, "Servlet Async - Cannot get async context");
                    return;
                }



                // The throwable may be null, as on a normal completion, and is passed on
                // unchanged.
                Throwable t = asyncEvent.getThrowable();
                super.commonServletPostProcess(invocationInfo, t);
                isHandled = true;
            } catch (Exception e) {
                // Logs through LOGGER rather than invocationLogger and leaves isHandled false.
                LOGGER.log(Level.WARNING, "Servlet Async - hanle async event failed" + e.getMessage());
            }
        }
    }

    // No implementation needed for this method yet
    public void onStartAsync(AsyncEvent asyncEvent) throws IOException {
    }
    public void onComplete(AsyncEvent asyncEvent) throws IOException {
        handleAsyncEvent(asyncEvent, false);
    }
    public void onError(AsyncEvent asyncEvent) throws IOException {
        handleAsyncEvent(asyncEvent, true);
    }
    public void onTimeout(AsyncEvent asyncEvent) throws IOException {
        handleAsyncEvent(asyncEvent, true);
    }
}
