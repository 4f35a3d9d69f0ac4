/*
 * Stand-in for Service Bus's checked exception of pipeline operations.
 */
package com.bea.wli.sb.pipeline;

public class PipelineException extends Exception {
    public PipelineException(String message) {
        super(message);
    }
}
