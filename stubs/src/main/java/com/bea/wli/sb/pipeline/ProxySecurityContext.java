/*
 * Stand-in for Service Bus's security context of a proxy service (only passed on by the probes).
 */
package com.bea.wli.sb.pipeline;

public interface ProxySecurityContext {
}
