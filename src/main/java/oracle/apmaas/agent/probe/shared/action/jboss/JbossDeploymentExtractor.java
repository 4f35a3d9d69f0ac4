/*
 * Fills an InvocationInfo with deployment details for code running under JBoss Modules. A module
 * name is read reflectively from the thread's ModuleClassLoader through ObjectExplorer, using the
 * method keys registered in the static block. If that yields nothing, the name comes from JNDI.
 * The name sets deploymentFileName and is handed to ContainerHttpExtractor. extract then trims
 * additionalDeploymentInfo to a path and fills each still-empty field with a placeholder.
 */
package oracle.apmaas.agent.probe.shared.action.jboss;

import java.util.logging.Level;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

import oracle.apmaas.agent.instrumentation.handlers.InvocationInfo;
import oracle.apmaas.agent.probe.jdbc.system.JdbcConstants;
import oracle.apmaas.agent.probe.shared.system.ObjectExplorer;
import oracle.apmaas.agent.probe.shared.system.extractor.ContainerHttpExtractor;

public class JbossDeploymentExtractor {
  /**
   * Set after the first failure is logged, so later failures in extract stay silent.
   */
  private static volatile boolean isLogged = false;
  private static final String WAR_SUFFIX = ".war";
  private static final String EAR_SUFFIX = ".ear";
  private static final String DEPLOYMENT_PREFIX = "deployment.";
  private static final int FILE_SUFFIX_LEN = WAR_SUFFIX.length();
  private static final int DEPLOYMENT_PREFIX_LEN = DEPLOYMENT_PREFIX.length();

  static {
    // Registers the reflective lookups that the EnumMethodKey arguments in
    // getModuleNameFromClassLoader refer to; runs once when the class loads.
    ObjectExplorer.insertMethodIntoCache("org.jboss.modules.ModuleClassLoader", "getModule", null,
      null,
      ObjectExplorer.EnumMethodKey.org_jboss_modules_ModuleClassLoader__getModule);

    ObjectExplorer.insertMethodIntoCache("org.jboss.modules.Module", "getIdentifier", null, null,
      ObjectExplorer.EnumMethodKey.org_jboss_modules_Module__getIdentifier);

    ObjectExplorer
        .insertMethodIntoCache("org.jboss.modules.ModuleIdentifier", "getName", null, null,
          ObjectExplorer.EnumMethodKey.org_jboss_modules_ModuleIdentifier__getName);
  }

