/*
 * Derives Jetty deployment and request details for the agent, handing generic HTTP work to a
 * GenericHttpExtractor loaded through AgentClassLoader. extractThreadContextDeploymentInfo names
 * the deployment file from the current WebAppContext's war path. If that yields nothing, it falls
 * back to the static launch jar name set by JettyStartupAction, and then to sun.java.command. It
 * always ends by letting the generic extractor fill and check the remaining fields. The status
 * code and servlet class name are read from Jetty types first, with reflection as a fallback. The
 * other interface methods simply forward to the generic extractor.
 */
package oracle.apmaas.agent.probe.startup.action;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.Servlet;

import oracle.apmaas.agent.instrumentation.Trace;
import oracle.apmaas.agent.instrumentation.handlers.InvocationInfo;
import oracle.apmaas.agent.instrumentation.loaders.AgentClassLoader;
import oracle.apmaas.agent.probe.servlet.system.ServletInvocationInfo;
import oracle.apmaas.agent.probe.shared.system.extractor.HttpExtractor;
import oracle.apmaas.agent.probe.shared.system.extractor.ThreadContextExtractor;

import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Response;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.webapp.WebAppContext;

public class JettyExtractor implements ThreadContextExtractor, HttpExtractor {

  private Logger logger = Trace.getLogger(Trace.FunctionalArea.ACTION);

  /**
   * This holds the cached handle to Request._scope, shared by all instances. It stays null if the
   * lookup fails, so the lookup is retried on every later extractServletFwk call.
   */
  static Field servletHolderField = null;

  HttpExtractor genericHttpExtractor = null;

  public static String NO_DEPLOYMENT = "(no deployment)";

  /**
   * Because this is static, a name set through any instance is seen by every instance, including
   * those built after startup.
   */
  private static String launchJarName = null;

  {
    // Runs on every construction, so each instance loads its own generic extractor.
    genericHttpExtractor = (HttpExtractor) AgentClassLoader
        .getObjectInstance("oracle.apmaas.agent.probe.shared.runtime.extractor.GenericHttpExtractor");
  }

  public void setLaunchJarName(String launchJarName) {
    JettyExtractor.launchJarName = launchJarName;
  }

  public String getLaunchJarName() {
    return launchJarName;
  }

  @Override
  public void extractThreadContextDeploymentInfo(InvocationInfo info) {

    try {
      WebAppContext context = WebAppContext.getCurrentWebAppContext();

      // Outside a web-app context nothing is set here, and the fallback below decides the file
      // name.
      if (context != null) {
        String contextPath = context.getContextPath();
        String warPath = context.getWar();
        // configure info.deploymentFileName from war name
        if (warPath != null && warPath.startsWith("[")) {
          // bracketed war path: strip brackets and file URL prefix
          String rawTmpDir = System.getProperty("java.io.tmpdir");
          File tmpDir = new File(rawTmpDir);
          String canonicalTmpDir = tmpDir.getCanonicalPath();
          warPath = warPath.substring(1, warPath.length() - 1);
          warPath = warPath.replace("file:///", "");
          File warFile = new File(warPath);
          String canonicalWarPathDir = warFile.getCanonicalPath();
          // Only a war unpacked beneath the temp directory takes its name from the launch command.
          // Otherwise deploymentFileName is left for the fallback.
          if ((warPath != null) && canonicalWarPathDir.contains(canonicalTmpDir)) {
            // war unpacked under the temp dir: take the archive name from the launch command
            String command = System.getProperty("sun.java.command");
            if (command != null && (command.contains(".jar") || command.contains(".war") || command.contains(".ear"))) {
              // The guard above ensures at least one extension is present. The command is cut just
              // after the first ".jar", else ".war", else ".ear". For example, "/srv/app.jar
              // --port 8080" becomes "/srv/app.jar".
              command = command.substring(0, command.indexOf(".jar") == -1
                  ? command.indexOf(".war") == -1 ? command.indexOf(".ear") + 4 : command.indexOf(".war") + 4
                  : command.indexOf(".jar") + 4);
              int lastForwardSlash = command.lastIndexOf("/");
              int lastBackslash = command.lastIndexOf("\\");
              // Whichever separator occurs later wins. The indexes are equal only when both are
              // -1, and then the command is kept whole.
              if (lastForwardSlash > lastBackslash) {
                info.deploymentFileName = command.substring(lastForwardSlash + 1);
              } else if (lastBackslash > lastForwardSlash) {
                info.deploymentFileName = command.substring(lastBackslash + 1);
              } else {
                info.deploymentFileName = command;
              }
            }
          }
        } else if ((warPath != null && !warPath.endsWith(File.separator)) && !warPath.endsWith("/")) {
          // Handles either separator style, so "/opt/webapps/shop.war" yields "shop.war".
          int nameStart = Math.max(warPath.lastIndexOf(File.separator), warPath.lastIndexOf("/"));
          info.deploymentFileName = warPath.substring(nameStart + 1);
        } else if (warPath != null) {
          // Drops one trailing separator first, so "/opt/webapps/shop/" yields "shop".
          warPath = warPath.substring(0, warPath.length() - 1);
          int nameStart = Math.max(warPath.lastIndexOf(File.separator), warPath.lastIndexOf("/"));
          info.deploymentFileName = warPath.substring(nameStart + 1);
        }
        genericHttpExtractor.extractFromContextPath(contextPath, info);
      }
    } catch (ThreadDeath td) {
      // ThreadDeath is rethrown so a thread stop is not absorbed. Other failures log only the
      // message at FINE, or the full stack trace at FINEST.
      throw td;
    } catch (Throwable t) {
      if (logger.isLoggable(Level.FINE) && !logger.isLoggable(Level.FINEST)) {
        logger.log(Level.FINE, "Failed to extract deployment info via impl classes" + t.getMessage());
      } else if (logger.isLoggable(Level.FINEST)) {
        logger.log(Level.FINEST, "Failed to extract deployment info via impl classes", t);
      }
    }

    // Runs both when no web-app context exists and when the war path gave no name.
    if (info.deploymentFileName == null) {
      // fall back to the launch jar name, then to sun.java.command
      if (launchJarName != null) {
        info.deploymentFileName = launchJarName;
      } else {
        String launchCommand = System.getProperty("sun.java.command");
        if (launchCommand != null) {
          info.deploymentFileName = extractFileName(launchCommand);
        }
      }
      if (info instanceof ServletInvocationInfo) {
        // A servlet record passes its own context path. Any other record passes null.
        genericHttpExtractor.extractFromContextPath(((ServletInvocationInfo) info).contextPath, info);
      } else {
        genericHttpExtractor.extractFromContextPath(null, info);
      }
    }

    // Runs on every path, including after a caught failure.
    genericHttpExtractor.checkForEmptyValues(info);

  }

