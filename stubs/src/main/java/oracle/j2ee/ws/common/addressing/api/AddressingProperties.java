/*
 * Stand-in for Oracle web services' WS-Addressing properties of a message: the messages it relates to
 * (set on the reply or callback to an earlier message).
 */
package oracle.j2ee.ws.common.addressing.api;

public interface AddressingProperties {

    Object[] getRelatesTo();
}
