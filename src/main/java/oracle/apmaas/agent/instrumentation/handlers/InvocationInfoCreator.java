package oracle.apmaas.agent.instrumentation.handlers;

/**
 * Creates an invocation info from another one (e.g. a caller standing in for a missing one).
 */
public interface InvocationInfoCreator {
    InvocationInfo create(InvocationInfo info);
}
