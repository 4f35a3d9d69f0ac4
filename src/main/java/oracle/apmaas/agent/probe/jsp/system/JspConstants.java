package oracle.apmaas.agent.probe.jsp.system;

import oracle.apmaas.agent.instrumentation.GlobalDefinitions;

public interface JspConstants {
    /** the browser agent's settings, read from the agent's settings */
    IJspHolder HOLDER = new IJspHolder() {
        @Override
        public String getAgentId() {
            return GlobalDefinitions.getProperty("oracle.apmaas.agent.browser.agentId");
        }

        @Override
        public String getAgentVersionKey() {
            return GlobalDefinitions.getProperty("oracle.apmaas.agent.browser.agentVersionKey");
        }
    };
}
