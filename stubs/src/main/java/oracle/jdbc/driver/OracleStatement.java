/*
 * Stand-in for the Oracle JDBC driver's statement (oracle.jdbc.driver.OracleStatement) around a real statement:
 * it keeps the SQL it last ran (sqlObject) and the SQL added to its batch (m_batchItems).
 */
package oracle.jdbc.driver;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import oracle.apmaas.stubs.jdbc.StatementDelegation;

public class OracleStatement implements StatementDelegation {
    private final Statement statement;
    OracleSql sqlObject;
    private final List<String> m_batchItems = new ArrayList<String>();

    public OracleStatement(Statement statement) {
        this.statement = statement;
    }

    @Override
    public Statement delegate() {
        return statement;
    }

    @Override
    public boolean execute(String sql) throws SQLException {
        sqlObject = new OracleSql(sql);
        return statement.execute(sql);
    }

    @Override
    public ResultSet executeQuery(String sql) throws SQLException {
        sqlObject = new OracleSql(sql);
        return statement.executeQuery(sql);
    }

    @Override
    public int executeUpdate(String sql) throws SQLException {
        sqlObject = new OracleSql(sql);
        return statement.executeUpdate(sql);
    }

    @Override
    public void addBatch(String sql) throws SQLException {
        statement.addBatch(sql);
        m_batchItems.add(sql);
    }

    @Override
    public void clearBatch() throws SQLException {
        statement.clearBatch();
        m_batchItems.clear();
    }

    @Override
    public int[] executeBatch() throws SQLException {
        try {
            return statement.executeBatch();
        } finally {
            m_batchItems.clear();
        }
    }
}