  public String extractFileName(String path) {
    try {
      if (path == null) {
        return null;
      }
      int jIndex = path.indexOf(".jar");
      int wIndex = path.indexOf(".war");
      int eIndex = path.indexOf(".ear");
      // The check order, not position, sets priority: ".jar" wins even when a ".war" appears
      // earlier in the string.
      int index = jIndex >= 0 ? jIndex : wIndex >= 0 ? wIndex : eIndex >= 0 ? eIndex : -1;
      if (index < 0) {
        return null;
      }

      path = path.substring(0, index + 4);

      if (path.contains("-jar")) {
        // Drops everything up to and including "-jar" in the truncated string. File.getName then
        // keeps the last path element, so "/opt/jetty/start.jar" yields "start.jar".
        path = path.substring(path.indexOf("-jar") + 4);
      }

      File executable = new File(path);
      return executable.getName();

    } catch (ThreadDeath td) {
      throw td;
    } catch (Throwable t) {
      if (logger.isLoggable(Level.FINE) && !logger.isLoggable(Level.FINEST)) {
        logger.log(Level.FINE, "Failed to extract deployment info via path" + t.getMessage());
        return null;
      } else if (logger.isLoggable(Level.FINEST)) {
        logger.log(Level.FINEST, "Failed to extract deployment info via path", t);
        return null;
      }
    }
    // Reached when a failure occurs while neither FINE nor FINEST logging is enabled.
    return null;
  }

  public void extractDeploymentInfo(Object request, String contextPath, InvocationInfo info) {
    extractThreadContextDeploymentInfo(info);
    // Both null and "" become "/".
    info.additionalDeploymentInfo = contextPath == null ? "/" : contextPath.isEmpty() ? "/" : contextPath;
  }

  @Override
  public void extractOperationName(Object request, InvocationInfo info) {
    genericHttpExtractor.extractOperationName(request, info);
  }

  public int extractResponseStatusCode(ServletInvocationInfo info) {
    // The unwrapped response is preferred, and servletResponse is used only when it is null.
    Object resp = info.unwrappedResponse;
    if (resp == null)
      resp = info.servletResponse;

    if (resp instanceof Response) {
      return ((Response) resp).getStatus();
    } else {
      try {
        // Non-Jetty responses are probed for a public no-argument getStatus. Any failure,
        // including a null response, returns -1.
        Method getStatusMethod = resp.getClass().getMethod("getStatus", new Class<?>[0]);
        return (Integer) getStatusMethod.invoke(resp);
      } catch (Exception e) {
        if (logger.isLoggable(Level.FINE)) {
          logger.log(Level.FINE, "Could not determine http response code: " + info.operationName, e);
        }

        return -1;
      }
    }
  }

  @Override
  public boolean extractServletFwk(ServletInvocationInfo info, String containerVersion) {
    // Workaround to capture servlet class name in Jetty
    if (servletHolderField == null) {
      try {
        servletHolderField = Request.class.getDeclaredField("_scope");
      } catch (ThreadDeath td) {
        throw td;
      } catch (Throwable t) {
        if (logger.isLoggable(Level.FINE)) {
          logger.log(Level.FINE, "Failed to obtain _scope field", t);
        }
      }
    }

    if (info.servletRequest != null && servletHolderField != null) {
      try {
        servletHolderField.setAccessible(true);
        // The _scope value is treated as the ServletHolder. If the cast or the servlet lookup
        // fails, the failure is logged and the generic extractor still runs.
        ServletHolder holder = (ServletHolder) servletHolderField.get(info.servletRequest);

        Servlet servlet = holder.getServlet();
        info.servletClassName = servlet.getClass().getName();
      } catch (ThreadDeath td) {
        throw td;
      } catch (Throwable t) {
        if (logger.isLoggable(Level.FINE)) {
          logger.log(Level.FINE, "Failed to obtain _scope field", t);
        }
      }
    }

    return genericHttpExtractor.extractServletFwk(info, containerVersion);

  }

  @Override
  public void extractFromContextPath(String contextPath, InvocationInfo info) {
    genericHttpExtractor.extractFromContextPath(contextPath, info);
  }

  @Override
  public void checkForEmptyValues(InvocationInfo info) {
    genericHttpExtractor.checkForEmptyValues(info);
  }

  @Override
  public void parseFilePath(InvocationInfo info, String contextPath) {
    genericHttpExtractor.parseFilePath(info, contextPath);
  }

}
