/*
 * Detects whether a request passes through the Struts 2 filter or TomEE's CXF JAX-RS filter, and
 * records the framework name in the servlet invocation info bound to the current thread.
 * RequestStartAction creates that info when the instrumented entry starts and removes it when it
 * ends. The two tagging actions write to the info only while it is present, so they take effect
 * only inside that window. The static initializer resolves Tomcat's reflective accessors once,
 * when the class loads.
 */
package oracle.apmaas.agent.probe.servlet.action.actions;

import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;

import javax.servlet.Filter;

import oracle.apmaas.agent.instrumentation.actions.APMActionState;
import oracle.apmaas.agent.instrumentation.actions.APMAroundAction;
import oracle.apmaas.agent.instrumentation.actions.APMStatelessAction;
import oracle.apmaas.agent.instrumentation.definition.EntryPoint;
import oracle.apmaas.agent.probe.servlet.system.ServletConstants;
import oracle.apmaas.agent.probe.servlet.system.ServletInvocationInfo;
import oracle.apmaas.repackaged.com.oracle.diagnostics.instrumentor.instrumentation.LocalHolder;

public class Struts2Base {
    /**
     * Shared by every TomcatStruts2Action call; the first failure flips it, so only one INFO
     * message is ever written and later failures go to FINER.
     */
    static final AtomicBoolean loggedOnce = new AtomicBoolean(false);

    private static Method getFilterClassMethod;
    private static Method getFilterDefMethod;

    static {
        getFilterClassMethod = null;
        getFilterDefMethod = null;

        try {
            // The class is loaded without initialization. If it is absent, the Throwable branch
            // logs at INFO and getFilterClassMethod stays null, which turns TomcatStruts2Action
            // into a no-op.
            Class theFilterClass = Class.forName("org.apache.catalina.core.ApplicationFilterConfig", false, Struts2Base.class.getClassLoader());
            try {
                // When this succeeds, getFilterDefMethod stays null and TomcatStruts2Action calls
                // getFilterClass directly on the config object.
                getFilterClassMethod = theFilterClass.getDeclaredMethod("getFilterClass");
            } catch (NoSuchMethodException e) {
                // Fallback route in two hops: from the config to its FilterDef, then
                // FilterDef.getFilterClass. A non-null getFilterDefMethod is what tells
                // TomcatStruts2Action to take this route.
                getFilterDefMethod = theFilterClass.getDeclaredMethod("getFilterDef");
                getFilterDefMethod.setAccessible(true);
                Class filterDefClass = Class.forName("org.apache.catalina.deploy.FilterDef", false, Struts2Base.class.getClassLoader());
                getFilterClassMethod = filterDefClass.getDeclaredMethod("getFilterClass");
                getFilterClassMethod.setAccessible(true);
            }
        } catch (ThreadDeath td) {
            throw td;
        } catch (Throwable t) {
            ServletConstants.LOGGER.log(Level.INFO, "Non-critical: Failed to access ApplicationFilterConfig.getFilterClass. Proceeding.", t);
        }
    }

    public static class Struts2Action extends APMStatelessAction implements ServletConstants {

        @Override
        public void process(LocalHolder holder) {
            // holder.ret is the instrumented method's return value. The match is on the exact
            // runtime class name, so a subclass of the Struts filter is not tagged.
            Filter filter = (Filter) holder.ret;
            if (filter != null) {
                if ("org.apache.struts2.dispatcher.ng.filter.StrutsPrepareAndExecuteFilter".equals(filter.getClass().getName())) {
                    ServletInvocationInfo info = invocationInfoLocal.get();
                    // A null info means no RequestStartAction window is open on this thread, so
                    // the tag is dropped.
                    if (info != null) {
                        info.frameworkName = "STRUTS2";
                    }
                }
            }
        }

        @Override
        public EntryPoint getEntryPoint() {
            return EntryPoint.SERVLET;
        }
    }

    public static class RequestStartAction extends APMAroundAction implements ServletConstants {
        @Override
        public void preProcess(LocalHolder holder, APMActionState diagnosticsActionState) {
            // Replaces whatever the thread held with a fresh info. postProcess removes it so that
            // a pooled thread does not carry it into the next request.
            ServletInvocationInfo info = new ServletInvocationInfo();
            invocationInfoLocal.set(info);
        }

        @Override
        public void postProcess(LocalHolder holder, APMActionState diagnosticActionState, Throwable t) {
            invocationInfoLocal.remove();
        }

        @Override
        public EntryPoint getEntryPoint() {
            return EntryPoint.SERVLET;
        }
    }

    public static class TomcatStruts2Action extends APMStatelessAction implements ServletConstants {
        @Override
        public void process(LocalHolder holder) {
            try {
                // Parameter 0 of the instrumented method is the filter config object.
                Object filter = getParam(holder, 0);
                if (filter != null && getFilterClassMethod != null) {
                    String filterClass = null;

                    if (getFilterDefMethod != null) {
                        // Without ApplicationFilterConfig.getFilterClass the filter class is read from its FilterDef
                        filter = getFilterDefMethod.invoke(filter);
                    }

                    filterClass = (String) getFilterClassMethod.invoke(filter);

                    // Exact name match. The Struts 2 filter gives STRUTS2, the CXF JAX-RS filter
                    // gives APACHE_CXF, and any other filter leaves the info unchanged.
                    if ("org.apache.struts2.dispatcher.ng.filter.StrutsPrepareAndExecuteFilter".equals(filterClass)) {
                        ServletInvocationInfo info = invocationInfoLocal.get();
                        if (info != null) {
                            info.frameworkName = "STRUTS2";
                        }
                    } else if ("org.apache.tomee.webservices.CXFJAXRSFilter".equals(filterClass)) {
                        ServletInvocationInfo info = invocationInfoLocal.get();
                        if (info != null) {
                            info.frameworkName = "APACHE_CXF";
                        }
                    }
                }
            } catch (ThreadDeath td) {
                throw td;
            } catch (Throwable t) {
                // getAndSet lets exactly one failing call, across all threads, log at INFO with
                // its stack trace; the rest log only when FINER is enabled.
                if (! loggedOnce.getAndSet(true)) {
                    LOGGER.log(Level.INFO, "Non-critical: Failed to determine if struts2/apache cxf fwk in use. Proceeding.", t);
                } else {
                    if (LOGGER.isLoggable(Level.FINER)) {
                        LOGGER.log(Level.FINER, "Failed to determine if struts2/apache cxf fwk in use", t);
                    }
                }
            }
        }

        @Override
        public EntryPoint getEntryPoint() {
            return EntryPoint.SERVLET;
        }
    }
}
