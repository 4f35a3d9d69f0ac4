package oracle.apmaas.agent.instrumentation.metrics;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Counters of the agent's own work.
 */
public class ObservationMetricCollector {
    public static final AtomicLong browserInjectedCount = new AtomicLong();
    public static final AtomicLong browserFailureCount = new AtomicLong();
    public static final AtomicLong browserRequestProcessedCount = new AtomicLong();
    public static final AtomicLong browserExcludedDueConfigCount = new AtomicLong();
    public static final AtomicLong browserExcludedDueNonHtmlCount = new AtomicLong();
    public static final AtomicLong browserExcludedDueResetCount = new AtomicLong();
    public static final AtomicLong sqlIdCalculationCount = new AtomicLong();

    public static void incBrowserInjectedCount() {
        browserInjectedCount.incrementAndGet();
    }

    public static void incBrowserFailureCount() {
        browserFailureCount.incrementAndGet();
    }

    public static void incBrowserRequestProcessedCount() {
        browserRequestProcessedCount.incrementAndGet();
    }

    public static void incBrowserExcludedDueConfigCount() {
        browserExcludedDueConfigCount.incrementAndGet();
    }

    public static void incBrowserExcludedDueNonHtmlCount() {
        browserExcludedDueNonHtmlCount.incrementAndGet();
    }

    public static void incBrowserExcludedDueResetCount() {
        browserExcludedDueResetCount.incrementAndGet();
    }

    public static void incSqlIdCalculationCount() {
        sqlIdCalculationCount.incrementAndGet();
    }
}
