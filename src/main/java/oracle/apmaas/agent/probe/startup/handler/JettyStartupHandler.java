package oracle.apmaas.agent.probe.startup.handler;

import java.util.Map;
import java.util.TreeMap;

import oracle.apmaas.agent.probe.startup.system.IAppServerStartupInfo;
import oracle.apmaas.agent.probe.startup.system.IStartupHandler;
import oracle.apmaas.agent.runtime.handler.BaseInvocationHandler;

/**
 * The runtime's side of the Jetty startup: keeps the server's info and reports it, one line when it
 * is handed over.
 */
public class JettyStartupHandler extends BaseInvocationHandler implements IStartupHandler {

    private volatile IAppServerStartupInfo appServerInfo;

    @Override
    public void setAppServerInfo(IAppServerStartupInfo info) {
        appServerInfo = info;
        REPORT_LOGGER.info("startup server=Jetty version=" + info.getVersion() + " http=" + ports(info.getOpenPorts())
            + " ssl=" + ports(info.getSslPorts()) + " ajp=" + ports(info.getAjpPorts()) + " path=" + info.getPath());
    }

    public IAppServerStartupInfo getAppServerInfo() {
        return appServerInfo;
    }

    /** host:port,... by port; "-" when none */
    private static String ports(Map<Integer, String> ports) {
        StringBuilder sb = new StringBuilder();
        if (ports != null) {
            for (Map.Entry<Integer, String> port : new TreeMap<Integer, String>(ports).entrySet()) {
                sb.append(sb.length() > 0 ? "," : "").append(port.getValue()).append(':').append(port.getKey());
            }
        }
        return sb.length() > 0 ? sb.toString() : "-";
    }
}
