package oracle.apmaas.agent.probe.startup.system;

/**
 * The runtime's receiver of the application server's startup info.
 */
public interface IStartupHandler {

    void setAppServerInfo(IAppServerStartupInfo info);
}
