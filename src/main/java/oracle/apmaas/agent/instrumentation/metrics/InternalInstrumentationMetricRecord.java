package oracle.apmaas.agent.instrumentation.metrics;

/**
 * Timings of one action run: when its pre- and post-processing started and ended.
 */
public class InternalInstrumentationMetricRecord {
    public final Class<?> actionClass;
    public long preProcessStart;
    public long preProcessEnd;
    public long postProcessStart;
    public long postProcessEnd;

    public InternalInstrumentationMetricRecord(Class<?> actionClass) {
        this.actionClass = actionClass;
    }
}
