package oracle.apmaas.agent.instrumentation.metrics;

import java.util.concurrent.atomic.AtomicLong;

import oracle.apmaas.agent.instrumentation.GlobalDefinitions;

/**
 * Measures the time the agent's own actions take, when enabled by setting.
 */
public class InternalInstrumentationMetricCollector {
    public static boolean enableInstrumentationMetric =
        GlobalDefinitions.getBoolean("oracle.apmaas.agent.enableInstrumentationMetric", false);

    /** nanoseconds spent in the actions so far */
    public static final AtomicLong totalActionTime = new AtomicLong();

    public static void updatePreProcessStart(InternalInstrumentationMetricRecord record) {
        record.preProcessStart = System.nanoTime();
    }

    public static void updatePreProcessEnd(InternalInstrumentationMetricRecord record) {
        record.preProcessEnd = System.nanoTime();
        totalActionTime.addAndGet(record.preProcessEnd - record.preProcessStart);
    }

    public static void updatePostProcessStart(InternalInstrumentationMetricRecord record) {
        record.postProcessStart = System.nanoTime();
    }

    public static void updatePostProcessEnd(InternalInstrumentationMetricRecord record) {
        record.postProcessEnd = System.nanoTime();
        totalActionTime.addAndGet(record.postProcessEnd - record.postProcessStart);
    }
}
