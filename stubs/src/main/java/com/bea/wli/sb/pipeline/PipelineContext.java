/*
 * Stand-in for Service Bus's pipeline context (only passed on by the probes).
 */
package com.bea.wli.sb.pipeline;

public interface PipelineContext {
}
