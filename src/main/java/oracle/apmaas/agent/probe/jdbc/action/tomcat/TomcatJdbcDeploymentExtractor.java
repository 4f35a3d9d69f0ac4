/*
 * Fills a JdbcInvocationInfo's deployment name, deployment file name and additional deployment
 * info for JDBC calls in a Tomcat-style container. A static initializer runs three probes once:
 * whether an InitialContext can be built, whether the java:module and java:app names resolve, and
 * whether WebappClassLoader.getContextName can be found by reflection. When those names resolve,
 * extract uses only the JNDI module name. Otherwise it tries, in order, the context name of a web
 * app class loader, the name field of the java:comp/env context, and the join point class's code
 * source path. Any field still empty is finally set to "(no deployment)".
 */
package oracle.apmaas.agent.probe.jdbc.action.tomcat;

import static java.util.logging.Level.FINE;
import static java.util.logging.Level.FINER;
import static java.util.logging.Level.FINEST;
import static java.util.logging.Level.WARNING;
import static oracle.apmaas.agent.probe.jdbc.system.JdbcConstants.LOGGER;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

import oracle.apmaas.agent.instrumentation.handlers.JdbcInvocationInfo;
import oracle.apmaas.agent.instrumentation.util.StringUtil;
import oracle.apmaas.agent.probe.shared.system.extractor.ContainerHttpExtractor;

public class TomcatJdbcDeploymentExtractor {

    /**
     * Set false once InitialContext construction fails; it gates the java:comp/env attempt in
     * extract.
     */
    static boolean goodInitialContext = true;

    /**
     * True only when both module and app lookups succeed; left false if no initial context could
     * be built.
     */
    static boolean isJ2ee6; // j2ee6 modules supported?

    /**
     * Static but reassigned by every extract call that reaches the java:comp/env lookup.
     */
    static Field nameField;

    /**
     * Set after the first WARNING; it also silences the FINEST failure message from then on.
     */
    static volatile boolean isLogged = false;
    
    /**
     * Stays null when the class or method cannot be found, which disables the class-loader path in
     * extract.
     */
    private static Method getContextNameMethod = null;

    /*
     * Returns the topmost Tomcat web app class loader in the parent chain, or null.
     */
    private static Object findWebappClassLoader(ClassLoader clazzLoader) {
        // The loop walks up to the root, so the match nearest the root wins: for a chain of two
        // web app loaders over the system loader, the parent is returned; the substring test also
        // matches class names that extend it, such as WebappClassLoaderBase.
        Object tomcatCL = null;
        while (clazzLoader != null)
        {
            if (clazzLoader.getClass().getName().contains("catalina.loader.WebappClassLoader")) {
                tomcatCL = clazzLoader;
            }
            clazzLoader = clazzLoader.getParent();
        }
        return tomcatCL;
    }
    
    static {
        InitialContext initialContext = null;
        try {
            initialContext = new InitialContext();
        } catch (NamingException e) {
            // Can't even get an initial context.
            goodInitialContext = false;
        }

        if (goodInitialContext) {
            try {
                // Both names must resolve; if either lookup throws, the container is treated as
                // not J2EE6.
                initialContext.lookup("java:module/ModuleName");
                initialContext.lookup("java:app/AppName");
                isJ2ee6 = true;
            } catch (NamingException e) {
                // If the lookup blows up, we can assume we're j2ee5.
                isJ2ee6 = false;
            }
        }

        if (LOGGER.isLoggable(FINER))
            LOGGER.log(FINER, isJ2ee6 ? "J2EE6 module available" : "J2EE6 module not available");
        
        try {
            // Passing false loads the class without running its static initialization.
            Class clClass = Class.forName("org.apache.catalina.loader.WebappClassLoader", false, TomcatJdbcDeploymentExtractor.class.getClassLoader());
            if(null != clClass)
                getContextNameMethod = clClass.getDeclaredMethod("getContextName");
        } catch (ThreadDeath td) { 
            // ThreadDeath is rethrown so the catch of Throwable below does not swallow a thread
            // stop.
            throw td; 
        } catch (Throwable t) {
            LOGGER.log(FINER, "Quaternary backup deployment name not available.  Proceeding.");
        }

    }

