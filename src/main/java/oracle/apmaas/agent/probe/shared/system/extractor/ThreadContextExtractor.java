package oracle.apmaas.agent.probe.shared.system.extractor;

import oracle.apmaas.agent.instrumentation.handlers.InvocationInfo;

/**
 * Finds the deployment the current thread runs in (from its context class loader) for the server in use.
 */
public interface ThreadContextExtractor {
    void extractThreadContextDeploymentInfo(InvocationInfo info);
}
