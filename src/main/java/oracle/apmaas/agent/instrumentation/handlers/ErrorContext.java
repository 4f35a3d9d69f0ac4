package oracle.apmaas.agent.instrumentation.handlers;

import java.lang.ref.SoftReference;

/**
 * The fault an observation ended with.
 */
public class ErrorContext {
    public final String faultClass;
    public final String faultCode;
    public final String faultMessage;
    private final SoftReference<Throwable> faultThrowable;

    public ErrorContext(Throwable t, String faultClass, String faultCode, String faultMessage) {
        this.faultThrowable = t != null ? new SoftReference<Throwable>(t) : null;
        this.faultClass = faultClass;
        this.faultCode = faultCode;
        this.faultMessage = faultMessage;
    }

    public SoftReference<Throwable> getFaultThrowable() {
        return faultThrowable;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(faultClass != null ? faultClass : "fault");
        if (faultCode != null) {
            sb.append(" [").append(faultCode).append(']');
        }
        if (faultMessage != null) {
            sb.append(": ").append(faultMessage);
        }
        return sb.toString();
    }
}
