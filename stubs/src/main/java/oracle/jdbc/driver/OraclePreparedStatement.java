/*
 * Stand-in for the Oracle JDBC driver's prepared statement (oracle.jdbc.driver.OraclePreparedStatement) around
 * a real one: its SQL is parsed when it is prepared.
 */
package oracle.jdbc.driver;

import java.sql.PreparedStatement;

import oracle.apmaas.stubs.jdbc.PreparedStatementDelegation;

public class OraclePreparedStatement extends OracleStatement implements PreparedStatementDelegation {

    public OraclePreparedStatement(PreparedStatement statement, String sql) {
        super(statement);
        sqlObject = new OracleSql(sql);
    }

    @Override
    public PreparedStatement delegate() {
        return (PreparedStatement) super.delegate();
    }
}
