/*
 * Declares two OSB entry-point actions, one stateless and one wrapping the call, whose hooks have
 * empty bodies. Each therefore only reports EntryPoint.OSB to the instrumentation framework.
 */
package oracle.apmaas.agent.probe.osb11g.action;

import oracle.apmaas.agent.instrumentation.actions.APMActionState;
import oracle.apmaas.agent.instrumentation.actions.APMAroundAction;
import oracle.apmaas.agent.instrumentation.actions.APMStatelessAction;
import oracle.apmaas.agent.instrumentation.definition.EntryPoint;
import oracle.apmaas.agent.probe.osb11g.system.OsbCommonInfo;
import oracle.apmaas.repackaged.com.oracle.diagnostics.instrumentor.instrumentation.LocalHolder;

public class SoaContextPropagationAction
{
    private static final String SOA_PROPAGATION_CONTEXT = "apmprop";

    public static class SetSoaContext extends APMStatelessAction implements OsbCommonInfo
    {
        @Override
        public void process(LocalHolder holder)
        {
        }

        @Override
        public EntryPoint getEntryPoint()
        {
            return EntryPoint.OSB;
        }
    }

    public static class SetOsbContext extends APMAroundAction implements OsbCommonInfo
    {

        @Override
        public EntryPoint getEntryPoint()
        {
            return EntryPoint.OSB;
        }

        @Override
        public void preProcess(LocalHolder holder, APMActionState diagnosticsActionState)
        {

        }

        @Override
        public void postProcess(LocalHolder holder, APMActionState diagnosticActionState, Throwable t)
        {
        }
    }
}
