/*
 * Stand-in for SOA Suite's model of a direct binding of a composite's reference: the address of the
 * called service and the connection properties (e.g. the JNDI provider URL of the called server).
 */
package oracle.fabric.composite.model;

import java.util.HashMap;
import java.util.Map;

public class DirectBindingModel {
    private final ConfigParentModel parent;
    private final String address;
    private final Map<String, Object> connectionProperties = new HashMap<String, Object>();

    public DirectBindingModel(ConfigParentModel parent, String address, Map<String, Object> connectionProperties) {
        this.parent = parent;
        this.address = address;
        if (connectionProperties != null) {
            this.connectionProperties.putAll(connectionProperties);
        }
    }

    public ConfigParentModel getConfigParent() {
        return parent;
    }

    public String getAddress() {
        return address;
    }

    public Map<String, Object> getConnectionProperties() {
        return connectionProperties;
    }
}
