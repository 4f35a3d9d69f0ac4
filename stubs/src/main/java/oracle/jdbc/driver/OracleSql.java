/*
 * Stand-in for the Oracle JDBC driver's parsed SQL (oracle.jdbc.driver.OracleSql): the SQL as the application
 * wrote it, and as sent to the database with its '?' binds numbered (:1, :2, ...).
 */
package oracle.jdbc.driver;

public class OracleSql {
    private final String originalSql;
    private final String actualSql;

    public OracleSql(String sql) {
        originalSql = sql;
        StringBuilder actual = new StringBuilder();
        boolean quoted = false;
        int bind = 0;
        for (char c : sql.toCharArray()) {
            quoted ^= c == '\'';
            if (c == '?' && !quoted) {
                actual.append(':').append(++bind);
            } else {
                actual.append(c);
            }
        }
        actualSql = actual.toString();
    }
}
