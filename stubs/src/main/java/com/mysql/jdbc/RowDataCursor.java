/*
 * Stand-in for MySQL Connector/J's server-side cursor over the rows of a result (com.mysql.jdbc.RowDataCursor):
 * it knows its result set (owner) and the I/O channel it fetches through (mysql).
 */
package com.mysql.jdbc;

import java.sql.SQLException;

public class RowDataCursor {
    private final ResultSetImpl owner;
    private final MysqlIO mysql;

    public RowDataCursor(ResultSetImpl owner, MysqlIO mysql) {
        this.owner = owner;
        this.mysql = mysql;
    }

    /** fetches the next row into the result set */
    public boolean next() throws SQLException {
        return owner.delegate().next();
    }
}
