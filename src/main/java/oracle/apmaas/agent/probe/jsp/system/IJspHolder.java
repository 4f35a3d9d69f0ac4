package oracle.apmaas.agent.probe.jsp.system;

/**
 * The browser agent's settings.
 */
public interface IJspHolder {
    String getAgentId();

    String getAgentVersionKey();
}
