/*
 * Stand-in for SOA Suite's id of a component: its composite's distinguished name and its name.
 */
package oracle.fabric.blocks.event;

public class ComponentId {
    private final String compositeDN;
    private final String componentName;

    public ComponentId(String compositeDN, String componentName) {
        this.compositeDN = compositeDN;
        this.componentName = componentName;
    }

    public String getCompositeDN() {
        return compositeDN;
    }

    public String getComponentName() {
        return componentName;
    }
}
