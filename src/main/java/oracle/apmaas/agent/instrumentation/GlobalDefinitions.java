package oracle.apmaas.agent.instrumentation;

/**
 * The agent's settings, read from the system properties (-Doracle.apmaas.agent.*=...).
 */
public class GlobalDefinitions {

    public static String getProperty(String key) {
        return System.getProperty(key);
    }

    public static String getProperty(String key, String defaultValue) {
        String value = getProperty(key);
        return value != null ? value : defaultValue;
    }

    public static boolean getBoolean(String key, boolean defaultValue) {
        String value = getProperty(key);
        return value != null ? Boolean.parseBoolean(value.trim()) : defaultValue;
    }
}
