package oracle.apmaas.agent.probe.osb12c.system;

import com.bea.wli.config.Ref;
import com.bea.wli.sb.service.Service;
import com.bea.wli.sb.service.ServiceCache;
import com.bea.wli.sb.services.dispatcher.DispatchContext;
import com.bea.wli.sb.services.dispatcher.callback.CallbackOptions;

import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.apmaas.agent.probe.osb11g.system.ReflectionUtil;

/**
 * Keeps the agent's values with the dispatch context of a message, in its options: an "opaque" value as
 * it is, passed on with the options; otherwise on a stack per key, so that a request can store more than
 * one observation and its response take them back innermost first. Tells the transport of a service.
 */
public class OsbCommonUtils {

    public static void setContext(DispatchContext context, String key, Object value) {
        setContext(context, key, false, value);
    }

    public static void setContext(DispatchContext context, String key, boolean opaque, Object value) {
        if (context == null) {
            return;
        }
        Map options = context.getOptions().getOptions();
        if (opaque) {
            options.put(key, value);
        } else {
            oracle.apmaas.agent.probe.osb11g.system.OsbCommonUtils.setStackContext(options, key, value);
        }
    }

    public static Object getContext(DispatchContext context, String key) {
        return getContext(context, key, false);
    }

    public static Object getContext(DispatchContext context, String key, boolean opaque) {
        if (context == null) {
            return null;
        }
        Map options = context.getOptions().getOptions();
        return opaque ? options.get(key) : oracle.apmaas.agent.probe.osb11g.system.OsbCommonUtils.readStackContext(options, key);
    }

    public static Object removeContext(DispatchContext context, String key) {
        return removeContext(context, key, false);
    }

    public static Object removeContext(DispatchContext context, String key, boolean opaque) {
        if (context == null) {
            return null;
        }
        Map options = context.getOptions().getOptions();
        return opaque ? options.remove(key) : oracle.apmaas.agent.probe.osb11g.system.OsbCommonUtils.removeStackContext(options, key);
    }

    public static Object getCallbackContext(CallbackOptions options, String key) {
        return options == null ? null : options.get(key);
    }

    public static void setCallbackContext(CallbackOptions options, String key, Object value) {
        if (options != null) {
            options.put(key, value);
        }
    }

    public static void removeCallbackContext(CallbackOptions options, String key) {
        if (options != null) {
            options.remove(key);
        }
    }

    /** the value of a field of a Service Bus object */
    public static Object getMember(Object target, String fieldName) {
        return ReflectionUtil.getFieldValue(target, fieldName);
    }

    public static Service getService(Ref ref) {
        return ServiceCache.getInstance().get(ref);
    }

    public static String getTransportProtocol(Ref ref) {
        return oracle.apmaas.agent.probe.osb11g.system.OsbCommonUtils.getTransportProtocol(ref);
    }

    public static boolean isHTTPProtocol(String protocol) {
        return oracle.apmaas.agent.probe.osb11g.system.OsbCommonUtils.isHTTPProtocol(protocol);
    }

    public static boolean isSBProtocol(String protocol) {
        return oracle.apmaas.agent.probe.osb11g.system.OsbCommonUtils.isSBProtocol(protocol);
    }

    public static boolean isJMSProtocol(String protocol) {
        return "jms".equalsIgnoreCase(protocol);
    }

    public static boolean isJMSProtocol(Ref ref) {
        return isJMSProtocol(getTransportProtocol(ref));
    }

    public static boolean isEJBProtocol(String protocol) {
        return "ejb".equalsIgnoreCase(protocol);
    }

    public static boolean isWeblogic12() {
        return oracle.apmaas.agent.probe.osb11g.system.OsbCommonUtils.isWeblogic12();
    }

    public static void logCallerInfo(Logger logger, Level level, String message, Exception e) {
        oracle.apmaas.agent.probe.osb11g.system.OsbCommonUtils.logCallerInfo(logger, level, message, e);
    }
}
