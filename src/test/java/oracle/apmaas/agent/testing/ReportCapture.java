package oracle.apmaas.agent.testing;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.stream.Collectors;

import org.junit.rules.ExternalResource;

import oracle.apmaas.agent.runtime.handler.BaseInvocationHandler;

/**
 * Collects the runtime's report lines during a test: {@code @Rule public ReportCapture reports = new ReportCapture();}
 */
public class ReportCapture extends ExternalResource {
    private final List<String> lines = new ArrayList<String>();
    private final Handler handler = new Handler() {
        @Override
        public void publish(LogRecord record) {
            synchronized (lines) {
                lines.add(record.getMessage());
            }
        }

        @Override
        public void flush() {
        }

        @Override
        public void close() {
        }
    };

    @Override
    protected void before() {
        BaseInvocationHandler.REPORT_LOGGER.addHandler(handler);
    }

    @Override
    protected void after() {
        BaseInvocationHandler.REPORT_LOGGER.removeHandler(handler);
    }

    public List<String> lines() {
        synchronized (lines) {
            return new ArrayList<String>(lines);
        }
    }

    /** the report lines holding all the given parts */
    public List<String> matching(String... parts) {
        return lines().stream().filter(l -> {
            for (String p : parts) {
                if (!l.contains(p)) {
                    return false;
                }
            }
            return true;
        }).collect(Collectors.toList());
    }

    /** the one report line holding all the given parts */
    public String single(String... parts) {
        List<String> found = matching(parts);
        if (found.size() != 1) {
            throw new AssertionError("expected one report line with " + String.join(", ", parts) + " in " + lines());
        }
        return found.get(0);
    }

    /** the value of a field (e.g. "id") in a report line */
    public static String field(String line, String name) {
        for (String part : line.split(" ")) {
            if (part.startsWith(name + "=")) {
                return part.substring(name.length() + 1);
            }
        }
        return null;
    }
}
