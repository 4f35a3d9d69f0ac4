package oracle.apmaas.agent.instrumentation.loaders;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

import oracle.apmaas.agent.instrumentation.Trace;
import oracle.apmaas.agent.instrumentation.handlers.InvocationHandler;

/**
 * Creates the agent's runtime objects named by class name, once each, and holds the extractor of
 * the server in use.
 */
public class AgentClassLoader {

    private static final Map<String, Object> INSTANCES = new ConcurrentHashMap<String, Object>();
    private static volatile Object extractor;

    public static InvocationHandler getInvocationHandler(String className) {
        Object handler = getObjectInstance(className);
        return handler instanceof InvocationHandler ? (InvocationHandler) handler : null;
    }

    public static Object getObjectInstance(String className) {
        Object instance = INSTANCES.get(className);
        if (instance == null) {
            synchronized (INSTANCES) {
                instance = INSTANCES.get(className);
                if (instance == null) {
                    try {
                        instance = Class.forName(className, true, AgentClassLoader.class.getClassLoader()).newInstance();
                        INSTANCES.put(className, instance);
                    } catch (Exception e) {
                        Trace.getLogger(Trace.FunctionalArea.RUNTIME).log(Level.SEVERE, "Cannot create " + className, e);
                    }
                }
            }
        }
        return instance;
    }

    public static Object getExtractor() {
        return extractor;
    }

    public static void setExtractor(Object newExtractor) {
        extractor = newExtractor;
    }
}
