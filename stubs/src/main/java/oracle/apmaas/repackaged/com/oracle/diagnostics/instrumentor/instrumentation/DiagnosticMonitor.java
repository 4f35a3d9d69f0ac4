/*
 * Stand-in for the instrumentor's monitor: the pointcut an action is bound to, with its type and
 * the attributes given to it in the pointcut definition.
 */
package oracle.apmaas.repackaged.com.oracle.diagnostics.instrumentor.instrumentation;

import java.util.HashMap;
import java.util.Map;

public class DiagnosticMonitor {
    private final String type;
    private final Map<String, String> attributes = new HashMap<String, String>();

    public DiagnosticMonitor(String type, Map<String, String> attributes) {
        this.type = type;
        if (attributes != null) {
            this.attributes.putAll(attributes);
        }
    }

    public String getType() {
        return type;
    }

    public String getAttribute(String name) {
        return attributes.get(name);
    }
}
