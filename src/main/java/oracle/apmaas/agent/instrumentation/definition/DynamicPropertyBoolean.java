package oracle.apmaas.agent.instrumentation.definition;

import oracle.apmaas.agent.instrumentation.GlobalDefinitions;

/**
 * A boolean agent setting, read from the agent's settings when it is created.
 */
public class DynamicPropertyBoolean {
    public final String key;
    public boolean value;

    public DynamicPropertyBoolean(String key, boolean defaultValue) {
        this.key = key;
        this.value = GlobalDefinitions.getBoolean(key, defaultValue);
    }
}