  public static void extract(InvocationInfo info) {
    try {
      // JNDI is consulted only when the class loader path yields null.
      String moduleName = getModuleNameFromClassLoader();
      if (moduleName == null) {
        moduleName = getModuleNameFromJndi();
      }

      if (moduleName != null) {
        info.deploymentFileName = getDeploymentFileName(moduleName);
        ContainerHttpExtractor.extractFromContextPath(moduleName, info);
      }

      // Keeps the text between the first and last dot, so 'deployment.shop.war' becomes 'shop' and
      // later '/shop'. With fewer than two dots the value is left unchanged.
      if (info.additionalDeploymentInfo != null) {
        int startIndex = info.additionalDeploymentInfo.indexOf(".");
        int endIndex = info.additionalDeploymentInfo.lastIndexOf(".");
        if (startIndex >= 0 && endIndex > startIndex
            && endIndex <= info.additionalDeploymentInfo.length()) {
          info.additionalDeploymentInfo =
              info.additionalDeploymentInfo.substring(startIndex + 1, endIndex);
        }
      }

      // A missing deploymentName also discards additionalDeploymentInfo, which then becomes the
      // placeholder below.
      if (info.deploymentName == null || info.deploymentName.trim().equals("")) {
        info.deploymentName = "(no deployment)";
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
      // Any exception, including a ClassCastException from the JNDI casts, ends here, and the info
      // keeps whatever was set before it.
      if (JdbcConstants.LOGGER.isLoggable(Level.WARNING) && !isLogged) {
        JdbcConstants.LOGGER.log(Level.WARNING,
          "Could not obtain deployment info from Jboss Web App class loader: " + info.operationName,
          e);
        isLogged = true;
      }
    }
  }

  private static String getModuleNameFromClassLoader() {
    String moduleName = null;

    // Get and verify the ClassLoader is a ModuleClassLoader.
    ClassLoader moduleClassLoader = null;
    // Walks from the context class loader up the parent chain, stopping at the system class loader
    // or a null parent; the loader class is matched by name.
    for (ClassLoader classloader = Thread.currentThread().getContextClassLoader(); classloader != null
        && classloader != ClassLoader.getSystemClassLoader(); classloader = classloader.getParent()) {
      if (classloader.getClass().getName().equals("org.jboss.modules.ModuleClassLoader")) {
        moduleClassLoader = classloader;
        break;
      }
    }

    if (moduleClassLoader != null) {
      // Get the Module from the ModuleClassLoader
      ObjectExplorer modulesClassLoaderExplorer = new ObjectExplorer(moduleClassLoader);
      ObjectExplorer moduleExplorer =
          modulesClassLoaderExplorer
              .invokeMethod(
                "getModule",
                null,
                null,
                ObjectExplorer.EnumMethodKey.org_jboss_modules_ModuleClassLoader__getModule);

      // Each reflective step is checked with isValid; a failure at any step leaves moduleName
      // null, so extract falls back to JNDI.
      if (ObjectExplorer.isValid(moduleExplorer)) {
        // Get the identifier name from the Module
        ObjectExplorer moduleIdentifierExplorer =
            moduleExplorer.invokeMethod(
              "getIdentifier",
              null,
              null,
              ObjectExplorer.EnumMethodKey.org_jboss_modules_Module__getIdentifier);

        if (ObjectExplorer.isValid(moduleIdentifierExplorer)) {
          // Get the name from the ModuleIdentifier
          moduleName =
              moduleIdentifierExplorer
                  .invokeMethodToString(
                    "getName",
                    null,
                    null,
                    ObjectExplorer.EnumMethodKey.org_jboss_modules_ModuleIdentifier__getName);
        }
      }
    }
    return moduleName;
  }

  /**
   * Tries, in order, the module name, the application name and then fields of the naming context
   * behind java:comp/env, stopping at the first non-null result.
   */
  private static String getModuleNameFromJndi() {
    InitialContext initialContext = null;
    // Create InitialContext to retrieve the JNDI variables
    String moduleName = null;
    try {
      // Get module name
      initialContext = new InitialContext();
      moduleName = (String) initialContext.lookup("java:module/ModuleName");
    } catch (NamingException e) {
      moduleName = null;
    }
    // initialContext is null only when its constructor threw; in that case every later lookup is
    // skipped and null is returned.
    if (moduleName == null && initialContext != null) {
      try {
        // Get application name
        moduleName = (String) initialContext.lookup("java:app/AppName");
      } catch (NamingException e) {
        moduleName = null;
      }
    }

    if (moduleName == null && initialContext != null) {
      try {
        // Try to get module name from Jboss specific bindings
        Context context = (Context) initialContext.lookup("java:comp/env");
        ObjectExplorer contextExplorer = new ObjectExplorer(context);
        // Follows namingStore, then serviceNameBase, then its name field, each read through an
        // ObjectExplorer field key.
        ObjectExplorer namingStoreExplorer =
            contextExplorer.getMemberObject(
              "namingStore",
              ObjectExplorer.EnumFieldKey.org_jboss_as_naming_NamingContext__namingStore);
        if (ObjectExplorer.isValid(namingStoreExplorer)) {
          ObjectExplorer serviceNameBaseExplorer =
              namingStoreExplorer.getMemberObject(
                "serviceNameBase",
                ObjectExplorer.EnumFieldKey.org_jboss_as_naming_NamingStore__serviceNameBase);

          if (ObjectExplorer.isValid(serviceNameBaseExplorer)) {
            moduleName =
                serviceNameBaseExplorer.getMemberString("name",
                  ObjectExplorer.EnumFieldKey.org_jboss_msc_service_ServiceName__name);
          }
        }
      } catch (NamingException e) {
        moduleName = null;
      }
    }

    // Closed whether or not a name was found; a failure to close is ignored.
    if (initialContext != null) {
      try {
        initialContext.close();
      } catch (NamingException e) {
        // nothing more to release
      }
    }
    return moduleName;
  }

  /**
   * Strips a leading 'deployment.' regardless of case and keeps the rest as written, so
   * 'Deployment.Shop.war' gives 'Shop.war'. Other names come back unchanged.
   */
  private static String getDeploymentFileName(String moduleName) {
    String name = moduleName.toLowerCase();
    String deploymentFileName = moduleName;
    if (name.startsWith(DEPLOYMENT_PREFIX)) {
      deploymentFileName = moduleName.substring(DEPLOYMENT_PREFIX_LEN);
    }
    return deploymentFileName;
  }
}
