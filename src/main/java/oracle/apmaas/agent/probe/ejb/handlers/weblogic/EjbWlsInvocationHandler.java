package oracle.apmaas.agent.probe.ejb.handlers.weblogic;

import oracle.apmaas.agent.runtime.handler.BaseInvocationHandler;

/**
 * Runtime of the WebLogic EJB calls. The propagation context of a remote call is carried over
 * WebLogic's RMI call by the actions: the client call's context is saved on the thread and put on
 * the RMI request (context 31); on the server it is read from the request and set here, where the
 * bean's inbound observation takes it as its caller. The runtime's own handling of the flow context
 * and of the propagation contexts is all the EJB calls need.
 */
public class EjbWlsInvocationHandler extends BaseInvocationHandler {
}
