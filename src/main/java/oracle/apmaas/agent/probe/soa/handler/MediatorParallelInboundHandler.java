package oracle.apmaas.agent.probe.soa.handler;

import oracle.apmaas.agent.probe.soa.system.MediatorParallelInboundHandlerUtils;

/** The runtime handler of the action taking up a message that a Mediator routes in parallel. */
public class MediatorParallelInboundHandler extends SoaInvocationHandler implements MediatorParallelInboundHandlerUtils {
}
