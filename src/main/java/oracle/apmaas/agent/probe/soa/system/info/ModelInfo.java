package oracle.apmaas.agent.probe.soa.system.info;

import oracle.apmaas.agent.instrumentation.definition.OperationGenre;
import oracle.fabric.blocks.ImplementationType;
import oracle.fabric.blocks.MessageProcessorType;
import oracle.fabric.composite.model.CompositeConfigModel;

/**
 * What the deployed composite's model says of a call's target: the composite, and the type of the
 * target's implementation (a component) or binding (a service or reference). A target the model does
 * not know keeps a special binding type: an event, or a local call.
 */
public class ModelInfo {
    public CompositeConfigModel compositeModel;
    public ImplementationType implementationType;
    public MessageProcessorType bindingType;
    public Object specialBindingType;

    public static ModelInfo parse(BasicInfo basicInfo) {
        ModelInfo info = new ModelInfo();
        info.compositeModel = CompositeConfigModel.lookup(basicInfo.compositeDN);
        if (info.compositeModel != null && basicInfo.targetName != null) {
            info.implementationType = info.compositeModel.getComponentType(basicInfo.targetName);
            info.bindingType = info.compositeModel.getBindingType(basicInfo.targetName);
        }
        if (basicInfo.eventName != null) {
            info.specialBindingType = OperationGenre.SOA_EDN;
        } else if (basicInfo.isLocal) {
            info.specialBindingType = "binding.local";
        }
        return info;
    }
}
