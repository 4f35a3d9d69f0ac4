/*
 * Stand-in for the Oracle JDBC driver's wrapper handed to applications (oracle.jdbc.driver.OracleStatementWrapper)
 * around its statement (field statement).
 */
package oracle.jdbc.driver;

import java.sql.Statement;

import oracle.apmaas.stubs.jdbc.StatementDelegation;

public class OracleStatementWrapper implements StatementDelegation {
    private final OracleStatement statement;

    public OracleStatementWrapper(OracleStatement statement) {
        this.statement = statement;
    }

    @Override
    public Statement delegate() {
        return statement;
    }
}
