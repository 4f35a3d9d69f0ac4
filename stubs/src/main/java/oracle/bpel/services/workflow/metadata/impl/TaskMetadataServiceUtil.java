/*
 * Stand-in for SOA Suite's human workflow task metadata helper: task definition ids of the form
 * <partition>/<composite>!<revision>*<label>/<task>.
 */
package oracle.bpel.services.workflow.metadata.impl;

public class TaskMetadataServiceUtil {

    /** drops the deployment label ("*label") from the composite part of a task definition id */
    public static String removeLabelFromTaskDefinitionId(String taskDefinitionId) {
        if (taskDefinitionId == null) {
            return null;
        }
        int star = taskDefinitionId.indexOf('*');
        if (star < 0) {
            return taskDefinitionId;
        }
        int slash = taskDefinitionId.indexOf('/', star);
        return taskDefinitionId.substring(0, star) + (slash < 0 ? "" : taskDefinitionId.substring(slash));
    }
}
