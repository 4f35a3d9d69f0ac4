/*
 * Not a stand-in itself: passes every java.sql.Statement call on to a real one, for the driver stand-ins
 * (com.mysql.jdbc.*, oracle.jdbc.driver.*) that keep their own fields around a real driver's object.
 */
package oracle.apmaas.stubs.jdbc;

import java.sql.SQLException;

public interface StatementDelegation extends java.sql.Statement {
    /** the Statement calls are passed on to */
    java.sql.Statement delegate();
    default void addBatch(String a0) throws SQLException { delegate().addBatch(a0); }
    default void cancel() throws SQLException { delegate().cancel(); }
    default void clearBatch() throws SQLException { delegate().clearBatch(); }
    default void clearWarnings() throws SQLException { delegate().clearWarnings(); }
    default void close() throws SQLException { delegate().close(); }
    default void closeOnCompletion() throws SQLException { delegate().closeOnCompletion(); }
    default boolean execute(String a0, int[] a1) throws SQLException { return delegate().execute(a0, a1); }
    default boolean execute(String a0, String[] a1) throws SQLException { return delegate().execute(a0, a1); }
    default boolean execute(String a0, int a1) throws SQLException { return delegate().execute(a0, a1); }
    default boolean execute(String a0) throws SQLException { return delegate().execute(a0); }
    default int[] executeBatch() throws SQLException { return delegate().executeBatch(); }
    default java.sql.ResultSet executeQuery(String a0) throws SQLException { return delegate().executeQuery(a0); }
    default int executeUpdate(String a0, int[] a1) throws SQLException { return delegate().executeUpdate(a0, a1); }
    default int executeUpdate(String a0, String[] a1) throws SQLException { return delegate().executeUpdate(a0, a1); }
    default int executeUpdate(String a0, int a1) throws SQLException { return delegate().executeUpdate(a0, a1); }
    default int executeUpdate(String a0) throws SQLException { return delegate().executeUpdate(a0); }
    default java.sql.Connection getConnection() throws SQLException { return delegate().getConnection(); }
    default int getFetchDirection() throws SQLException { return delegate().getFetchDirection(); }
    default int getFetchSize() throws SQLException { return delegate().getFetchSize(); }
    default java.sql.ResultSet getGeneratedKeys() throws SQLException { return delegate().getGeneratedKeys(); }
    default int getMaxFieldSize() throws SQLException { return delegate().getMaxFieldSize(); }
    default int getMaxRows() throws SQLException { return delegate().getMaxRows(); }
    default boolean getMoreResults() throws SQLException { return delegate().getMoreResults(); }
    default boolean getMoreResults(int a0) throws SQLException { return delegate().getMoreResults(a0); }
    default int getQueryTimeout() throws SQLException { return delegate().getQueryTimeout(); }
    default java.sql.ResultSet getResultSet() throws SQLException { return delegate().getResultSet(); }
    default int getResultSetConcurrency() throws SQLException { return delegate().getResultSetConcurrency(); }
    default int getResultSetHoldability() throws SQLException { return delegate().getResultSetHoldability(); }
    default int getResultSetType() throws SQLException { return delegate().getResultSetType(); }
    default int getUpdateCount() throws SQLException { return delegate().getUpdateCount(); }
    default java.sql.SQLWarning getWarnings() throws SQLException { return delegate().getWarnings(); }
    default boolean isCloseOnCompletion() throws SQLException { return delegate().isCloseOnCompletion(); }
    default boolean isClosed() throws SQLException { return delegate().isClosed(); }
    default boolean isPoolable() throws SQLException { return delegate().isPoolable(); }
    default boolean isWrapperFor(Class<?> a0) throws SQLException { return delegate().isWrapperFor(a0); }
    default void setCursorName(String a0) throws SQLException { delegate().setCursorName(a0); }
    default void setEscapeProcessing(boolean a0) throws SQLException { delegate().setEscapeProcessing(a0); }
    default void setFetchDirection(int a0) throws SQLException { delegate().setFetchDirection(a0); }
    default void setFetchSize(int a0) throws SQLException { delegate().setFetchSize(a0); }
    default void setMaxFieldSize(int a0) throws SQLException { delegate().setMaxFieldSize(a0); }
    default void setMaxRows(int a0) throws SQLException { delegate().setMaxRows(a0); }
    default void setPoolable(boolean a0) throws SQLException { delegate().setPoolable(a0); }
    default void setQueryTimeout(int a0) throws SQLException { delegate().setQueryTimeout(a0); }
    default <T> T unwrap(Class<T> a0) throws SQLException { return delegate().unwrap(a0); }
}
