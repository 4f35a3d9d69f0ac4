/*
 * Stand-in for the interface of WebLogic RMI stubs that gives their stub information.
 */
package weblogic.rmi.internal;

public interface StubInfoIntf {
    StubInfo getStubInfo();
}
