package oracle.apmaas.agent.probe.jsp.system;

import java.util.Map;
import java.util.Set;

/**
 * The browser agent's settings: what the page script is told and which requests get none.
 */
public interface IJspHolder {

    String getAgentId();

    String getAgentVersionKey();

    String getBaseAddress();

    String getCollectorUrl();

    /** the request headers the exclusion rules look at */
    Set<String> getDefinedHeaders();

    /** whether the browser agent leaves this request alone; headers holds the defined headers the request has */
    boolean isExcluded(String contextRoot, String urlPath, String queryString, String servletClass, Map<String, String> headers);
}
