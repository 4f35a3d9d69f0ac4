/*
 * Stand-in for WebLogic's base of runtime beans (weblogic.management.runtime.RuntimeMBeanDelegate):
 * a bean with a name and a type.
 */
package weblogic.management.runtime;

public class RuntimeMBeanDelegate {
    private final String name;
    private final String type;

    public RuntimeMBeanDelegate(String name, String type) {
        this.name = name;
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }
}
