package oracle.apmaas.agent.probe.jaxrs.system;

import oracle.apmaas.agent.instrumentation.definition.OperationGenre;
import oracle.apmaas.agent.instrumentation.handlers.ErrorContext;
import oracle.apmaas.agent.instrumentation.handlers.InvocationInfo;
import oracle.apmaas.agent.instrumentation.handlers.ProcessingMode;

public class JaxrsInvocationInfo extends InvocationInfo {

    /** the call failed (the fault is reported even without details) */
    public boolean isFault;
    /** the resource is excluded: no observation is made for it */
    public boolean ignoreService;
    /** set by the runtime once the inbound observation has started */
    public boolean processedStart;

    private boolean alreadyHandleEnd;
    private int subServiceDepth;

    /** the server side observation of a request */
    public JaxrsInvocationInfo() {
        this(null, ProcessingMode.Inbound);
    }

    public JaxrsInvocationInfo(String operationName, ProcessingMode processingMode) {
        super(OperationGenre.JAXRS);
        this.operationName = operationName;
        this.processingMode = processingMode;
    }

    public boolean isAlreadyHandleEnd() {
        return alreadyHandleEnd;
    }

    public void setAlreadyHandleEnd(boolean alreadyHandleEnd) {
        this.alreadyHandleEnd = alreadyHandleEnd;
    }

    /** the number of sub-resource steps entered so far for the request */
    public int getSubServiceDepth() {
        return subServiceDepth;
    }

    public void increaseSubServiceDepth() {
        subServiceDepth++;
    }

    public boolean notInSubServiceMode() {
        return subServiceDepth == 0;
    }

    /** the first sub-resource locator of the request stands for the request itself */
    public boolean isRootService() {
        return subServiceDepth == 1;
    }

    @Override
    public ErrorContext getErrorContext() {
        addFaultContext(isFault);
        return super.getErrorContext();
    }
}
