package oracle.apmaas.agent.probe.startup.system;

import java.util.Map;

/**
 * What an application server tells the agent once it has started: its version, its ports with their
 * hosts by protocol, and where it is installed.
 */
public interface IAppServerStartupInfo {

    String getVersion();

    /** HTTP ports and their hosts ("" when the connector listens on every host) */
    Map<Integer, String> getOpenPorts();

    Map<Integer, String> getSslPorts();

    Map<Integer, String> getAjpPorts();

    /** the directory the server's classes were loaded from */
    String getPath();
}
