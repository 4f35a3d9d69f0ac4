/*
 * Collects Jetty server details at startup and registers them with the agent until one pass
 * succeeds. preProcess keeps the Server argument in the action state until then. postProcess takes
 * a running server's connectors, sorts each port into AJP, SSL or open maps, and keeps the lowest
 * port of each kind. It then locates the Jetty jar, installs a JettyExtractor on AgentClassLoader
 * and passes the info to JettyStartupHandler. isInitialized is set only at the very end, so an
 * early return leaves a later start to try again.
 */
package oracle.apmaas.agent.probe.startup.action;

import java.lang.reflect.Method;
import java.security.CodeSource;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import oracle.apmaas.agent.instrumentation.actions.APMActionState;
import oracle.apmaas.agent.instrumentation.actions.APMAroundAction;
import oracle.apmaas.agent.instrumentation.definition.EntryPoint;
import oracle.apmaas.agent.instrumentation.handlers.InvocationHandler;
import oracle.apmaas.agent.instrumentation.loaders.AgentClassLoader;
import oracle.apmaas.agent.probe.shared.system.extractor.HttpExtractor;
import oracle.apmaas.agent.probe.startup.system.IAppServerStartupInfo;
import oracle.apmaas.agent.probe.startup.system.IStartupHandler;
import oracle.apmaas.repackaged.com.oracle.diagnostics.instrumentor.instrumentation.LocalHolder;

import org.eclipse.jetty.server.Connector;
import org.eclipse.jetty.server.Server;

public class JettyStartupAction {

  public static class JettyServerDoStartAction extends APMAroundAction {

    /**
     * The volatile flag makes a completed pass visible to every thread that runs preProcess.
     */
    private volatile static boolean isInitialized = false;

    @Override
    public InvocationHandler getInvocationHandler() {
      return null;
    }

    public EntryPoint getEntryPoint() {
      return EntryPoint.STARTUP;
    }

    public boolean isConfigurationAction() {
      return true;
    }

    public void preProcess(LocalHolder holder, APMActionState diagnosticsActionState) {
      // keep the server argument for postProcess until startup info has been sent once
      if (!isInitialized) {
        // The server is stored only before initialization, so once info has been sent, later
        // starts are not captured here.
        diagnosticsActionState.context = holder.args[0];
      }
    }

    public void postProcess(LocalHolder holder, APMActionState diagnosticsActionState, Throwable t) {
      Server jettyServer = (Server) diagnosticsActionState.context;
      if (jettyServer == null || !jettyServer.isRunning())
        return;

      Connector[] connectors = jettyServer.getConnectors();

      if (connectors == null || connectors.length == 0)
        return;

      JettyAppServerInfo info = new JettyAppServerInfo();
      info.sslPorts = new ConcurrentHashMap<>();
      info.ajpPorts = new ConcurrentHashMap<>();
      info.openPorts = new ConcurrentHashMap<>();

      info.version = Server.getVersion();

      for (Connector connector : connectors) {

        // Stays -1 when getPort is missing, fails, or returns zero or less.
        int port = -1;
        try {
          Method getPortMethod = connector.getClass().getMethod("getPort");
          Integer portInt = (Integer) getPortMethod.invoke(connector);
          port = portInt > 0 ? portInt : -1;
        } catch (Exception e) {
          // ignore
        }

        List<String> protocols = null;
        try {
          Method getProtocolsMethod = connector.getClass().getMethod("getProtocols");
          protocols = (List<String>) getProtocolsMethod.invoke(connector);
        } catch (Exception e) {
          // ignore
        }

        String host = null;
        try {
          Method getHostMethod = connector.getClass().getMethod("getHost");
          host = (String) getHostMethod.invoke(connector);
        } catch (Exception e) {
          // ignore
        }

        String className = connector.getClass().getName().toUpperCase();

        // Without getProtocols, the upper-cased class name becomes the only protocol, so a class
        // name containing "AJP", "SSL" or "HTTPS" still classifies the port.
        if (protocols == null) {
          protocols = new ArrayList<>();
          protocols.add(className);
        }

        // an SSL connector lists the plain protocol it carries as well: all of its port is secure
        String allProtocols = protocols.toString().toUpperCase();
        boolean secure = allProtocols.contains("SSL") || allProtocols.contains("HTTPS");

        // Each protocol entry files the port again. A connector listing ["SSL", "HTTP/1.1"] puts
        // its port in sslPorts for both entries.
        for (String protocol : protocols) {
          protocol = protocol.toUpperCase();
          if (protocol.contains("AJP")) {
            // Keeps the lowest port seen: -1 is replaced by the first port, and 8009 then 8010
            // keeps 8009.
            info.ajpPort = info.ajpPort <= 0 || port < info.ajpPort ? port : info.ajpPort;
            // Keyed by port, so the last host seen wins. A null host is stored as "".
            info.ajpPorts.put(port, host == null ? "" : host);

          } else if (secure) {
            info.sslPort = info.sslPort <= 0 || port < info.sslPort ? port : info.sslPort;
            info.sslPorts.put(port, host == null ? "" : host);

          } else {

            info.openPort = info.openPort <= 0 || port < info.openPort ? port : info.openPort;
            info.openPorts.put(port, host == null ? "" : host);
          }
        }
      }

      JettyExtractor extractor = new JettyExtractor();

      CodeSource cs = Server.class.getProtectionDomain().getCodeSource();
      if (cs != null) {
        // Taken from the jar holding Jetty's Server class, for example
        // "/opt/jetty/lib/jetty-server.jar".
        String path = cs.getLocation().getPath();
        extractor.setLaunchJarName(extractor.extractFileName(path));
        // Keeps the directory prefix in front of the jar name, which is "/opt/jetty/lib/" in the
        // example above.
        info.path = path.substring(0, path.indexOf(extractor.getLaunchJarName()));
      }

      // Registers the extractor, whose launch jar name was just set.
      AgentClassLoader.setExtractor(extractor);

      IStartupHandler startup = (IStartupHandler) AgentClassLoader
          .getObjectInstance("oracle.apmaas.agent.probe.startup.handler.JettyStartupHandler");
      startup.setAppServerInfo(info);

      // Set only after the handler has the info, so an early return above leaves the flag false.
      isInitialized = true;
    }

    /**
     * Holds the values that postProcess fills and passes to the startup handler. postProcess
     * leaves httpExtractor null, and the port fields stay -1 when no connector of that kind is
     * found.
     */
    public class JettyAppServerInfo implements IAppServerStartupInfo {

      public int ajpPort = -1;
      public int sslPort = -1;
      public int openPort = -1;

      public Map<Integer, String> ajpPorts = null;
      public Map<Integer, String> sslPorts = null;
      public Map<Integer, String> openPorts = null;

      public String version = null;

      public String path = null;

      public HttpExtractor httpExtractor = null;

      public int getOpenPort() {
        return openPort;
      }

      public int getSslPort() {
        return sslPort;
      }

      public int getAjpPort() {
        return ajpPort;
      }

      public String getPath() {
        return path;
      }

      public Map<Integer, String> getSslPorts() {
        return sslPorts;
      }

      public Map<Integer, String> getOpenPorts() {
        return openPorts;
      }

      public Map<Integer, String> getAjpPorts() {
        return ajpPorts;
      }

      public String getVersion() {
        return version;
      }

      public HttpExtractor getHttpExtractor() {
        return httpExtractor;
      }
    }
  }

}
