/*
 * Fills in the deployment fields of a JDBC invocation from the container's naming context. A
 * static block checks once, at class load, whether both java:module/ModuleName and
 * java:app/AppName resolve. When they do, each extract call looks up the module name and passes it
 * to ContainerHttpExtractor.extractFromContextPath to populate the info. Every call then replaces
 * blank deployment fields with a placeholder and makes sure additionalDeploymentInfo starts with a
 * slash. Exceptions are swallowed, and the shared isLogged flag stops later warnings once one has
 * been written.
 */
package oracle.apmaas.agent.probe.jdbc.action.was;

import java.lang.reflect.Field;
import java.util.logging.Level;

import javax.naming.InitialContext;
import javax.naming.NamingException;

import oracle.apmaas.agent.instrumentation.handlers.InvocationInfo;
import oracle.apmaas.agent.probe.jdbc.system.JdbcConstants;
import oracle.apmaas.agent.probe.shared.system.extractor.ContainerHttpExtractor;

/**
 * Fills the deployment information of JDBC invocations from the J2EE6
 * module naming context (java:module/ModuleName) when it is available,
 * falling back to "(no deployment)" for missing values.
 */
public class WasJdbcDeploymentExtractor {
    /**
     * Set only by the static block; when false, extract skips every JNDI lookup and only
     * normalizes fields.
     */
    static boolean isJ2ee6;
    static Field nameField;
    /**
     * Volatile so that a flag set by one thread after logging a warning is seen by every other
     * thread.
     */
    static volatile boolean isLogged = false;

    static {
        // Both names must resolve; a NamingException from either lookup marks the names as
        // unavailable.
        try {
            InitialContext lContext = new InitialContext();
            lContext.lookup("java:module/ModuleName");
            lContext.lookup("java:app/AppName");
            isJ2ee6 = true;
        } catch (NamingException e) {
            isJ2ee6 = false;
        }
        if (JdbcConstants.LOGGER.isLoggable(Level.FINER)) {
            JdbcConstants.LOGGER.log(Level.FINER, isJ2ee6 ? "J2EE6 module available" : "J2EE6 module not available");
        }
    }

    public static void extract(final InvocationInfo info) {
        try {
            if (isJ2ee6) {
                InitialContext lContext = new InitialContext();
                try {
                    String moduleName = (String) lContext.lookup("java:module/ModuleName");
                    String appName = (String) lContext.lookup("java:app/AppName");
                    ContainerHttpExtractor.extractFromContextPath(moduleName, info);
                } finally {
                    // Closing in finally releases the context even when a lookup or the String
                    // cast throws.
                    lContext.close();
                }
            }
            if (info.deploymentName == null || info.deploymentName.trim().equals("")) {
                info.deploymentName = "(no deployment)";
                // Clearing this here means the check below also turns it into the placeholder, so
                // no path is left without a deployment name.
                info.additionalDeploymentInfo = null;
            }
            if (info.deploymentFileName == null || info.deploymentFileName.trim().equals("")) {
                info.deploymentFileName = "(no deployment)";
            }
            if (info.additionalDeploymentInfo == null || info.additionalDeploymentInfo.trim().equals("")) {
                info.additionalDeploymentInfo = "(no deployment)";
            } else if (!info.additionalDeploymentInfo.startsWith("/")) {
                info.additionalDeploymentInfo = "/" + info.additionalDeploymentInfo;
            }

        } catch (Exception e) {
            if (JdbcConstants.LOGGER.isLoggable(Level.WARNING) && !isLogged) {
                JdbcConstants.LOGGER.log(Level.WARNING, "Could not obtain deployment info from Tomcat Web App class loader: "
                        + info.operationName, e);
                isLogged = true;
            }
        }
    }


}
