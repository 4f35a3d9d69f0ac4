package oracle.apmaas.agent.probe.startup.system;

/**
 * What the JBoss startup action captured from the server.
 */
public class JbossStartupInfo {

    /** the server's MBean server, taken from its JMX service when it starts */
    public static volatile Object mBeanServer;
}
