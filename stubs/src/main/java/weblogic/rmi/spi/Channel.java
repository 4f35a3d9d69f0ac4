/*
 * Stand-in for WebLogic RMI's channel: the public address and port a server is reached at.
 */
package weblogic.rmi.spi;

public interface Channel {
    String getPublicAddress();

    int getPublicPort();
}
