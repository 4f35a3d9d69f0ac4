/*
 * Fills blank deployment fields of an InvocationInfo with "Unknown", changing the object in place
 * and leaving non-blank values as they are.
 */
package oracle.apmaas.agent.probe.shared.action;

import oracle.apmaas.agent.instrumentation.handlers.InvocationInfo;

public class GenericDeploymentExtractor {

    private static final String UNKNOWN = "Unknown";
    
    public static void extract(InvocationInfo info) {
        
        // Trimming makes a whitespace-only value such as "  " count as blank; info itself must not
        // be null.
        if (info.deploymentName == null || info.deploymentName.trim().equals("")) {
            info.deploymentName = UNKNOWN;
        }
        
        if (info.deploymentFileName == null || info.deploymentFileName.trim().equals("")) {
            info.deploymentFileName = UNKNOWN;
        }
        
        if (info.additionalDeploymentInfo == null || info.additionalDeploymentInfo.trim().equals("")) {
            info.additionalDeploymentInfo = UNKNOWN;
        }
    }
}
