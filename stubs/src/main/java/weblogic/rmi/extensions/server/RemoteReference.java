/*
 * Stand-in for WebLogic RMI's remote reference: it names the host (JVM) the remote object lives in.
 */
package weblogic.rmi.extensions.server;

public interface RemoteReference {
    Object getHostID();
}
