package oracle.apmaas.agent.probe.soa.handler;

import oracle.apmaas.agent.probe.soa.system.EdnHandlerUtils;

/** The runtime handler of the event delivery network actions (publish and consume). */
public class EdnInvocationHandler extends SoaInvocationHandler implements EdnHandlerUtils {
}
