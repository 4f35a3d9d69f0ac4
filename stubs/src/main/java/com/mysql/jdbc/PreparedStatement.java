/*
 * Stand-in for MySQL Connector/J's prepared statement (com.mysql.jdbc.PreparedStatement) around a real one,
 * keeping the SQL it was prepared with (originalSql).
 */
package com.mysql.jdbc;

import java.sql.ResultSet;
import java.sql.SQLException;

import oracle.apmaas.stubs.jdbc.PreparedStatementDelegation;

public class PreparedStatement implements PreparedStatementDelegation {
    private final java.sql.PreparedStatement statement;
    private final String originalSql;

    public PreparedStatement(java.sql.Connection connection, String sql) throws SQLException {
        this.statement = connection.prepareStatement(sql);
        this.originalSql = sql;
    }

    @Override
    public java.sql.PreparedStatement delegate() {
        return statement;
    }

    /** the rows come through a cursor over a result this statement owns */
    @Override
    public ResultSet executeQuery() throws SQLException {
        return new ResultSetImpl(statement.executeQuery(), this);
    }
}
