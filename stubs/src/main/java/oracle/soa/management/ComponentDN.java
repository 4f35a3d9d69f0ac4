/*
 * Stand-in for SOA Suite's distinguished name of a component: its composite's name and its own.
 */
package oracle.soa.management;

public class ComponentDN {
    private final String compositeDN;
    private final String componentName;

    public ComponentDN(String compositeDN, String componentName) {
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
