package oracle.apmaas.agent.probe.osb11g.system;

import com.bea.wli.config.Ref;
import com.bea.wli.sb.pipeline.RouterOptions;
import com.bea.wli.sb.service.Service;
import com.bea.wli.sb.service.ServiceCache;
import com.bea.wli.sb.transports.TransportEndPoint;
import com.bea.wli.sb.transports.TransportOptions;

import java.util.HashMap;
import java.util.Map;
import java.util.Stack;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.apmaas.agent.instrumentation.GlobalDefinitions;

/**
 * Keeps the agent's values with the Service Bus objects a message travels with, and tells the transport
 * of a service.
 * <p>
 * A value set "opaque" goes into the opaque data of the options, which Service Bus passes on with the
 * message to the next service; otherwise it is kept with these options only, on a stack per key, so that
 * a request can store more than one observation (the two halves of a wire) and its response take them
 * back innermost first.
 */
public class OsbCommonUtils {

    private static final ThreadLocal<TransportOptions> TRANSPORT_OPTIONS = new ThreadLocal<TransportOptions>();
    private static final ThreadLocal<TransportEndPoint> TRANSPORT_ENDPOINT = new ThreadLocal<TransportEndPoint>();

    public static void setContext(TransportOptions options, String key, boolean opaque, Object value) {
        if (options != null) {
            set(options, key, opaque, value);
        }
    }

    public static void setContext(RouterOptions options, String key, boolean opaque, Object value) {
        if (options != null) {
            set(options, key, opaque, value);
        }
    }

    public static Object getContext(TransportOptions options, String key) {
        return getContext(options, key, false);
    }

    public static Object getContext(TransportOptions options, String key, boolean opaque) {
        return options == null ? null : get(options, key, opaque, false);
    }

    public static Object getContext(RouterOptions options, String key, boolean opaque) {
        return options == null ? null : get(options, key, opaque, false);
    }

    public static Object removeContext(TransportOptions options, String key) {
        return removeContext(options, key, false);
    }

    public static Object removeContext(TransportOptions options, String key, boolean opaque) {
        return options == null ? null : get(options, key, opaque, true);
    }

    public static Object removeContext(RouterOptions options, String key, boolean opaque) {
        return options == null ? null : get(options, key, opaque, true);
    }

    /** pushes a value on the stack kept under the key of a map */
    public static void setStackContext(Map map, String key, Object value) {
        Stack stack = map.get(key) instanceof Stack ? (Stack) map.get(key) : new Stack();
        stack.push(value);
        map.put(key, stack);
    }

    public static Object readStackContext(Map map, String key) {
        return peekOrPop(map.get(key), false);
    }

    public static Object removeStackContext(Map map, String key) {
        Object value = peekOrPop(map.get(key), true);
        if (map.get(key) instanceof Stack && ((Stack) map.get(key)).isEmpty()) {
            map.remove(key);
        }
        return value;
    }

    private static void set(Object options, String key, boolean opaque, Object value) {
        if (opaque) {
            opaqueData(options, true).put(key, value);
        } else {
            Stack stack = local(options, key) instanceof Stack ? (Stack) local(options, key) : new Stack();
            stack.push(value);
            setLocal(options, key, stack);
        }
    }

    private static Object get(Object options, String key, boolean opaque, boolean remove) {
        if (opaque) {
            Map data = opaqueData(options, false);
            return data == null ? null : remove ? data.remove(key) : data.get(key);
        }
        Object current = local(options, key);
        Object value = peekOrPop(current, remove);
        if (remove && (!(current instanceof Stack) || ((Stack) current).isEmpty())) {
            setLocal(options, key, null);
        }
        return value;
    }

    private static Object peekOrPop(Object value, boolean pop) {
        if (!(value instanceof Stack)) {
            return value;
        }
        Stack stack = (Stack) value;
        return stack.isEmpty() ? null : pop ? stack.pop() : stack.peek();
    }

