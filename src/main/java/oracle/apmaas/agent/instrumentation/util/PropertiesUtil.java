package oracle.apmaas.agent.instrumentation.util;

/**
 * Which application server the agent runs in, told by the system properties each server sets.
 */
public class PropertiesUtil {
    public static boolean isWeblogic = System.getProperty("weblogic.Name") != null;
    public static boolean isTomcat = System.getProperty("catalina.home") != null;
    public static boolean isJetty = System.getProperty("jetty.home") != null || System.getProperty("jetty.base") != null;
    public static boolean isJboss = System.getProperty("jboss.home.dir") != null;
    public static boolean isWebsphere = System.getProperty("was.install.root") != null;
}
