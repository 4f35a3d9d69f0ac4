package oracle.apmaas.agent.probe.jsp.system;

import java.nio.charset.Charset;
import java.util.Locale;
import java.util.logging.Logger;

import oracle.apmaas.agent.instrumentation.GlobalDefinitions;
import oracle.apmaas.agent.instrumentation.Trace;

/**
 * What every injection of the browser agent shares: its settings, the script put into a page (a part
 * naming the agent, the same for every page, and a part naming the page's session, operation and
 * status), and which pages take it.
 */
public abstract class JspCommon {

    protected static final Logger slogger = Trace.getLogger(Trace.FunctionalArea.ACTION, Trace.Technology.BROWSER);
    protected static final IJspHolder holder = JspConstants.HOLDER;
    /** the encoding of the script written as bytes */
    protected static final Charset charset = Charset.forName("UTF-8");
    /** the head end tag in either case, as the buffers scanned for it hold it */
    protected static final byte[] HEAD_END_TAG1 = "</head>".getBytes(charset);
    protected static final byte[] HEAD_END_TAG2 = "</HEAD>".getBytes(charset);
    /** the dispatches of a request the injection filter is mapped for */
    public static final String[] InjectedDispatcherTypes = { "REQUEST" };
    /** write a slice of a page's buffer from a copy of it (oracle.apmaas.agent.browser.copyBuffer) */
    protected static boolean copyBuffer = GlobalDefinitions.getBoolean(JspHolder.PREFIX + "copyBuffer", false);
    /** the settings name the browser agent and its collector, when the probe starts */
    protected static boolean initialized = holder.getAgentId() != null && holder.getCollectorUrl() != null;

    public static Logger getLogger() {
        return slogger;
    }

    /** whether the browser agent is switched on (oracle.apmaas.agent.browser.enabled, on unless false) */
    public static boolean isBrowserAgentOn() {
        return GlobalDefinitions.getBoolean(JspHolder.PREFIX + "enabled", true);
    }

    public static byte[] getInjectedJSForContentType(String contentType) {
        return getInjectedJSForContentType(contentType, InjectionLocation.after_tag);
    }

    /** the script naming the agent, as bytes; null when a page of this content type takes none */
    public static byte[] getInjectedJSForContentType(String contentType, InjectionLocation location) {
        String js = getWideInjectedJSForContentType(contentType, location);
        return js != null ? js.getBytes(charset) : null;
    }

    public static String getWideInjectedJSForContentType(String contentType) {
        return getWideInjectedJSForContentType(contentType, InjectionLocation.after_tag);
    }

    /** the script naming the agent; null unless the content type is HTML or XHTML */
    public static String getWideInjectedJSForContentType(String contentType, InjectionLocation location) {
        if (contentType == null) {
            return null;
        }
        String type = contentType.split(";")[0].trim().toLowerCase(Locale.ENGLISH);
        if (!type.equals("text/html") && !type.equals("application/xhtml+xml")) {
            return null;
        }
        StringBuilder js = new StringBuilder("<script>window.apmrum=window.apmrum||{};");
        js.append("apmrum.agentId=").append(quote(holder.getAgentId()));
        js.append(";apmrum.agentVersionKey=").append(quote(holder.getAgentVersionKey()));
        js.append(";apmrum.collectorUrl=").append(quote(holder.getCollectorUrl())).append(";</script>");
        String base = holder.getBaseAddress();
        if (base != null) {
            js.append("<script async src=\"").append(base.replace("\"", "%22")).append("/apmrum.min.js\"></script>");
        }
        return js.toString();
    }

    public static String getDynamicInjectedJS(String sessionId, String operationId, int statusCode) {
        return getDynamicInjectedJS(sessionId, operationId, statusCode, InjectionLocation.after_tag);
    }

    /** the script naming the page's session, the server's operation that made it, and its status */
    public static String getDynamicInjectedJS(String sessionId, String operationId, int statusCode, InjectionLocation location) {
        return "<script>window.apmrum=window.apmrum||{};apmrum.sessionId=" + quote(sessionId) + ";apmrum.operationId="
            + quote(operationId) + ";apmrum.statusCode=" + statusCode + ";</script>";
    }

    /** a JavaScript string literal, or null */
    private static String quote(String value) {
        if (value == null) {
            return "null";
        }
        return "'" + value.replace("\\", "\\\\").replace("'", "\\'").replace("<", "\\x3c") + "'";
    }
}
