package oracle.apmaas.agent.probe.jdbc.system;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeSet;
import java.util.WeakHashMap;
import java.util.logging.Level;
import java.util.regex.Pattern;

import oracle.apmaas.agent.instrumentation.actions.APMActionState;
import oracle.apmaas.agent.instrumentation.actions.APMAroundAction;
import oracle.apmaas.repackaged.com.oracle.diagnostics.instrumentor.instrumentation.LocalHolder;

/**
 * SQL and JDBC URL handling of the JDBC actions, and what they remember of statements between calls.
 */
public class JdbcUtils {

    /** the longest operation name */
    public static final int MAX_NAME_LENGTH = 1024;

    private static final Pattern STRING_LITERAL = Pattern.compile("'(?:[^']|'')*'");
    private static final Pattern NUMBER_LITERAL = Pattern.compile("(?<![\\w$.])\\d+(?:\\.\\d+)?(?:[eE][-+]?\\d+)?(?![\\w$])");
    private static final Pattern SPACES = Pattern.compile("\\s+");
    private static final Pattern INNER_FETCH = Pattern.compile("^[A-Z]*FETCH:");
    private static final char[] SQL_ID_DIGITS = "0123456789abcdfghjkmnpqrstuvwxyz".toCharArray();

    private static final Map<Object, PreparedStatementMetadata> PREPARED_STATEMENTS = weakMap();
    private static final Map<Object, Map> BATCH_PREPARED_STATEMENTS = weakMap();
    private static final Map<Object, Object> BATCH_STATEMENTS = weakMap();
    private static final Map<Integer, Integer> MYSQL_STATEMENTS = boundedMap(10000);
    private static final Map<Integer, String> MYSQL_JDBC_URLS = boundedMap(10000);

    /** values by hash key, the oldest dropped past a size */
    public static class SqlCache {
        private final Map<Integer, Object> values;

        public SqlCache(int maxSize) {
            values = boundedMap(maxSize);
        }

        public void cacheNormalizedSql(int key, Object value) {
            values.put(key, value);
        }

        public Object getNormalizedSql(int key) {
            return values.get(key);
        }
    }

    private static <K, V> Map<K, V> weakMap() {
        return Collections.synchronizedMap(new WeakHashMap<K, V>());
    }

    private static <K, V> Map<K, V> boundedMap(final int maxSize) {
        return Collections.synchronizedMap(new LinkedHashMap<K, V>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
                return size() > maxSize;
            }
        });
    }

    /** SQL and bound values of the prepared statements, by statement */
    public static Map<Object, PreparedStatementMetadata> getPreparedStatements() {
        return PREPARED_STATEMENTS;
    }

    /** the batches added to a prepared statement: by statement, a map of SQL to its metadata */
    public static Map<Object, Map> getBatchPreparedStatements() {
        return BATCH_PREPARED_STATEMENTS;
    }

    /** the SQL added to a statement's batch: by statement, a set of SQL */
    public static Map<Object, Object> getBatchStatements() {
        return BATCH_STATEMENTS;
    }

    /** the statement (hash) a MySQL I/O object (hash) runs */
    public static Map<Integer, Integer> getMySqlStatements() {
        return MYSQL_STATEMENTS;
    }

    /** the JDBC URL of a MySQL I/O or cursor object (hash) */
    public static Map<Integer, String> getMySqlJdbcUrls() {
        return MYSQL_JDBC_URLS;
    }

    /** the URL of the connection of the statement the action runs around, or null */
    public static String getUrlInternalImpl(LocalHolder holder, APMActionState state) {
        Object thiz = APMAroundAction.getThis(holder, state);
        try {
            return thiz instanceof Statement ? getUrl(((Statement) thiz).getConnection()) : null;
        } catch (SQLException e) {
            JdbcConstants.LOGGER.log(Level.FINE, "error retrieving url", e);
            return null;
        }
    }

    public static String getUrl(Connection connection) throws SQLException {
        return connection != null ? connection.getMetaData().getURL() : null;
    }

    /** the URL without its parameters (after ';' or '?') */
    public static String removeJdbcUrlParams(String jdbcUrl) {
        if (jdbcUrl == null) {
            return null;
        }
        for (int i = 0; i < jdbcUrl.length(); i++) {
            char c = jdbcUrl.charAt(i);
            if (c == ';' || c == '?') {
                return jdbcUrl.substring(0, i);
            }
        }
        return jdbcUrl;
    }

    /** the text cut to leave the given room in an operation name */
    public static String truncateJdbcString(String text, int room) {
        return truncate(text, MAX_NAME_LENGTH - room);
    }

    /** the SQL cut so that operation[sql]url fits an operation name */
    public static String truncateJdbcString(String sql, String url, String operation) {
        int room = (url != null ? url.length() : 0) + (operation != null ? operation.length() : 0) + 2;
        return truncate(sql, MAX_NAME_LENGTH - room);
    }

    private static String truncate(String text, int length) {
        if (text == null || text.length() <= length) {
            return text;
        }
        return length > 3 ? text.substring(0, length - 3) + "..." : text.substring(0, Math.max(0, length));
    }

    /** the SQL with its literals as '?' and its white space as single blanks */
    public static String normalize(String sql) {
        if (sql == null) {
            return null;
        }
        String normalized = STRING_LITERAL.matcher(sql).replaceAll("?");
        normalized = NUMBER_LITERAL.matcher(normalized).replaceAll("?");
        return SPACES.matcher(normalized).replaceAll(" ").trim();
    }

    /** the normalized SQL, cut to fit an operation name with the URL and operation given */
    public static String getNormalizedQuery(String sql, String url, String operation) {
        return truncateJdbcString(normalize(sql), url, operation);
    }

    /** the SQL of a fetch without its fetch marker */
    public static String stripInnerFetch(String sql) {
        return sql != null ? INNER_FETCH.matcher(sql).replaceFirst("") : null;
    }

    /** the statements of a batch, sorted, joined by "; " (null if none) */
    public static String getQueries(Collection<?> queries) {
        if (queries == null) {
            return null;
        }
        TreeSet<String> sorted = new TreeSet<String>();
        for (Object query : queries) {
            if (query != null) {
                sorted.add(query.toString());
            }
        }
        if (sorted.isEmpty()) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (String query : sorted) {
            sb.append(sb.length() > 0 ? "; " : "").append(query);
        }
        return sb.toString();
    }

    /**
     * The Oracle SQL id of a SQL text: the last 8 bytes of the MD5 of the text and a NUL, read as two
     * little-endian 32-bit words (high word first), in 13 base-32 digits.
     */
    public static String calculateSqlID(String sql) {
        if (sql == null) {
            return null;
        }
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            md5.update(sql.getBytes(StandardCharsets.UTF_8));
            byte[] d = md5.digest(new byte[] {0});
            long high = littleEndian(d, 8);
            long low = littleEndian(d, 12);
            long value = (high << 32) | low;
            char[] id = new char[13];
            for (int i = 12; i >= 0; i--) {
                id[i] = SQL_ID_DIGITS[(int) (value & 31)];
                value >>>= 5;
            }
            return new String(id);
        } catch (Exception e) {
            JdbcConstants.LOGGER.log(Level.FINE, "Cannot calculate the SQL id", e);
            return null;
        }
    }

    private static long littleEndian(byte[] b, int at) {
        return (b[at] & 0xffL) | (b[at + 1] & 0xffL) << 8 | (b[at + 2] & 0xffL) << 16 | (b[at + 3] & 0xffL) << 24;
    }
}
