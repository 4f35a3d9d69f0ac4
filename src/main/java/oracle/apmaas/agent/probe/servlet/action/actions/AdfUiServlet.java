/*
 * Agent actions that watch ADF UI request-context methods and copy the errors they see into the
 * invocation info held in invocationInfoLocal. Two actions keep one throwable in
 * adfUnhandledThrowable: one takes the throwable passed to postProcess, the other takes
 * localHolder.th. The third keeps the non-empty list returned by the wrapped call in
 * adfThrowablesList. Each action only writes fields. When no invocation info is found it logs at
 * FINEST and records nothing, so it relies on that info being set earlier on the same thread.
 */
package oracle.apmaas.agent.probe.servlet.action.actions;

import java.util.List;
import java.util.logging.Level;

import oracle.apmaas.agent.instrumentation.actions.APMActionState;
import oracle.apmaas.agent.instrumentation.actions.APMAroundAction;
import oracle.apmaas.agent.instrumentation.actions.APMStatelessAction;
import oracle.apmaas.agent.instrumentation.definition.EntryPoint;
import oracle.apmaas.agent.instrumentation.handlers.InvocationHandler;
import oracle.apmaas.agent.probe.servlet.system.ServletConstants;
import oracle.apmaas.agent.probe.servlet.system.ServletInvocationInfo;
import oracle.apmaas.repackaged.com.oracle.diagnostics.instrumentor.instrumentation.LocalHolder;

/**
 * Actions for ADF UI Servlets
 */
public class AdfUiServlet {
    /**
     * Called around the following functions:
     *   oracle.adf.view.faces.context.RequestContextImpl.setExceptionHandlingEnabled
     *   oracle.adf.view.faces.context.RequestContextImpl.setExceptionsToReport
     *
     *   Set method does not catch internally but just stores throwables for later report by rendering framework
     */
    public static class AdfuiAction extends APMAroundAction implements ServletConstants {

        /**
         * The around action uses HANDLER_4, while both stateless actions below use HANDLER_2.
         */
        @Override
        public InvocationHandler getInvocationHandler() {
            return HANDLER_4;
        }

        public EntryPoint getEntryPoint() {
            return EntryPoint.SERVLET;
        }

        /**
         * Left empty: everything this action records is known only once the wrapped call has
         * finished.
         */
        public void preProcess(LocalHolder localHolder, APMActionState diagnosticsActionState) {
        }

        public void postProcess(LocalHolder holder, APMActionState diagnosticActionState, Throwable throwable) {
            ServletInvocationInfo info = invocationInfoLocal.get();
            if (info != null) {
                // A null throwable leaves any earlier value in place and a non-null one replaces
                // it, so the last throwable seen for this invocation wins.
                if (throwable != null) {
                    info.adfUnhandledThrowable = throwable;
                }
            }
            else {
                // A missing invocation info is not treated as an error; it is only logged when
                // FINEST is enabled.
                if (LOGGER.isLoggable(Level.FINEST)) {
                    LOGGER.log(Level.FINEST, "ADF-UI Servlet - cannot find invocation info from thread local");
                }
            }
        }
    }

    /**
     * Called around the following functions:
     *   oracle.adf.view.faces.context.RequestContextImpl.addExceptionString
     */
    public static class AdfuiRenderAction extends APMStatelessAction implements ServletConstants {
        @Override
        public InvocationHandler getInvocationHandler() {
            return HANDLER_2;
        }

        public EntryPoint getEntryPoint() {
            return EntryPoint.SERVLET;
        }

        public void process(LocalHolder localHolder) {
            ServletInvocationInfo info = invocationInfoLocal.get();
            if (info != null) {
                // Here the throwable is read from the holder rather than passed as a parameter,
                // and the same last-one-wins rule applies.
                Throwable throwable = localHolder.th;
                if (throwable != null) {
                    info.adfUnhandledThrowable = throwable;
                }
            }
            else {
                if (LOGGER.isLoggable(Level.FINEST)) {
                    LOGGER.log(Level.FINEST, "ADF-UI Servlet - cannot find invocation info from thread local");
                }
            }
        }
    }

    /**
     * Called around the following function:
     * oracle.adf.view.faces.context.RequestContextImpl.getExceptionsToReport. As no throwable is propagating we use
     * the return result to get the exceptions list.
     */
    public static class AdfuiExceptionMessagesAction extends APMStatelessAction implements ServletConstants {

        @Override
        public InvocationHandler getInvocationHandler() {
            return HANDLER_2;
        }

        public EntryPoint getEntryPoint() {
            return EntryPoint.SERVLET;
        }

        public void process(LocalHolder localHolder) {
            ServletInvocationInfo info = invocationInfoLocal.get();
            if (info != null) {
                // The holder's ret field carries the result of getExceptionsToReport, which is
                // cast to a List.
                List throwablesList = (List) localHolder.ret;
                // A null or empty list keeps whatever list was stored before, so a later call with
                // nothing to report cannot clear it.
                if (throwablesList != null && throwablesList.size() > 0) {
                    info.adfThrowablesList = throwablesList;
                }
            }
            else {
                if (LOGGER.isLoggable(Level.FINEST)) {
                    LOGGER.log(Level.FINEST, "ADF-UI Servlet - cannot find invocation info from thread local");
                }
            }
        }

    }
}
