package oracle.apmaas.agent.example;

import java.util.HashMap;
import java.util.Map;

import oracle.apmaas.agent.probe.custom.action.CustomAction;
import oracle.apmaas.agent.probe.spring.action.SpringServiceAction;
import oracle.apmaas.agent.testing.Instrumentor;
import oracle.apmaas.repackaged.com.oracle.diagnostics.instrumentor.instrumentation.DiagnosticMonitor;

/**
 * Plays the instrumentor for an ordinary application: a custom pointcut on OrderDesk's methods and the
 * Spring service action on Inventory's. The runtime's report lines appear on the console.
 */
public class Example {

    static final CustomAction CUSTOM = new CustomAction();
    static final SpringServiceAction SPRING_SERVICE = new SpringServiceAction();

    public static class Inventory {
        public int reserve(String item) {
            if (item.isEmpty()) {
                throw new IllegalArgumentException("no item");
            }
            return 1;
        }
    }

    public static class OrderDesk {
        private final Inventory inventory = new Inventory();

        public String placeOrder(String item) throws Throwable {
            // the woven call of the Spring service
            Instrumentor.around(SPRING_SERVICE, inventory, "reserve", item);
            return "order for " + item;
        }
    }

    public static void main(String[] args) throws Throwable {
        System.setProperty("java.util.logging.SimpleFormatter.format", "%4$s %5$s%n");
        Map<String, String> attributes = new HashMap<String, String>();
        attributes.put("operationName", "{class}.{method}({paramTypes})");
        attributes.put("discoverDeployment", "true");
        CUSTOM.setDiagnosticMonitor(new DiagnosticMonitor("orderDesk", attributes));

        OrderDesk desk = new OrderDesk();
        System.out.println(Instrumentor.around(CUSTOM, desk, "placeOrder", "book"));
        try {
            Instrumentor.around(CUSTOM, desk, "placeOrder", "");
        } catch (IllegalArgumentException e) {
            System.out.println("failed: " + e.getMessage());
        }
        // a Spring service called with no observation running
        Instrumentor.around(SPRING_SERVICE, new Inventory(), "reserve", "pen");
    }
}
