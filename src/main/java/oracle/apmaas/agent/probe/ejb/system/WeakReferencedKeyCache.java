package oracle.apmaas.agent.probe.ejb.system;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * A cache whose keys are weakly referenced, so cached classes and names don't outlive their use.
 */
public class WeakReferencedKeyCache {
    private final Map<Object, Object> cache = Collections.synchronizedMap(new WeakHashMap<Object, Object>());

    public Object readFromCache(Object key) {
        return key != null ? cache.get(key) : null;
    }

    public void storeInCache(Object key, Object value) {
        if (key != null) {
            cache.put(key, value);
        }
    }
}
