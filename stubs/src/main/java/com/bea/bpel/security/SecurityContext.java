/*
 * Stand-in for the split-join engine's security context of a process run.
 */
package com.bea.bpel.security;

public interface SecurityContext {
}
