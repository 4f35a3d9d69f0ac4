/*
 * Instruments outbound direct-binding calls for SOA monitoring. The two nested construction
 * actions run when a direct binding is built. They store a DirectBindingInfo in the shared
 * directInfo holder, either the binding address, provider URL and composite DN, or a callback URL
 * and its service name. The outer action later reads that holder in getBasicInfo to decide the
 * target, so a construction action has to run before an outbound call is processed.
 */
package oracle.apmaas.agent.probe.soa.action;

import java.util.Map;

import javax.naming.Context;

import oracle.apmaas.agent.instrumentation.actions.APMStatelessAction;
import oracle.apmaas.agent.instrumentation.definition.EntryPoint;
import oracle.apmaas.agent.instrumentation.handlers.ProcessingMode;
import oracle.apmaas.agent.probe.soa.system.DirectBindingOutboundResource;
import oracle.apmaas.agent.probe.soa.system.SoaInvocationInfo;
import oracle.apmaas.agent.probe.soa.system.info.BasicInfo;
import oracle.apmaas.agent.probe.soa.system.info.InstrumentationInfo;
import oracle.apmaas.repackaged.com.oracle.diagnostics.instrumentor.instrumentation.LocalHolder;
import oracle.fabric.composite.model.DirectBindingModel;
import oracle.integration.platform.blocks.direct.SOADirectAddress;

public class DirectBindingOutboundAction extends SoaBaseAction implements DirectBindingOutboundResource {

    public DirectBindingOutboundAction() {

    }

    @Override
    protected ProcessingMode getProcessingMode(SoaInvocationInfo iInfo) {
        return ProcessingMode.Outbound;
    }

    @Override
    protected void populateInvocationInfo(SoaInvocationInfo iInfo) {

        // The base class fills the common fields first, and then only the asynchronous flag is
        // adjusted here.
        super.populateInvocationInfo(iInfo);

        if (null != iInfo.instrumentationInfo.targetMethod) {
            // A target method named "post" marks the call as asynchronous; any other name clears
            // the flag, and a null target method leaves whatever the base class set.
            iInfo.isAsynchronousCall = "post".equals(iInfo.instrumentationInfo.targetMethod.getName());
        }
    }

    @Override
    protected BasicInfo getBasicInfo(InstrumentationInfo instrumentationInfo) {
        BasicInfo basicInfo = new BasicInfo();

        String operationName = (String) instrumentationInfo.params[0];
        DirectBindingInfo dbi = directInfo.get();

        // For callbacks the target is the service name stored at callback construction, and no
        // composite DN is reported.
        if (dbi.isCallback) {
            basicInfo.targetName = dbi.serviceName;
            basicInfo.compositeDN = null;
            basicInfo.operationName = operationName;
            basicInfo.isCallback = true;
        } else {
            String pathServiceName = null;
            // An address starting with "sb:" is split on "/" and the last segment is taken, so
            // "sb:a/b/OrderService" gives "OrderService"; other addresses are parsed by
            // SOADirectAddress.
            if (dbi.address.startsWith("sb:")) {
                //service name is the last path segment of the address
                String[] split = dbi.address.split("/");
                pathServiceName = split[split.length - 1];
            } else {
                SOADirectAddress directBindingAddress = new SOADirectAddress(dbi.address);
                pathServiceName = directBindingAddress.getService();
            }
            basicInfo.compositeDN = dbi.compositeDN;
            basicInfo.targetName = pathServiceName;
            basicInfo.operationName = operationName;
        }

        return basicInfo;
    }

    /**
     * Runs when a direct binding model is constructed; parameter 0 must be the DirectBindingModel.
     * It records the address, the composite DN and the JNDI provider URL for later outbound calls.
     */
    public static class DBOutboundConstructionInst extends APMStatelessAction implements DirectBindingOutboundResource {

        @Override
        public EntryPoint getEntryPoint() {
            return EntryPoint.SOA;
        }

        @Override
        public void process(LocalHolder holder) {
            DirectBindingModel directBindingModel = (DirectBindingModel) getParam(holder, 0);

            String address = directBindingModel.getAddress();

            Map<String, Object> properties = directBindingModel.getConnectionProperties();
            
            String compositeDN = directBindingModel.getConfigParent().getConfigComposite().getDN();
            
            Object urlObj = properties.get(Context.PROVIDER_URL);
            String providerUrl;
            // A missing or empty provider URL is stored as null. A non-null value is cast to
            // String, so the connection property must hold a String.
            if (urlObj != null && ((String) urlObj).length() > 0) {
                providerUrl = (String) urlObj;
            } else {
                providerUrl = null;
            }
            
            DirectBindingInfo dbi = new DirectBindingInfo(address, providerUrl, compositeDN);

            directInfo.set(dbi);
        }
    }

    /**
     * Runs when a callback binding is constructed; parameter 0 must be the callback URL. The whole
     * URL is stored as the composite DN and its last "/" segment as the service name.
     */
    public static class DBCallbackConstructionInst extends APMStatelessAction implements DirectBindingOutboundResource {

        public DBCallbackConstructionInst() {

        }

        @Override
        public void process(LocalHolder holder) {

            String url = (String) getParam(holder, 0);

            String[] strings = splitUrl(url);

            String compositeDN = url;
            String serviceName = getServiceName(strings);

            DirectBindingInfo dbi = new DirectBindingInfo(compositeDN, serviceName);

            directInfo.set(dbi);
        }

        @Override
        public EntryPoint getEntryPoint() {
            return EntryPoint.SOA;
        }

        public String[] splitUrl(String url) {
            return url.split("/");
        }

        public String getServiceName(String[] strings) {
            // The service name is the last element of the split, so "x/y/Svc" gives "Svc".
            int lastIndex = strings.length - 1;
            return strings[lastIndex];
        }

    }

}
