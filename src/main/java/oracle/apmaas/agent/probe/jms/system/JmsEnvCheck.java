package oracle.apmaas.agent.probe.jms.system;

/**
 * What JMS implementation the agent runs with, told by the classes that can be loaded.
 */
public class JmsEnvCheck {
    public static final boolean IS_WEBLOGIC = isAvailable("weblogic.jms.client.WLConsumerImpl");
    public static final boolean IS_AQ_AVAILABLE = isAvailable("oracle.jms.AQjmsObject");

    private static boolean isAvailable(String className) {
        try {
            Class.forName(className, false, JmsEnvCheck.class.getClassLoader());
            return true;
        } catch (ClassNotFoundException | LinkageError e) {
            return false;
        }
    }
}
