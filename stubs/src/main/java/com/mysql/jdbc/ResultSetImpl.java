/*
 * Stand-in for MySQL Connector/J's result set (com.mysql.jdbc.ResultSetImpl) around a real one, knowing the
 * statement that owns it (owningStatement).
 */
package com.mysql.jdbc;

import java.sql.ResultSet;
import java.sql.Statement;

import oracle.apmaas.stubs.jdbc.ResultSetDelegation;

public class ResultSetImpl implements ResultSetDelegation {
    private final ResultSet results;
    private final Statement owningStatement;

    public ResultSetImpl(ResultSet results, Statement owningStatement) {
        this.results = results;
        this.owningStatement = owningStatement;
    }

    @Override
    public ResultSet delegate() {
        return results;
    }

    @Override
    public Statement getStatement() {
        return owningStatement;
    }
}
