/*
 * Not a stand-in itself: passes every java.sql.PreparedStatement call on to a real one, for the driver stand-ins
 * (com.mysql.jdbc.*, oracle.jdbc.driver.*) that keep their own fields around a real driver's object.
 */
package oracle.apmaas.stubs.jdbc;

import java.sql.SQLException;

public interface PreparedStatementDelegation extends java.sql.PreparedStatement, StatementDelegation {
    /** the PreparedStatement calls are passed on to */
    java.sql.PreparedStatement delegate();
    default void addBatch() throws SQLException { delegate().addBatch(); }
    default void clearParameters() throws SQLException { delegate().clearParameters(); }
    default boolean execute() throws SQLException { return delegate().execute(); }
    default java.sql.ResultSet executeQuery() throws SQLException { return delegate().executeQuery(); }
    default int executeUpdate() throws SQLException { return delegate().executeUpdate(); }
    default java.sql.ResultSetMetaData getMetaData() throws SQLException { return delegate().getMetaData(); }
    default java.sql.ParameterMetaData getParameterMetaData() throws SQLException { return delegate().getParameterMetaData(); }
    default void setArray(int a0, java.sql.Array a1) throws SQLException { delegate().setArray(a0, a1); }
    default void setAsciiStream(int a0, java.io.InputStream a1, int a2) throws SQLException { delegate().setAsciiStream(a0, a1, a2); }
    default void setAsciiStream(int a0, java.io.InputStream a1, long a2) throws SQLException { delegate().setAsciiStream(a0, a1, a2); }
    default void setAsciiStream(int a0, java.io.InputStream a1) throws SQLException { delegate().setAsciiStream(a0, a1); }
    default void setBigDecimal(int a0, java.math.BigDecimal a1) throws SQLException { delegate().setBigDecimal(a0, a1); }
    default void setBinaryStream(int a0, java.io.InputStream a1, int a2) throws SQLException { delegate().setBinaryStream(a0, a1, a2); }
    default void setBinaryStream(int a0, java.io.InputStream a1, long a2) throws SQLException { delegate().setBinaryStream(a0, a1, a2); }
    default void setBinaryStream(int a0, java.io.InputStream a1) throws SQLException { delegate().setBinaryStream(a0, a1); }
    default void setBlob(int a0, java.io.InputStream a1, long a2) throws SQLException { delegate().setBlob(a0, a1, a2); }
    default void setBlob(int a0, java.io.InputStream a1) throws SQLException { delegate().setBlob(a0, a1); }
    default void setBlob(int a0, java.sql.Blob a1) throws SQLException { delegate().setBlob(a0, a1); }
    default void setBoolean(int a0, boolean a1) throws SQLException { delegate().setBoolean(a0, a1); }
    default void setByte(int a0, byte a1) throws SQLException { delegate().setByte(a0, a1); }
    default void setBytes(int a0, byte[] a1) throws SQLException { delegate().setBytes(a0, a1); }
    default void setCharacterStream(int a0, java.io.Reader a1, int a2) throws SQLException { delegate().setCharacterStream(a0, a1, a2); }
    default void setCharacterStream(int a0, java.io.Reader a1, long a2) throws SQLException { delegate().setCharacterStream(a0, a1, a2); }
    default void setCharacterStream(int a0, java.io.Reader a1) throws SQLException { delegate().setCharacterStream(a0, a1); }
    default void setClob(int a0, java.io.Reader a1, long a2) throws SQLException { delegate().setClob(a0, a1, a2); }
    default void setClob(int a0, java.io.Reader a1) throws SQLException { delegate().setClob(a0, a1); }
    default void setClob(int a0, java.sql.Clob a1) throws SQLException { delegate().setClob(a0, a1); }
    default void setDate(int a0, java.sql.Date a1, java.util.Calendar a2) throws SQLException { delegate().setDate(a0, a1, a2); }
    default void setDate(int a0, java.sql.Date a1) throws SQLException { delegate().setDate(a0, a1); }
    default void setDouble(int a0, double a1) throws SQLException { delegate().setDouble(a0, a1); }
    default void setFloat(int a0, float a1) throws SQLException { delegate().setFloat(a0, a1); }
    default void setInt(int a0, int a1) throws SQLException { delegate().setInt(a0, a1); }
    default void setLong(int a0, long a1) throws SQLException { delegate().setLong(a0, a1); }
    default void setNCharacterStream(int a0, java.io.Reader a1, long a2) throws SQLException { delegate().setNCharacterStream(a0, a1, a2); }
    default void setNCharacterStream(int a0, java.io.Reader a1) throws SQLException { delegate().setNCharacterStream(a0, a1); }
    default void setNClob(int a0, java.io.Reader a1, long a2) throws SQLException { delegate().setNClob(a0, a1, a2); }
    default void setNClob(int a0, java.io.Reader a1) throws SQLException { delegate().setNClob(a0, a1); }
    default void setNClob(int a0, java.sql.NClob a1) throws SQLException { delegate().setNClob(a0, a1); }
    default void setNString(int a0, String a1) throws SQLException { delegate().setNString(a0, a1); }
    default void setNull(int a0, int a1, String a2) throws SQLException { delegate().setNull(a0, a1, a2); }
    default void setNull(int a0, int a1) throws SQLException { delegate().setNull(a0, a1); }
    default void setObject(int a0, Object a1, int a2, int a3) throws SQLException { delegate().setObject(a0, a1, a2, a3); }
    default void setObject(int a0, Object a1, int a2) throws SQLException { delegate().setObject(a0, a1, a2); }
    default void setObject(int a0, Object a1) throws SQLException { delegate().setObject(a0, a1); }
    default void setRef(int a0, java.sql.Ref a1) throws SQLException { delegate().setRef(a0, a1); }
    default void setRowId(int a0, java.sql.RowId a1) throws SQLException { delegate().setRowId(a0, a1); }
    default void setSQLXML(int a0, java.sql.SQLXML a1) throws SQLException { delegate().setSQLXML(a0, a1); }
    default void setShort(int a0, short a1) throws SQLException { delegate().setShort(a0, a1); }
    default void setString(int a0, String a1) throws SQLException { delegate().setString(a0, a1); }
    default void setTime(int a0, java.sql.Time a1, java.util.Calendar a2) throws SQLException { delegate().setTime(a0, a1, a2); }
    default void setTime(int a0, java.sql.Time a1) throws SQLException { delegate().setTime(a0, a1); }
    default void setTimestamp(int a0, java.sql.Timestamp a1, java.util.Calendar a2) throws SQLException { delegate().setTimestamp(a0, a1, a2); }
    default void setTimestamp(int a0, java.sql.Timestamp a1) throws SQLException { delegate().setTimestamp(a0, a1); }
    default void setURL(int a0, java.net.URL a1) throws SQLException { delegate().setURL(a0, a1); }
    default void setUnicodeStream(int a0, java.io.InputStream a1, int a2) throws SQLException { delegate().setUnicodeStream(a0, a1, a2); }
}
