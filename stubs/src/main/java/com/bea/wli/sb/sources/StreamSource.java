/*
 * Stand-in for Service Bus's payload source read as a stream.
 */
package com.bea.wli.sb.sources;

public interface StreamSource extends Source {
}
