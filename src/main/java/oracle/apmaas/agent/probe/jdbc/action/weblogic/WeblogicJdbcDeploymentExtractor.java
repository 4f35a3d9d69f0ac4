/*
 * Fills a JDBC invocation record with the WebLogic deployment behind the call: application name,
 * archive file name, web context root and deployment type. A reflective lookup of getRuntime is
 * done once at class load and gates all work. When it succeeds, extract reads the current
 * application context and matches component runtimes against the archive name. If no type is found
 * that way, it falls back to the file suffix. Exceptions are caught and logged at fine levels
 * rather than passed to the caller.
 */
package oracle.apmaas.agent.probe.jdbc.action.weblogic;

import java.lang.reflect.Method;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.apmaas.agent.instrumentation.handlers.InvocationInfo;
import oracle.apmaas.agent.instrumentation.handlers.JdbcInvocationInfo;
import oracle.apmaas.agent.probe.jdbc.system.JdbcConstants;

import weblogic.application.ApplicationAccess;
import weblogic.application.ApplicationContextInternal;
import weblogic.management.runtime.ApplicationRuntimeMBean;
import weblogic.management.runtime.ComponentRuntimeMBean;
import weblogic.management.runtime.RuntimeMBeanDelegate;
import weblogic.servlet.internal.WebAppRuntimeMBeanImpl;

public class WeblogicJdbcDeploymentExtractor {
    /**
     * Null when getRuntime cannot be found, in which case extract returns at once and leaves info
     * untouched.
     */
    private static Method agnosticRuntimeMethod;

    static {
        agnosticRuntimeMethod = null;
        try {
            // Resolved by name, so a server lacking the method only logs this warning, and every
            // later extract call skips its work.
            agnosticRuntimeMethod = ApplicationContextInternal.class.getMethod("getRuntime");
        } catch (Exception e) {
            JdbcConstants.LOGGER.log(Level.WARNING,
                    "Could not find method getRuntime(), no fallback deployment information will be available", e);
        }
    }

    private static Logger getLogger() {
        return JdbcConstants.LOGGER;
    }

    public static void extract(final String jdbcUrl, final InvocationInfo myCaller, JdbcInvocationInfo info) {
        if (agnosticRuntimeMethod == null) {
            return;
        }
        try {
            String appName = null;
            String fileName = null;
            String contextRoot = null;

            try {
                ApplicationAccess appAccess = ApplicationAccess.getApplicationAccess();
                ApplicationContextInternal appContext = appAccess.getCurrentApplicationContext();
                // A null context or runtime throws here and is caught below, leaving appName,
                // fileName and contextRoot null.
                ApplicationRuntimeMBean appRuntime = (ApplicationRuntimeMBean) agnosticRuntimeMethod.invoke(appContext);
                appName = appRuntime.getApplicationName();
                if (appName != null) {
                    ComponentRuntimeMBean[] compRuntimes = appRuntime.getComponentRuntimes();
                    fileName = appAccess.getCurrentApplicationContext().getApplicationFileName();
                    // A web-app bean whose component name equals the file name sets both context
                    // root and type. A delegate bean with that name sets the type too. Later
                    // matches overwrite earlier ones, so the last matching bean wins.
                    for (ComponentRuntimeMBean bean : compRuntimes) {
                        if (bean instanceof WebAppRuntimeMBeanImpl) {
                            WebAppRuntimeMBeanImpl webApp = (WebAppRuntimeMBeanImpl) bean;
                            if (webApp.getComponentName().equals(fileName)) {
                                contextRoot = webApp.getContextRoot();
                                info.deploymentType = webApp.getType();
                            }
                        }
                        if (bean instanceof RuntimeMBeanDelegate) {
                            RuntimeMBeanDelegate app = (RuntimeMBeanDelegate) bean;
                            if (app.getName().equals(fileName)) {
                                info.deploymentType = app.getType();
                            }
                        }
                    }
                }
            } catch (Exception e) {
                if (getLogger().isLoggable(Level.FINE)) {
                    getLogger().log(Level.FINE, "Could not obtain best effort deployment info " + jdbcUrl, e);
                }
            }

            // A fresh Exception is attached only so the trace log records the stack of the calling
            // code.
            if (getLogger().isLoggable(Level.FINEST)) {
                getLogger()
                        .log(
                                Level.FINEST,
                                "Deployment info for "
                                        + info.operationName
                                        + ";caller-"
                                        + (myCaller != null ? myCaller.operationName + ";" + myCaller.operationGenre
                                                : "null")
                                        + jdbcUrl + ";" + appName + ";" + fileName + ";" + contextRoot + ";",
                                new Exception("Trace Logging for jdbc deployment"));
            }

            // Falls back to the last three characters of the lower-cased file name, so
            // "Orders.WAR" gives "war". A null name, or one of three characters or fewer, leaves
            // the type null.
            if (info.deploymentType == null) {
                String suffix = fileName;
                suffix = suffix == null ? null : suffix.toLowerCase();
                suffix = suffix == null ? null : suffix.length() > 3 ? suffix.substring(suffix.length() - 3, suffix
                        .length()) : null;
                info.deploymentType = suffix;
            }

            // A blank context root is stored as "/", the server root.
            if (contextRoot != null && contextRoot.trim().equals(""))
                contextRoot = "/";

            // Calls with no application or file name, or whose type is "xml", are treated as
            // server-internal and recorded under the "(no deployment)" placeholder.
            final boolean isWlsInternal = appName == null || fileName == null
                    || info.deploymentType != null && info.deploymentType.equals("xml");
            info.deploymentName = isWlsInternal ? "(no deployment)" : appName;
            info.deploymentFileName = isWlsInternal ? "(no deployment)" : fileName;
            // Blank roots were already turned into "/" above, so only a null root reaches the
            // placeholder here.
            info.additionalDeploymentInfo = contextRoot == null || contextRoot.trim().equals("") ? "(no deployment)"
                    : contextRoot;

        } catch (Exception e) {
            // Catches failures outside the inner best-effort block, logging them only at FINER, so
            // the caller proceeds with whatever fields were already set.
            if (getLogger().isLoggable(Level.FINER)) {
                getLogger().log(Level.FINER, "Could not obtain deployment info " + jdbcUrl, e);
            }
        }
    }
}
