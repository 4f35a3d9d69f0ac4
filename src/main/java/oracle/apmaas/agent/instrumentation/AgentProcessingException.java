package oracle.apmaas.agent.instrumentation;

/**
 * Raised when the agent cannot process an observation (e.g. its deployment info can't be found).
 */
public class AgentProcessingException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public AgentProcessingException(String message, Throwable cause) {
        super(message, cause);
    }
}
