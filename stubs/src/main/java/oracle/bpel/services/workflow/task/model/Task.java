/*
 * Stand-in for SOA Suite's human workflow task: the id of its task definition.
 */
package oracle.bpel.services.workflow.task.model;

public interface Task {
    String getTaskDefinitionId();
}