    /**
     * This method can be used to obtain the deployment name, context path, and deployment file name.
     *
     * @param info
     */
    public static void extract(JdbcInvocationInfo info) {
        try {
            Object tomcatCL = null;
            // When isJ2ee6 holds, the module name is the only source; none of the fallbacks below
            // run, only the defaults at the end.
            if(isJ2ee6) {     
                InitialContext initialContext = new InitialContext();
                try {
                    String moduleName = (String) initialContext.lookup("java:module/ModuleName");
                    ContainerHttpExtractor.extractFromContextPath(moduleName, info);
                } finally {
                    initialContext.close();
                }
            } else {
                // obtain the current thread's Tomcat Web App class loader
                ClassLoader clazzLoader = Thread.currentThread().getContextClassLoader();
                tomcatCL = findWebappClassLoader(clazzLoader);
                
                // The thread's context loader is searched first, then the loader of the class
                // whose call was intercepted.
                if (null == tomcatCL) {
                    if (null != info.joinPointClass) {
                        // Obtain the class loader for the target class
                        clazzLoader = info.joinPointClass.getClassLoader();
                        tomcatCL = findWebappClassLoader(clazzLoader);
                    }
                }

                if (tomcatCL != null && null != getContextNameMethod) {
                    String contextPath = (String)getContextNameMethod.invoke(tomcatCL);
                    // Normalizes the context path: "" becomes "/", "shop" becomes "/shop", and
                    // null is passed on unchanged.
                    if ("".equals(contextPath)) {
                        contextPath = "/";
                    }
                    
                    if (null != contextPath && !contextPath.startsWith("/")) {
                        contextPath = "/" + contextPath;
                    }
                    ContainerHttpExtractor.extractFromContextPath(contextPath, info);
                } else if(goodInitialContext) {
                    InitialContext initialContext = new InitialContext();
                    try {
                        Context context = (Context) initialContext.lookup("java:comp/env");
                        // Reads the private "name" field of the naming context implementation; if
                        // it has no such field, NoSuchFieldException lands in the catch below.
                        nameField = context.getClass().getDeclaredField("name");
                        if (nameField != null) {
                            nameField.setAccessible(true);
                            String contextName = (String) nameField.get(context);
                            if(contextName != null) {
                                // The slash is kept: a context name "x/y/app" yields "/app"; a
                                // name with no slash makes substring(-1) throw, which the catch
                                // absorbs.
                                String moduleName = contextName.substring(contextName.lastIndexOf("/"));
                                ContainerHttpExtractor.extractFromContextPath(moduleName, info);
                            }
                        }                        
                    } catch(Exception e) {
                        //log at FINEST until the warning has been logged
                        if(LOGGER.isLoggable(FINEST) && !isLogged) {
                            LOGGER.log(FINEST, "Failed to obtain deployment info from java:comp/env naming context", e);
                        }
                    } finally {
                        initialContext.close();
                    }
                }

                if(info.deploymentName == null) {
                    //fallback to trying to get the deployment name from a core java API: protection domain        
                    try {
                        // A null joinPointClass or code source throws here and is caught below at
                        // FINE.
                        String jarPath = info.joinPointClass.getProtectionDomain().getCodeSource().getLocation().toURI().getPath();
                        // A jar path is stored as the deployment file name and parsed by
                        // ContainerHttpExtractor.
                        if(jarPath.endsWith(".jar")) {
                            info.deploymentFileName = jarPath;
                            ContainerHttpExtractor.parseFilePath(info, null);
                        } else {
                            // Example: "/opt/webapps/shop/WEB-INF/classes/" gives prefix
                            // "/opt/webapps/shop", since webInfStart-1 drops the separator, and
                            // the name "shop"; upper-casing also matches "web-inf".
                            int webInfStart = jarPath.toUpperCase().indexOf("WEB-INF");
                            if(webInfStart > 0) {
                                String prefix = jarPath.substring(0, webInfStart-1);
                                int separatorForwardSlash = prefix.lastIndexOf("/");
                                int separatorBackSlash = prefix.lastIndexOf("\\");
                                int nameStart = -1;
                                if(separatorForwardSlash > separatorBackSlash) {
                                    nameStart = separatorForwardSlash+1;
                                } else if(separatorBackSlash > separatorForwardSlash) {
                                    nameStart = separatorBackSlash+1;
                                }
                                // If the prefix has no separator of either kind, both indexes are
                                // -1, nameStart stays -1 and no name is set.
                                if(nameStart > 0) {
                                    info.deploymentName = prefix.substring(nameStart);
                                    if(info.deploymentName.trim().equals("")) {
                                        info.deploymentName = null;
                                    }
                                }
                            }
                        }                              
                    } catch (Exception e) {
                        if (LOGGER.isLoggable(FINE))
                            LOGGER.log(FINE, "Failed to obtain deployment info from core java APIs (getProtectionDomain().getCodeSource()", e);
                    }                                            
                }
            }
            
            // Here additionalDeploymentInfo is nulled with the name, so the default below replaces
            // it with "(no deployment)" too.
            if(info.deploymentName == null || info.deploymentName.trim().equals("")) {
                info.deploymentName = "(no deployment)";
                info.additionalDeploymentInfo = null;
            }
        } catch (ThreadDeath td) { 
            throw td; 
        } catch (Throwable t) {
            // Any other failure is logged once at WARNING, then the defaults below still run.
            if (LOGGER.isLoggable(WARNING)) {
                if (!isLogged) {
                    LOGGER.log(WARNING, "Could not obtain deployment info from Tomcat Web App class loader: " + info.operationName, t);
                    isLogged = true;
                }
            }
        }
       
        
        // These defaults apply on every path, including after a failure, so no deployment field is
        // left empty.
        if (StringUtil.isEmpty(info.deploymentName)) {
            info.deploymentName = "(no deployment)";
        }
        if(StringUtil.isEmpty(info.deploymentFileName)){
            info.deploymentFileName = "(no deployment)";
        }
        
        if(StringUtil.isEmpty(info.additionalDeploymentInfo)) {
            info.additionalDeploymentInfo = "(no deployment)";
        } else if(!info.additionalDeploymentInfo.startsWith("/")) {
            info.additionalDeploymentInfo = "/" + info.additionalDeploymentInfo;
        }
    }
}
