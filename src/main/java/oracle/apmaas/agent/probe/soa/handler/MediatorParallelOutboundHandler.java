package oracle.apmaas.agent.probe.soa.handler;

import oracle.apmaas.agent.probe.soa.system.MediatorParallelOutboundHandlerUtils;

/** The runtime handler of the action handing a Mediator's message over to parallel routing. */
public class MediatorParallelOutboundHandler extends SoaInvocationHandler implements MediatorParallelOutboundHandlerUtils {
}
