/*
 * Stand-in for Service Bus's message context: the pipeline variables of a message and its fault.
 */
package com.bea.wli.sb.context;

import java.util.HashMap;
import java.util.Map;

import com.bea.wli.sb.pipeline.PipelineException;

public class MessageContext {
    private final Map<String, Object> variables = new HashMap<String, Object>();
    private FaultType fault;

    public FaultType getFault() throws PipelineException {
        return fault;
    }

    public void setFault(FaultType fault) {
        this.fault = fault;
    }

    public Object getVariableValue(String name) throws PipelineException {
        return variables.get(name);
    }

    public boolean containsVariable(String name) {
        return variables.containsKey(name);
    }

    public void removeVariable(String name) throws PipelineException {
        variables.remove(name);
    }

    public void setVariableValue(String name, Object value) throws PipelineException {
        variables.put(name, value);
    }
}
