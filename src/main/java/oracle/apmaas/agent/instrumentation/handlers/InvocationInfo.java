package oracle.apmaas.agent.instrumentation.handlers;

import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;

import oracle.apmaas.agent.instrumentation.definition.OperationGenre;

/**
 * One observation: what an action found out about a call, handed to the runtime through an
 * {@link InvocationHandler}.
 */
public class InvocationInfo implements Cloneable {

    /** marks the requests of a synthetic test on the current thread (1) */
    public static final ThreadLocal<Byte> threadLocalDyeConfig = new ThreadLocal<Byte>();

    public String operationName;
    public String operationGenre;
    public Object operationId;
    public ProcessingMode processingMode;

    public String deploymentName;
    public String deploymentFileName;
    public String additionalDeploymentInfo;
    public String deploymentType;
    public Object deploymentId;
    public Object deploymentIdKey;
    public Object dyeConfig;

    public String targetHost;
    public String targetPort;

    public boolean isAsynchronousCall;
    public boolean isSynchronousCall;
    /** kept by the runtime: set while an outbound call of this observation is open */
    public boolean hasUnfinishedOutboundCall;
    /** kept by the runtime: the state of the thread the observation started on, until it ends */
    public Object flowState;
    public boolean unknownOperationName;
    public String newOperationName;
    public String instanceDetails;

    public long startTime;
    public long startTimeOverride;
    public long endTimeOverride;

    public InvocationInfo rootInfo;
    /** for an outbound observation: the observation it was made from */
    public InvocationInfo inboundInvInfo;
    /** the {@link PropagationInfo} linking this observation to its caller */
    public Object propagationInfoRef;
    public Object requestTypeRootInfoKey;
    public Map<HttpURLConnection, InvocationInfo> monitoredHttpURLConnections;

    private ErrorContext errorContext;
    private Map<String, Object> attributes = new HashMap<String, Object>();

    public InvocationInfo() {
        this(OperationGenre.UNKNOWN);
    }

    public InvocationInfo(String operationGenre) {
        this.operationGenre = operationGenre;
    }

    public Object get(String key) {
        return attributes.get(key);
    }

    public void put(String key, Object value) {
        attributes.put(key, value);
    }

    public void addFaultContext(Throwable t) {
        if (t != null) {
            errorContext = new ErrorContext(t, t.getClass().getName(), null, t.getMessage());
        }
    }

    public void addFaultContext(Throwable t, String code) {
        if (t != null || code != null) {
            errorContext = new ErrorContext(t, t != null ? t.getClass().getName() : null, code, t != null ? t.getMessage() : null);
        }
    }

    public void addFaultContext(String faultClass, String code, String message) {
        errorContext = new ErrorContext(null, faultClass, code, message);
    }

    public void addFaultContext(String code) {
        addFaultContext(null, code);
    }

    /** marks the observation as faulted without details */
    public void addFaultContext(boolean fault) {
        if (fault && errorContext == null) {
            errorContext = new ErrorContext(null, null, null, null);
        }
    }

    /** takes over the fault of another observation (e.g. the response of this request) */
    public void shallowCopyFaultContext(InvocationInfo from) {
        if (from != null && from.errorContext != null) {
            errorContext = from.errorContext;
        }
    }

    public ErrorContext getErrorContext() {
        return errorContext;
    }

    public void appendInstanceDetails(String details) {
        instanceDetails = instanceDetails == null ? details : instanceDetails + "," + details;
    }

    public void markUnknownOperationName() {
        unknownOperationName = true;
    }

    @Override
    public InvocationInfo clone() {
        try {
            InvocationInfo copy = (InvocationInfo) super.clone();
            copy.attributes = new HashMap<String, Object>(attributes);
            copy.flowState = null;
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }
}
