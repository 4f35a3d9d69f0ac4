/*
 * Not a stand-in itself: passes every java.sql.ResultSet call on to a real one, for the driver stand-ins
 * (com.mysql.jdbc.*, oracle.jdbc.driver.*) that keep their own fields around a real driver's object.
 */
package oracle.apmaas.stubs.jdbc;

import java.sql.SQLException;

public interface ResultSetDelegation extends java.sql.ResultSet {
    /** the ResultSet calls are passed on to */
    java.sql.ResultSet delegate();
    default boolean absolute(int a0) throws SQLException { return delegate().absolute(a0); }
    default void afterLast() throws SQLException { delegate().afterLast(); }
    default void beforeFirst() throws SQLException { delegate().beforeFirst(); }
    default void cancelRowUpdates() throws SQLException { delegate().cancelRowUpdates(); }
    default void clearWarnings() throws SQLException { delegate().clearWarnings(); }
    default void close() throws SQLException { delegate().close(); }
    default void deleteRow() throws SQLException { delegate().deleteRow(); }
    default int findColumn(String a0) throws SQLException { return delegate().findColumn(a0); }
    default boolean first() throws SQLException { return delegate().first(); }
    default java.sql.Array getArray(String a0) throws SQLException { return delegate().getArray(a0); }
    default java.sql.Array getArray(int a0) throws SQLException { return delegate().getArray(a0); }
    default java.io.InputStream getAsciiStream(String a0) throws SQLException { return delegate().getAsciiStream(a0); }
    default java.io.InputStream getAsciiStream(int a0) throws SQLException { return delegate().getAsciiStream(a0); }
    default java.math.BigDecimal getBigDecimal(String a0, int a1) throws SQLException { return delegate().getBigDecimal(a0, a1); }
    default java.math.BigDecimal getBigDecimal(String a0) throws SQLException { return delegate().getBigDecimal(a0); }
    default java.math.BigDecimal getBigDecimal(int a0, int a1) throws SQLException { return delegate().getBigDecimal(a0, a1); }
    default java.math.BigDecimal getBigDecimal(int a0) throws SQLException { return delegate().getBigDecimal(a0); }
    default java.io.InputStream getBinaryStream(String a0) throws SQLException { return delegate().getBinaryStream(a0); }
    default java.io.InputStream getBinaryStream(int a0) throws SQLException { return delegate().getBinaryStream(a0); }
    default java.sql.Blob getBlob(String a0) throws SQLException { return delegate().getBlob(a0); }
    default java.sql.Blob getBlob(int a0) throws SQLException { return delegate().getBlob(a0); }
    default boolean getBoolean(String a0) throws SQLException { return delegate().getBoolean(a0); }
    default boolean getBoolean(int a0) throws SQLException { return delegate().getBoolean(a0); }
    default byte getByte(String a0) throws SQLException { return delegate().getByte(a0); }
    default byte getByte(int a0) throws SQLException { return delegate().getByte(a0); }
    default byte[] getBytes(String a0) throws SQLException { return delegate().getBytes(a0); }
    default byte[] getBytes(int a0) throws SQLException { return delegate().getBytes(a0); }
    default java.io.Reader getCharacterStream(String a0) throws SQLException { return delegate().getCharacterStream(a0); }
    default java.io.Reader getCharacterStream(int a0) throws SQLException { return delegate().getCharacterStream(a0); }
    default java.sql.Clob getClob(String a0) throws SQLException { return delegate().getClob(a0); }
    default java.sql.Clob getClob(int a0) throws SQLException { return delegate().getClob(a0); }
    default int getConcurrency() throws SQLException { return delegate().getConcurrency(); }
    default String getCursorName() throws SQLException { return delegate().getCursorName(); }
    default java.sql.Date getDate(String a0, java.util.Calendar a1) throws SQLException { return delegate().getDate(a0, a1); }
    default java.sql.Date getDate(String a0) throws SQLException { return delegate().getDate(a0); }
    default java.sql.Date getDate(int a0, java.util.Calendar a1) throws SQLException { return delegate().getDate(a0, a1); }
    default java.sql.Date getDate(int a0) throws SQLException { return delegate().getDate(a0); }
    default double getDouble(String a0) throws SQLException { return delegate().getDouble(a0); }
    default double getDouble(int a0) throws SQLException { return delegate().getDouble(a0); }
    default int getFetchDirection() throws SQLException { return delegate().getFetchDirection(); }
    default int getFetchSize() throws SQLException { return delegate().getFetchSize(); }
    default float getFloat(String a0) throws SQLException { return delegate().getFloat(a0); }
    default float getFloat(int a0) throws SQLException { return delegate().getFloat(a0); }
    default int getHoldability() throws SQLException { return delegate().getHoldability(); }
    default int getInt(String a0) throws SQLException { return delegate().getInt(a0); }
    default int getInt(int a0) throws SQLException { return delegate().getInt(a0); }
    default long getLong(String a0) throws SQLException { return delegate().getLong(a0); }
    default long getLong(int a0) throws SQLException { return delegate().getLong(a0); }
    default java.sql.ResultSetMetaData getMetaData() throws SQLException { return delegate().getMetaData(); }
    default java.io.Reader getNCharacterStream(String a0) throws SQLException { return delegate().getNCharacterStream(a0); }
    default java.io.Reader getNCharacterStream(int a0) throws SQLException { return delegate().getNCharacterStream(a0); }
    default java.sql.NClob getNClob(String a0) throws SQLException { return delegate().getNClob(a0); }
    default java.sql.NClob getNClob(int a0) throws SQLException { return delegate().getNClob(a0); }
    default String getNString(String a0) throws SQLException { return delegate().getNString(a0); }
    default String getNString(int a0) throws SQLException { return delegate().getNString(a0); }
    default <T> T getObject(String a0, Class<T> a1) throws SQLException { return delegate().getObject(a0, a1); }
    default Object getObject(String a0, java.util.Map<String, Class<?>> a1) throws SQLException { return delegate().getObject(a0, a1); }
    default Object getObject(String a0) throws SQLException { return delegate().getObject(a0); }
    default <T> T getObject(int a0, Class<T> a1) throws SQLException { return delegate().getObject(a0, a1); }
    default Object getObject(int a0, java.util.Map<String, Class<?>> a1) throws SQLException { return delegate().getObject(a0, a1); }
    default Object getObject(int a0) throws SQLException { return delegate().getObject(a0); }
    default java.sql.Ref getRef(String a0) throws SQLException { return delegate().getRef(a0); }
    default java.sql.Ref getRef(int a0) throws SQLException { return delegate().getRef(a0); }
    default int getRow() throws SQLException { return delegate().getRow(); }
    default java.sql.RowId getRowId(String a0) throws SQLException { return delegate().getRowId(a0); }
    default java.sql.RowId getRowId(int a0) throws SQLException { return delegate().getRowId(a0); }
    default java.sql.SQLXML getSQLXML(String a0) throws SQLException { return delegate().getSQLXML(a0); }
    default java.sql.SQLXML getSQLXML(int a0) throws SQLException { return delegate().getSQLXML(a0); }
    default short getShort(String a0) throws SQLException { return delegate().getShort(a0); }
    default short getShort(int a0) throws SQLException { return delegate().getShort(a0); }
    default java.sql.Statement getStatement() throws SQLException { return delegate().getStatement(); }
    default String getString(String a0) throws SQLException { return delegate().getString(a0); }
    default String getString(int a0) throws SQLException { return delegate().getString(a0); }
    default java.sql.Time getTime(String a0, java.util.Calendar a1) throws SQLException { return delegate().getTime(a0, a1); }
    default java.sql.Time getTime(String a0) throws SQLException { return delegate().getTime(a0); }
    default java.sql.Time getTime(int a0, java.util.Calendar a1) throws SQLException { return delegate().getTime(a0, a1); }
    default java.sql.Time getTime(int a0) throws SQLException { return delegate().getTime(a0); }
    default java.sql.Timestamp getTimestamp(String a0, java.util.Calendar a1) throws SQLException { return delegate().getTimestamp(a0, a1); }
    default java.sql.Timestamp getTimestamp(String a0) throws SQLException { return delegate().getTimestamp(a0); }
    default java.sql.Timestamp getTimestamp(int a0, java.util.Calendar a1) throws SQLException { return delegate().getTimestamp(a0, a1); }
    default java.sql.Timestamp getTimestamp(int a0) throws SQLException { return delegate().getTimestamp(a0); }
    default int getType() throws SQLException { return delegate().getType(); }
    default java.net.URL getURL(String a0) throws SQLException { return delegate().getURL(a0); }
    default java.net.URL getURL(int a0) throws SQLException { return delegate().getURL(a0); }
    default java.io.InputStream getUnicodeStream(String a0) throws SQLException { return delegate().getUnicodeStream(a0); }
    default java.io.InputStream getUnicodeStream(int a0) throws SQLException { return delegate().getUnicodeStream(a0); }
    default java.sql.SQLWarning getWarnings() throws SQLException { return delegate().getWarnings(); }
    default void insertRow() throws SQLException { delegate().insertRow(); }
    default boolean isAfterLast() throws SQLException { return delegate().isAfterLast(); }
    default boolean isBeforeFirst() throws SQLException { return delegate().isBeforeFirst(); }
    default boolean isClosed() throws SQLException { return delegate().isClosed(); }
    default boolean isFirst() throws SQLException { return delegate().isFirst(); }
    default boolean isLast() throws SQLException { return delegate().isLast(); }
    default boolean isWrapperFor(Class<?> a0) throws SQLException { return delegate().isWrapperFor(a0); }
    default boolean last() throws SQLException { return delegate().last(); }
    default void moveToCurrentRow() throws SQLException { delegate().moveToCurrentRow(); }
    default void moveToInsertRow() throws SQLException { delegate().moveToInsertRow(); }
    default boolean next() throws SQLException { return delegate().next(); }
    default boolean previous() throws SQLException { return delegate().previous(); }
    default void refreshRow() throws SQLException { delegate().refreshRow(); }
    default boolean relative(int a0) throws SQLException { return delegate().relative(a0); }
    default boolean rowDeleted() throws SQLException { return delegate().rowDeleted(); }
    default boolean rowInserted() throws SQLException { return delegate().rowInserted(); }
    default boolean rowUpdated() throws SQLException { return delegate().rowUpdated(); }
    default void setFetchDirection(int a0) throws SQLException { delegate().setFetchDirection(a0); }
    default void setFetchSize(int a0) throws SQLException { delegate().setFetchSize(a0); }
    default <T> T unwrap(Class<T> a0) throws SQLException { return delegate().unwrap(a0); }
    default void updateArray(String a0, java.sql.Array a1) throws SQLException { delegate().updateArray(a0, a1); }
    default void updateArray(int a0, java.sql.Array a1) throws SQLException { delegate().updateArray(a0, a1); }
    default void updateAsciiStream(String a0, java.io.InputStream a1, int a2) throws SQLException { delegate().updateAsciiStream(a0, a1, a2); }
    default void updateAsciiStream(String a0, java.io.InputStream a1, long a2) throws SQLException { delegate().updateAsciiStream(a0, a1, a2); }
    default void updateAsciiStream(String a0, java.io.InputStream a1) throws SQLException { delegate().updateAsciiStream(a0, a1); }
    default void updateAsciiStream(int a0, java.io.InputStream a1, int a2) throws SQLException { delegate().updateAsciiStream(a0, a1, a2); }
    default void updateAsciiStream(int a0, java.io.InputStream a1, long a2) throws SQLException { delegate().updateAsciiStream(a0, a1, a2); }
    default void updateAsciiStream(int a0, java.io.InputStream a1) throws SQLException { delegate().updateAsciiStream(a0, a1); }
    default void updateBigDecimal(String a0, java.math.BigDecimal a1) throws SQLException { delegate().updateBigDecimal(a0, a1); }
    default void updateBigDecimal(int a0, java.math.BigDecimal a1) throws SQLException { delegate().updateBigDecimal(a0, a1); }
    default void updateBinaryStream(String a0, java.io.InputStream a1, int a2) throws SQLException { delegate().updateBinaryStream(a0, a1, a2); }
    default void updateBinaryStream(String a0, java.io.InputStream a1, long a2) throws SQLException { delegate().updateBinaryStream(a0, a1, a2); }
    default void updateBinaryStream(String a0, java.io.InputStream a1) throws SQLException { delegate().updateBinaryStream(a0, a1); }
    default void updateBinaryStream(int a0, java.io.InputStream a1, int a2) throws SQLException { delegate().updateBinaryStream(a0, a1, a2); }
    default void updateBinaryStream(int a0, java.io.InputStream a1, long a2) throws SQLException { delegate().updateBinaryStream(a0, a1, a2); }
    default void updateBinaryStream(int a0, java.io.InputStream a1) throws SQLException { delegate().updateBinaryStream(a0, a1); }
    default void updateBlob(String a0, java.io.InputStream a1, long a2) throws SQLException { delegate().updateBlob(a0, a1, a2); }
    default void updateBlob(String a0, java.io.InputStream a1) throws SQLException { delegate().updateBlob(a0, a1); }
    default void updateBlob(String a0, java.sql.Blob a1) throws SQLException { delegate().updateBlob(a0, a1); }
    default void updateBlob(int a0, java.io.InputStream a1, long a2) throws SQLException { delegate().updateBlob(a0, a1, a2); }
    default void updateBlob(int a0, java.io.InputStream a1) throws SQLException { delegate().updateBlob(a0, a1); }
    default void updateBlob(int a0, java.sql.Blob a1) throws SQLException { delegate().updateBlob(a0, a1); }
    default void updateBoolean(String a0, boolean a1) throws SQLException { delegate().updateBoolean(a0, a1); }
    default void updateBoolean(int a0, boolean a1) throws SQLException { delegate().updateBoolean(a0, a1); }
    default void updateByte(String a0, byte a1) throws SQLException { delegate().updateByte(a0, a1); }
    default void updateByte(int a0, byte a1) throws SQLException { delegate().updateByte(a0, a1); }
    default void updateBytes(String a0, byte[] a1) throws SQLException { delegate().updateBytes(a0, a1); }
    default void updateBytes(int a0, byte[] a1) throws SQLException { delegate().updateBytes(a0, a1); }
    default void updateCharacterStream(String a0, java.io.Reader a1, int a2) throws SQLException { delegate().updateCharacterStream(a0, a1, a2); }
    default void updateCharacterStream(String a0, java.io.Reader a1, long a2) throws SQLException { delegate().updateCharacterStream(a0, a1, a2); }
    default void updateCharacterStream(String a0, java.io.Reader a1) throws SQLException { delegate().updateCharacterStream(a0, a1); }
    default void updateCharacterStream(int a0, java.io.Reader a1, int a2) throws SQLException { delegate().updateCharacterStream(a0, a1, a2); }
    default void updateCharacterStream(int a0, java.io.Reader a1, long a2) throws SQLException { delegate().updateCharacterStream(a0, a1, a2); }
    default void updateCharacterStream(int a0, java.io.Reader a1) throws SQLException { delegate().updateCharacterStream(a0, a1); }
    default void updateClob(String a0, java.io.Reader a1, long a2) throws SQLException { delegate().updateClob(a0, a1, a2); }
    default void updateClob(String a0, java.io.Reader a1) throws SQLException { delegate().updateClob(a0, a1); }
    default void updateClob(String a0, java.sql.Clob a1) throws SQLException { delegate().updateClob(a0, a1); }
    default void updateClob(int a0, java.io.Reader a1, long a2) throws SQLException { delegate().updateClob(a0, a1, a2); }
    default void updateClob(int a0, java.io.Reader a1) throws SQLException { delegate().updateClob(a0, a1); }
    default void updateClob(int a0, java.sql.Clob a1) throws SQLException { delegate().updateClob(a0, a1); }
    default void updateDate(String a0, java.sql.Date a1) throws SQLException { delegate().updateDate(a0, a1); }
    default void updateDate(int a0, java.sql.Date a1) throws SQLException { delegate().updateDate(a0, a1); }
    default void updateDouble(String a0, double a1) throws SQLException { delegate().updateDouble(a0, a1); }
    default void updateDouble(int a0, double a1) throws SQLException { delegate().updateDouble(a0, a1); }
    default void updateFloat(String a0, float a1) throws SQLException { delegate().updateFloat(a0, a1); }
    default void updateFloat(int a0, float a1) throws SQLException { delegate().updateFloat(a0, a1); }
    default void updateInt(String a0, int a1) throws SQLException { delegate().updateInt(a0, a1); }
    default void updateInt(int a0, int a1) throws SQLException { delegate().updateInt(a0, a1); }
    default void updateLong(String a0, long a1) throws SQLException { delegate().updateLong(a0, a1); }
    default void updateLong(int a0, long a1) throws SQLException { delegate().updateLong(a0, a1); }
    default void updateNCharacterStream(String a0, java.io.Reader a1, long a2) throws SQLException { delegate().updateNCharacterStream(a0, a1, a2); }
    default void updateNCharacterStream(String a0, java.io.Reader a1) throws SQLException { delegate().updateNCharacterStream(a0, a1); }
    default void updateNCharacterStream(int a0, java.io.Reader a1, long a2) throws SQLException { delegate().updateNCharacterStream(a0, a1, a2); }
    default void updateNCharacterStream(int a0, java.io.Reader a1) throws SQLException { delegate().updateNCharacterStream(a0, a1); }
    default void updateNClob(String a0, java.io.Reader a1, long a2) throws SQLException { delegate().updateNClob(a0, a1, a2); }
    default void updateNClob(String a0, java.io.Reader a1) throws SQLException { delegate().updateNClob(a0, a1); }
    default void updateNClob(String a0, java.sql.NClob a1) throws SQLException { delegate().updateNClob(a0, a1); }
    default void updateNClob(int a0, java.io.Reader a1, long a2) throws SQLException { delegate().updateNClob(a0, a1, a2); }
    default void updateNClob(int a0, java.io.Reader a1) throws SQLException { delegate().updateNClob(a0, a1); }
    default void updateNClob(int a0, java.sql.NClob a1) throws SQLException { delegate().updateNClob(a0, a1); }
    default void updateNString(String a0, String a1) throws SQLException { delegate().updateNString(a0, a1); }
    default void updateNString(int a0, String a1) throws SQLException { delegate().updateNString(a0, a1); }
    default void updateNull(String a0) throws SQLException { delegate().updateNull(a0); }
    default void updateNull(int a0) throws SQLException { delegate().updateNull(a0); }
    default void updateObject(String a0, Object a1, int a2) throws SQLException { delegate().updateObject(a0, a1, a2); }
    default void updateObject(String a0, Object a1) throws SQLException { delegate().updateObject(a0, a1); }
    default void updateObject(int a0, Object a1, int a2) throws SQLException { delegate().updateObject(a0, a1, a2); }
    default void updateObject(int a0, Object a1) throws SQLException { delegate().updateObject(a0, a1); }
    default void updateRef(String a0, java.sql.Ref a1) throws SQLException { delegate().updateRef(a0, a1); }
    default void updateRef(int a0, java.sql.Ref a1) throws SQLException { delegate().updateRef(a0, a1); }
    default void updateRow() throws SQLException { delegate().updateRow(); }
    default void updateRowId(String a0, java.sql.RowId a1) throws SQLException { delegate().updateRowId(a0, a1); }
    default void updateRowId(int a0, java.sql.RowId a1) throws SQLException { delegate().updateRowId(a0, a1); }
    default void updateSQLXML(String a0, java.sql.SQLXML a1) throws SQLException { delegate().updateSQLXML(a0, a1); }
    default void updateSQLXML(int a0, java.sql.SQLXML a1) throws SQLException { delegate().updateSQLXML(a0, a1); }
    default void updateShort(String a0, short a1) throws SQLException { delegate().updateShort(a0, a1); }
    default void updateShort(int a0, short a1) throws SQLException { delegate().updateShort(a0, a1); }
    default void updateString(String a0, String a1) throws SQLException { delegate().updateString(a0, a1); }
    default void updateString(int a0, String a1) throws SQLException { delegate().updateString(a0, a1); }
    default void updateTime(String a0, java.sql.Time a1) throws SQLException { delegate().updateTime(a0, a1); }
    default void updateTime(int a0, java.sql.Time a1) throws SQLException { delegate().updateTime(a0, a1); }
    default void updateTimestamp(String a0, java.sql.Timestamp a1) throws SQLException { delegate().updateTimestamp(a0, a1); }
    default void updateTimestamp(int a0, java.sql.Timestamp a1) throws SQLException { delegate().updateTimestamp(a0, a1); }
    default boolean wasNull() throws SQLException { return delegate().wasNull(); }
}