    /** the value kept with these options only */
    private static Object local(Object options, String key) {
        return options instanceof TransportOptions ? ((TransportOptions) options).get(key) : ((RouterOptions) options).get(key);
    }

    /** keeps the value with these options only; null removes it */
    private static void setLocal(Object options, String key, Object value) {
        if (options instanceof TransportOptions) {
            if (value == null) {
                ((TransportOptions) options).remove(key);
            } else {
                ((TransportOptions) options).put(key, value);
            }
        } else if (value == null) {
            ((RouterOptions) options).remove(key);
        } else {
            ((RouterOptions) options).put(key, value);
        }
    }

    private static Map opaqueData(Object options, boolean create) {
        boolean transport = options instanceof TransportOptions;
        Map data = transport ? ((TransportOptions) options).getOpaqueData() : ((RouterOptions) options).getOpaqueData();
        if (data == null && create) {
            data = new HashMap();
            if (transport) {
                ((TransportOptions) options).setOpaqueData(data);
            } else {
                ((RouterOptions) options).setOpaqueData(data);
            }
        }
        return data;
    }

    /** the id of the transport provider of the service (http, sb, jca, local, flow, jms, ...), or null */
    public static String getTransportProtocol(Ref ref) {
        Service service = ServiceCache.getInstance().get(ref);
        return service == null ? null : service.getProviderId();
    }

    public static boolean isHTTPProtocol(String protocol) {
        return "http".equalsIgnoreCase(protocol) || "https".equalsIgnoreCase(protocol);
    }

    public static boolean isSBProtocol(String protocol) {
        return "sb".equalsIgnoreCase(protocol);
    }

    public static boolean isJCAProtocol(String protocol) {
        return "jca".equalsIgnoreCase(protocol);
    }

    public static boolean isLocalProtocol(String protocol) {
        return "local".equalsIgnoreCase(protocol);
    }

    public static boolean isLocalProtocol(Ref ref) {
        return isLocalProtocol(getTransportProtocol(ref));
    }

    public static boolean isFlowProtocol(String protocol) {
        return "flow".equalsIgnoreCase(protocol);
    }

    /** transports whose calls the agent's own JMS and EJB probes observe and propagate */
    public static boolean isSelfSupportedProtocol(String protocol) {
        return "jms".equalsIgnoreCase(protocol) || "ejb".equalsIgnoreCase(protocol);
    }

    /** whether the server is WebLogic 12 or later (the agent's container version setting) */
    public static boolean isWeblogic12() {
        String version = GlobalDefinitions.getProperty("oracle.apmaas.agent.containerVersion");
        if (version == null) {
            return false;
        }
        int end = 0;
        while (end < version.length() && Character.isDigit(version.charAt(end))) {
            end++;
        }
        return end > 0 && Integer.parseInt(version.substring(0, end)) >= 12;
    }

    /** logs the message with the action's method that called for it */
    public static void logCallerInfo(Logger logger, Level level, String message, Exception e) {
        if (!logger.isLoggable(level)) {
            return;
        }
        StackTraceElement[] stack = new Throwable().getStackTrace();
        String caller = stack.length > 1 ? stack[1].getClassName() + "." + stack[1].getMethodName() : "?";
        logger.log(level, (message == null ? "" : message + " ") + "[" + caller + "]", e);
    }

    public static void setTransportOptions(TransportOptions options) {
        TRANSPORT_OPTIONS.set(options);
    }

    public static TransportOptions getTransportOptionsAndClean() {
        TransportOptions options = TRANSPORT_OPTIONS.get();
        TRANSPORT_OPTIONS.remove();
        return options;
    }

    public static void setTransportEndpoint(TransportEndPoint endPoint) {
        TRANSPORT_ENDPOINT.set(endPoint);
    }

    public static TransportEndPoint getTransportEndpointAndClean() {
        TransportEndPoint endPoint = TRANSPORT_ENDPOINT.get();
        TRANSPORT_ENDPOINT.remove();
        return endPoint;
    }
}
