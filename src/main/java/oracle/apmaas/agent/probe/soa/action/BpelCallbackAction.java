/*
 * Handles BPEL callback invocations as inbound SOA traffic. getBasicInfo reads the ComponentDN
 * from the first instrumented parameter and the operation name from the third, and flags the
 * result as a callback. Both extract methods take the ICubeContext from the fourth parameter and
 * look for an incoming propagation context in its call-properties map and its normalized message.
 * One method uses the agent context key and the other uses the apmprop key.
 */
package oracle.apmaas.agent.probe.soa.action;

import com.collaxa.cube.engine.ICubeContext;

import java.util.Map;

import oracle.apmaas.agent.instrumentation.handlers.ProcessingMode;
import oracle.apmaas.agent.probe.soa.system.SoaInvocationInfo;
import oracle.apmaas.agent.probe.soa.system.info.BasicInfo;
import oracle.apmaas.agent.probe.soa.system.info.InstrumentationInfo;
import oracle.fabric.common.NormalizedMessage;
import oracle.soa.management.ComponentDN;

public class BpelCallbackAction extends SoaBaseAction {

    public BpelCallbackAction() {

    }

    @Override
    public ProcessingMode getProcessingMode(SoaInvocationInfo iInfo) {
        return ProcessingMode.Inbound;
    }

    @Override
    protected BasicInfo getBasicInfo(InstrumentationInfo instrumentationInfo) {

        BasicInfo basicInfo = new BasicInfo();

        // params[0] must be a ComponentDN, because it supplies both the composite DN and the
        // component name.
        basicInfo.compositeDN = ((ComponentDN) instrumentationInfo.params[0]).getCompositeDN();
        basicInfo.targetName = ((ComponentDN) instrumentationInfo.params[0]).getComponentName();
        // params[2] is cast to String as the operation name.
        basicInfo.operationName = (String) instrumentationInfo.params[2];
        basicInfo.isCallback = true;

        return basicInfo;
    }

    /**
     * These are the environment keys under which the cube context holds the call's property map
     * and its normalized message.
     */
    private static final String MSG_ENV_KEY_callProperties = "__call-properties";

    private static final String MSG_ENV_KEY_callNM = "__call-NM";

    @Override
    protected String extractPropagationContext(SoaInvocationInfo iInfo) {
        ICubeContext ctx = ((ICubeContext) iInfo.instrumentationInfo.params[3]);

        if (ctx != null) {
            // Either environment lookup may return null, so each source is checked before it is
            // used.
            Map map = (Map) ctx.getFromEnvironment(MSG_ENV_KEY_callProperties);

            NormalizedMessage nm = (NormalizedMessage) ctx.getFromEnvironment(MSG_ENV_KEY_callNM);
            String mapPropContext = null;
            String nmPropContext = null;

            if (map != null) {
                // The value is removed rather than read, so a later lookup on the same map no
                // longer finds the header.
                mapPropContext = (String) map.remove("X-ORACLE-APMAAS-AGENT-CONTEXT");
            }

            if (nm != null) {
                nmPropContext = (String) nm.getProperties().remove("X-ORACLE-APMAAS-AGENT-CONTEXT");
            }

            //trusting the normalized message
            if (nmPropContext != null) {
                // The normalized message wins when both sources have a value; with "a" in the map
                // and "b" in the message, "b" is returned. Without a message value, the map value
                // is returned, which may itself be null.
                return nmPropContext;
            }

            return mapPropContext;
        }

        return null;
    }

    @Override
    protected String extractPropagationContextV1(SoaInvocationInfo iInfo) {

        // This follows the same steps as extractPropagationContext but uses the apmprop key.
        ICubeContext ctx = ((ICubeContext) iInfo.instrumentationInfo.params[3]);

        if (ctx != null) {
            Map map = (Map) ctx.getFromEnvironment(MSG_ENV_KEY_callProperties);

            NormalizedMessage nm = (NormalizedMessage) ctx.getFromEnvironment(MSG_ENV_KEY_callNM);
            String mapPropContext = null;
            String nmPropContext = null;

            if (map != null) {
                mapPropContext = (String) map.remove("apmprop");
            }

            if (nm != null) {
                nmPropContext = (String) nm.getProperties().remove("apmprop");
            }

            //trusting the normalized message
            if (nmPropContext != null) {
                return nmPropContext;
            }

            return mapPropContext;
        }

        return null;
    }
}
