/*
 * Stand-in for SOA Suite's wire of a composite: from a source (service or component reference) to a
 * target (component or reference), each named by a path ending with its simple name.
 */
package oracle.fabric.common;

public class Wire {
    private final String source;
    private final String target;

    public Wire(String source, String target) {
        this.source = source;
        this.target = target;
    }

    public String getSource() {
        return source;
    }

    public String getTarget() {
        return target;
    }
}
