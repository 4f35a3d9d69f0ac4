/*
 * Stand-in for SOA Suite's model of a deployed composite, named by its distinguished name
 * <partition>/<name>!<revision>, with the types of its components and of the bindings of its
 * services and references. Deployed composites are found by name in the registry.
 */
package oracle.fabric.composite.model;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import oracle.fabric.blocks.BindingType;
import oracle.fabric.blocks.ImplementationType;

public class CompositeConfigModel implements ConfigParentModel {
    private static final Map<String, CompositeConfigModel> DEPLOYED = new ConcurrentHashMap<String, CompositeConfigModel>();

    private final String dn;
    private final String folder;
    private final String name;
    private final String revision;
    private final Map<String, ImplementationType> components = new ConcurrentHashMap<String, ImplementationType>();
    private final Map<String, BindingType> bindings = new ConcurrentHashMap<String, BindingType>();

    public CompositeConfigModel(String dn) {
        this.dn = dn;
        int slash = dn.indexOf('/');
        int bang = dn.indexOf('!', slash + 1);
        folder = slash < 0 ? "default" : dn.substring(0, slash);
        name = dn.substring(slash + 1, bang < 0 ? dn.length() : bang);
        revision = bang < 0 ? null : dn.substring(bang + 1);
    }

    /** deploys the composite: it can be found by its distinguished name */
    public static CompositeConfigModel deploy(CompositeConfigModel composite) {
        DEPLOYED.put(composite.getDN(), composite);
        return composite;
    }

    public static CompositeConfigModel lookup(String dn) {
        return dn == null ? null : DEPLOYED.get(dn);
    }

    public CompositeConfigModel addComponent(String componentName, ImplementationType type) {
        components.put(componentName, type);
        return this;
    }

    /** a service or reference of the composite */
    public CompositeConfigModel addBinding(String serviceOrReferenceName, BindingType type) {
        bindings.put(serviceOrReferenceName, type);
        return this;
    }

    public ImplementationType getComponentType(String componentName) {
        return components.get(componentName);
    }

    public BindingType getBindingType(String serviceOrReferenceName) {
        return bindings.get(serviceOrReferenceName);
    }

    public String getDN() {
        return dn;
    }

    /** the partition */
    public String getFolder() {
        return folder;
    }

    public String getName() {
        return name;
    }

    public String getRevision() {
        return revision;
    }

    /** the folder of this revision of the composite */
    public String getCompositeFolderName() {
        return revision == null ? name : name + "_rev" + revision;
    }

    public CompositeConfigModel getConfigComposite() {
        return this;
    }
}
