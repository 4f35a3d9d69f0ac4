/*
 * Stand-in for MySQL Connector/J's I/O channel of a connection (com.mysql.jdbc.MysqlIO): it runs a statement's
 * SQL on its connection and reads the rows of the result.
 */
package com.mysql.jdbc;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

public class MysqlIO {
    private final Connection connection;

    public MysqlIO(Connection connection) {
        this.connection = connection;
    }

    /** runs the SQL for the statement; the result set is owned by the statement */
    public ResultSetImpl sqlQueryDirect(Statement callingStatement, String query) throws SQLException {
        return new ResultSetImpl(connection.createStatement().executeQuery(query), callingStatement);
    }

    /** the rows of a result, read to its end */
    public List<Object[]> readAllResults(ResultSetImpl results) throws SQLException {
        List<Object[]> rows = new ArrayList<Object[]>();
        int columns = results.getMetaData().getColumnCount();
        while (results.next()) {
            Object[] row = new Object[columns];
            for (int i = 0; i < columns; i++) {
                row[i] = results.getObject(i + 1);
            }
            rows.add(row);
        }
        return rows;
    }
}
