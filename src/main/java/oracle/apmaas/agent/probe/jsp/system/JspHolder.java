package oracle.apmaas.agent.probe.jsp.system;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import oracle.apmaas.agent.instrumentation.GlobalDefinitions;

/**
 * The browser agent's settings, read from the agent's settings oracle.apmaas.agent.browser.*:
 * agentId, agentVersionKey, baseAddress, collectorUrl, and the exclusions excludedUrls (regular
 * expressions on the URL path, with "?query" if any), excludedServlets (class names) and
 * excludedHeaders (name=regular expression on its value), each a comma separated list.
 */
public class JspHolder implements IJspHolder {

    static final String PREFIX = "oracle.apmaas.agent.browser.";

    public String getAgentId() {
        return GlobalDefinitions.getProperty(PREFIX + "agentId");
    }

    public String getAgentVersionKey() {
        return GlobalDefinitions.getProperty(PREFIX + "agentVersionKey");
    }

    public String getBaseAddress() {
        return GlobalDefinitions.getProperty(PREFIX + "baseAddress");
    }

    public String getCollectorUrl() {
        return GlobalDefinitions.getProperty(PREFIX + "collectorUrl");
    }

    public Set<String> getDefinedHeaders() {
        return headerRules().keySet();
    }

    public boolean isExcluded(String contextRoot, String urlPath, String queryString, String servletClass, Map<String, String> headers) {
        String url = queryString != null ? urlPath + "?" + queryString : urlPath;
        for (String pattern : list("excludedUrls")) {
            if (url != null && url.matches(pattern)) {
                return true;
            }
        }
        for (String excluded : list("excludedServlets")) {
            if (excluded.equals(servletClass)) {
                return true;
            }
        }
        if (headers != null) {
            for (Map.Entry<String, String> rule : headerRules().entrySet()) {
                String value = headers.get(rule.getKey());
                if (value != null && value.matches(rule.getValue())) {
                    return true;
                }
            }
        }
        return false;
    }

    private static Map<String, String> headerRules() {
        Map<String, String> rules = new LinkedHashMap<String, String>();
        for (String rule : list("excludedHeaders")) {
            int eq = rule.indexOf('=');
            if (eq > 0) {
                rules.put(rule.substring(0, eq).trim(), rule.substring(eq + 1).trim());
            }
        }
        return rules;
    }

    private static String[] list(String name) {
        String value = GlobalDefinitions.getProperty(PREFIX + name, "").trim();
        return value.isEmpty() ? new String[0] : value.split("\\s*,\\s*");
    }
}
