/*
 * Stand-in for the split-join engine's context of a process run: the process instance.
 */
package com.bea.bpel.interpreter.execution;

public class ExecutionContext {
    private final Object processInstance;

    public ExecutionContext(Object processInstance) {
        this.processInstance = processInstance;
    }

    public Object getProcessInstance() {
        return processInstance;
    }
}
