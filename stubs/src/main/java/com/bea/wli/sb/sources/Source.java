/*
 * Stand-in for Service Bus's message payload source.
 */
package com.bea.wli.sb.sources;

public interface Source {
}
