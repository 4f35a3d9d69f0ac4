package oracle.apmaas.agent.probe.jdbc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;
import java.util.concurrent.Callable;

import javax.sql.DataSource;

import com.mysql.jdbc.MysqlIO;
import com.mysql.jdbc.ResultSetImpl;
import com.mysql.jdbc.RowDataCursor;
import oracle.jdbc.driver.OraclePreparedStatement;
import oracle.jdbc.driver.OracleStatement;
import oracle.jdbc.driver.OracleStatementWrapper;
import org.apache.tomcat.jdbc.pool.PoolProperties;
import org.apache.tomee.jdbc.TomEEDataSourceCreator;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;

import oracle.apmaas.agent.instrumentation.actions.APMAroundAction;
import oracle.apmaas.agent.instrumentation.definition.DynamicPropertyBoolean;
import oracle.apmaas.agent.instrumentation.handlers.InvocationInfo;
import oracle.apmaas.agent.instrumentation.handlers.ProcessingMode;
import oracle.apmaas.agent.instrumentation.util.PropertiesUtil;
import oracle.apmaas.agent.probe.jdbc.action.JdbcAroundAction;
import oracle.apmaas.agent.probe.jdbc.action.JdbcConnectionLogging;
import oracle.apmaas.agent.probe.jdbc.action.JdbcDatasourceLogging;
import oracle.apmaas.agent.probe.jdbc.action.JdbcMySQLStatement;
import oracle.apmaas.agent.probe.jdbc.action.JdbcOracleStatement;
import oracle.apmaas.agent.probe.jdbc.action.JdbcPrepStatementExecute;
import oracle.apmaas.agent.probe.jdbc.action.JdbcStatementBatch;
import oracle.apmaas.agent.probe.jdbc.action.JdbcStatementExecute;
import oracle.apmaas.agent.probe.jdbc.system.JdbcConstants;
import oracle.apmaas.agent.probe.jdbc.system.JdbcUtils;
import oracle.apmaas.agent.testing.Instrumentor;
import oracle.apmaas.agent.testing.ReportCapture;
import oracle.apmaas.repackaged.com.oracle.diagnostics.instrumentor.instrumentation.LocalHolder;
import weblogic.application.ApplicationAccess;
import weblogic.application.ApplicationContextInternal;
import weblogic.jdbc.common.internal.RmiDataSource;
import weblogic.management.runtime.ApplicationRuntimeMBean;
import weblogic.management.runtime.ComponentRuntimeMBean;
import weblogic.servlet.internal.WebAppRuntimeMBeanImpl;

public class JdbcProbeTest {
    static final String URL = "jdbc:h2:mem:jdbcprobe;DB_CLOSE_DELAY=-1";
    static final String DB = "]jdbc:h2:mem:jdbcprobe";
    static Connection conn;

    @Rule
    public ReportCapture reports = new ReportCapture();

    @BeforeClass
    public static void database() throws SQLException {
        conn = DriverManager.getConnection(URL);
        conn.createStatement().execute("create table items(id int primary key, name varchar(20))");
        // no application server: the embedded servers of other tests may have set their flags
        PropertiesUtil.isTomcat = PropertiesUtil.isJetty = PropertiesUtil.isJboss = PropertiesUtil.isWebsphere = false;
    }

    @AfterClass
    public static void close() throws SQLException {
        conn.close();
    }

    /** the body inside a running inbound observation of the application "shop" */
    Object inShop(Callable<Object> body) throws Exception {
        InvocationInfo shop = new InvocationInfo("TEST");
        shop.operationName = "order";
        shop.deploymentName = "shop";
        shop.deploymentFileName = "shop.war";
        shop.additionalDeploymentInfo = "/shop";
        shop.processingMode = ProcessingMode.Inbound;
        JdbcConstants.HANDLER.handleInboundStart(shop);
        try {
            return body.call();
        } finally {
            JdbcConstants.HANDLER.handleInboundEnd(shop);
        }
    }

    static Object around(APMAroundAction action, Object target, Class<?> type, String name, Object... args) throws Exception {
        Class<?>[] types = new Class<?>[args.length];
        for (int i = 0; i < args.length; i++) {
            types[i] = args[i] instanceof Integer ? int.class : args[i] instanceof Properties ? Properties.class : String.class;
        }
        Method method = type.getMethod(name, types);
        return run(action, new LocalHolder(target, method, args), () -> method.invoke(target, args));
    }

    static Object run(APMAroundAction action, LocalHolder holder, Callable<Object> body) throws Exception {
        try {
            return Instrumentor.around(action, holder, body);
        } catch (Exception e) {
            throw e;
        } catch (Throwable t) {
            throw new AssertionError(t);
        }
    }

    static Object execute(Statement stmt, String sql) throws Exception {
        return around(new JdbcStatementExecute.LogStatementExecute(), stmt, Statement.class, "execute", sql);
    }

    PreparedStatement prepare(String sql) throws Exception {
        return (PreparedStatement) around(new JdbcPrepStatementExecute.StorePrepStatementCreate(), conn, Connection.class, "prepareStatement", sql);
    }

    @Test
    public void statementInApplicationIsWireCallWithCallersDeployment() throws Exception {
        inShop(() -> execute(conn.createStatement(), "insert into items values (1, 'pen')"));
        String shop = reports.single("operation=order");
        String sql = reports.single("mode=Wire", "genre=JDBC", "operation=executeQuery[insert into items values (?, ?)" + DB + " ",
            "deployment=shop", "file=shop.war", "info=/shop");
        assertEquals(ReportCapture.field(shop, "id"), ReportCapture.field(sql, "caller"));
    }

    @Test
    public void repeatedSqlNamedEachTimeFromCache() throws Exception {
        inShop(() -> {
            for (int i = 0; i < 3; i++) {
                execute(conn, "select 7");
            }
            return null;
        });
        assertEquals(reports.lines().toString(), 3, reports.matching("operation=executeQuery[select ?" + DB + " ").size());
    }

    @Test
    public void preparedStatementNamedBySqlFromPrepare() throws Exception {
        inShop(() -> {
            PreparedStatement ps = prepare("select name from items where id = ?");
            around(new JdbcPrepStatementExecute.StorePrepStatementSetValue(), ps, PreparedStatement.class, "setInt", 1, 5);
            return around(new JdbcPrepStatementExecute.LogPrepStatementExecute(), ps, PreparedStatement.class, "executeQuery");
        });
        reports.single("operation=executePrepStmt[select name from items where id = ?" + DB + " ", "deployment=shop");
    }

    @Test
    public void statementBatchNamedByItsStatements() throws Exception {
        inShop(() -> {
            Statement stmt = conn.createStatement();
            around(new JdbcStatementBatch.StoreAddBatch(), stmt, Statement.class, "addBatch", "insert into items values (20, 'a')");
            around(new JdbcStatementBatch.StoreAddBatch(), stmt, Statement.class, "addBatch", "delete from items where id = 20");
            return around(new JdbcStatementBatch.LogStatementExecuteBatch(), stmt, Statement.class, "executeBatch");
        });
        reports.single("operation=executeBatch[delete from items where id = ?; insert into items values (?, ?)" + DB + " ");
    }

    @Test
    public void statementBatchAfterBatchNamedByItsOwnStatements() throws Exception {
        inShop(() -> {
            Statement stmt = conn.createStatement();
            around(new JdbcStatementBatch.StoreAddBatch(), stmt, Statement.class, "addBatch", "insert into items values (21, 'a')");
            around(new JdbcStatementBatch.LogStatementExecuteBatch(), stmt, Statement.class, "executeBatch");
            around(new JdbcStatementBatch.StoreAddBatch(), stmt, Statement.class, "addBatch", "delete from items where id = 21");
            return around(new JdbcStatementBatch.LogStatementExecuteBatch(), stmt, Statement.class, "executeBatch");
        });
        reports.single("operation=executeBatch[insert into items values (?, ?)" + DB + " ");
        reports.single("operation=executeBatch[delete from items where id = ?" + DB + " ");
    }

    @Test
    public void preparedBatchNamedByItsSql() throws Exception {
        inShop(() -> {
            PreparedStatement ps = prepare("insert into items values (?, 'b')");
            for (int id = 30; id < 32; id++) {
                around(new JdbcPrepStatementExecute.StorePrepStatementSetValue(), ps, PreparedStatement.class, "setInt", 1, id);
                around(new JdbcPrepStatementExecute.StorePrepStatementAddBatch(), ps, PreparedStatement.class, "addBatch");
            }
            return around(new JdbcStatementBatch.LogStatementExecuteBatch(), ps, Statement.class, "executeBatch");
        });
        reports.single("operation=executePrepStmtBatch[insert into items values (?, ?)" + DB + " ");
    }

    @Test
    public void connectionOpenAndClose() throws Exception {
        inShop(() -> {
            Connection c = (Connection) around(new JdbcConnectionLogging.LogConnectionCreate(), new org.h2.Driver(), java.sql.Driver.class,
                "connect", URL, new Properties());
            around(new JdbcConnectionLogging.LogConnectionClose(), c, Connection.class, "close");
            // closing a closed connection is no operation
            return around(new JdbcConnectionLogging.LogConnectionClose(), c, Connection.class, "close");
        });
        reports.single("operation=createConnection@jdbc:h2:mem:jdbcprobe ", "deployment=shop");
        reports.single("operation=closeConnection@jdbc:h2:mem:jdbcprobe ", "deployment=shop");
    }

    @Test
    public void dataSourceConnections() throws Exception {
        org.apache.tomcat.dbcp.dbcp.BasicDataSource dbcp = new org.apache.tomcat.dbcp.dbcp.BasicDataSource();
        dbcp.setUrl(URL);
        org.apache.tomcat.dbcp.dbcp2.BasicDataSource dbcp2 = new org.apache.tomcat.dbcp.dbcp2.BasicDataSource();
        dbcp2.setUrl(URL);
        PoolProperties pool = new PoolProperties();
        pool.setUrl(URL);
        pool.setDriverClassName("org.h2.Driver");
        TomEEDataSourceCreator.TomEEDataSource tomee = new TomEEDataSourceCreator.TomEEDataSource(pool, "shopDS");
        Object[] sources = {dbcp, dbcp2, tomee, tomee.createPool()};
        inShop(() -> {
            for (Object source : sources) {
                Class<?> type = source instanceof DataSource ? DataSource.class : source.getClass().getSuperclass();
                ((Connection) around(new JdbcDatasourceLogging(), source, type, "getConnection")).close();
            }
            return null;
        });
        assertEquals(reports.lines().toString(), 4, reports.matching("operation=createConnection@jdbc:h2:mem:jdbcprobe ").size());
        dbcp.close();
        dbcp2.close();
        tomee.close();
    }

    @Test
    public void weblogicDataSourceAndDeployment() throws Exception {
        org.apache.tomcat.dbcp.dbcp2.BasicDataSource pool = new org.apache.tomcat.dbcp.dbcp2.BasicDataSource();
        pool.setUrl(URL);
        RmiDataSource ds = new RmiDataSource("ShopPool", pool);
        WebAppRuntimeMBeanImpl web = new WebAppRuntimeMBeanImpl("shop.war", "WebAppComponentRuntime", "shop.war", "/shop");
        ApplicationRuntimeMBean runtime = new ApplicationRuntimeMBean() {
            public String getApplicationName() {
                return "shop";
            }

            public ComponentRuntimeMBean[] getComponentRuntimes() {
                return new ComponentRuntimeMBean[] {web};
            }
        };
        ApplicationAccess.getApplicationAccess().setCurrentApplicationContext(new ApplicationContextInternal() {
            public String getApplicationFileName() {
                return "shop.war";
            }

            public ApplicationRuntimeMBean getRuntime() {
                return runtime;
            }
        });
        PropertiesUtil.isWeblogic = true;
        try {
            for (int i = 0; i < 2; i++) {
                ((Connection) around(new JdbcDatasourceLogging(), ds, DataSource.class, "getConnection")).close();
            }
        } finally {
            PropertiesUtil.isWeblogic = false;
            ApplicationAccess.getApplicationAccess().setCurrentApplicationContext(null);
            pool.close();
        }
        // the pool's name until the connection tells the database URL
        assertEquals(reports.lines().toString(), 2, reports.matching("operation=createConnection@jdbc:h2:mem:jdbcprobe ",
            "deployment=shop", "file=shop.war", "info=/shop").size());
    }

    @Test
    public void statementAfterFailedUrlLookupReported() throws Exception {
        Statement real = conn.createStatement();
        Statement broken = (Statement) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {Statement.class}, (p, m, a) -> {
            if (m.getName().equals("getConnection")) {
                throw new IllegalStateException("no connection");
            }
            return m.invoke(real, a);
        });
        inShop(() -> {
            execute(broken, "select 51");
            return execute(real, "select 52");
        });
        assertEquals(reports.lines().toString(), 2, reports.lines().size());
        reports.single("operation=executeQuery[select ?" + DB + " ");
    }

    @Test
    public void statementReportedWhenOracleDriverLookupIncomplete() throws Exception {
        Field inner = JdbcAroundAction.class.getDeclaredField("innerStatementClass");
        inner.setAccessible(true);
        Object found = inner.get(null);
        inner.set(null, null);
        try {
            inShop(() -> execute(conn, "select id from items where id = 18"));
        } finally {
            inner.set(null, found);
        }
        reports.single("operation=executeQuery[select id from items where id = ?" + DB + " ", "deployment=shop");
    }

    @Test
    public void failingSqlReportsFault() throws Exception {
        try {
            inShop(() -> execute(conn.createStatement(), "select * from missing"));
            fail();
        } catch (SQLException expected) {
        }
        String line = reports.single("operation=executeQuery[select * from missing" + DB + " ");
        assertTrue(line, line.contains("fault=org.h2.jdbc.JdbcSQLSyntaxErrorException"));
    }

    @Test
    public void nestedDriverCallsCountedOnce() throws Exception {
        org.apache.tomcat.dbcp.dbcp2.BasicDataSource ds = new org.apache.tomcat.dbcp.dbcp2.BasicDataSource();
        ds.setUrl(URL);
        Method getConnection = DataSource.class.getMethod("getConnection");
        inShop(() -> {
            // the data source opens its connection through the instrumented driver, and runs a statement
            Object c = run(new JdbcDatasourceLogging(), new LocalHolder(ds, getConnection), () -> {
                Connection opened = (Connection) around(new JdbcConnectionLogging.LogConnectionCreate(), new org.h2.Driver(),
                    java.sql.Driver.class, "connect", URL, new Properties());
                execute(opened, "select 1");
                opened.close();
                return ds.getConnection();
            });
            ((Connection) c).close();
            return execute(conn.createStatement(), "select 2");
        });
        assertEquals(reports.lines().toString(), 3, reports.lines().size());
        reports.single("operation=createConnection@");
        reports.single("operation=executeQuery[select ?" + DB + " ");
        ds.close();
    }

    static Object execute(Connection c, String sql) throws Exception {
        return execute(c.createStatement(), sql);
    }

    /** runs the body with a setting on, then off */
    static void with(DynamicPropertyBoolean setting, Callable<Object> body) throws Exception {
        setting.value = true;
        try {
            body.call();
        } finally {
            setting.value = false;
        }
    }

    Connection open() throws Exception {
        return (Connection) around(new JdbcConnectionLogging.LogConnectionCreate(), new org.h2.Driver(), java.sql.Driver.class,
            "connect", URL, new Properties());
    }

    @Test
    public void ignoreTopLevelJdbc() throws Exception {
        with(JdbcAroundAction.ignoreTopLevelJdbc, () -> {
            execute(conn, "select 3");
            return inShop(() -> execute(conn, "select 4"));
        });
        execute(conn, "select 5");
        assertEquals(reports.lines().toString(), 4, reports.lines().size());
        reports.single("select ?" + DB + " ", "deployment=shop");
        // outside any observation the statement runs in its background caller, which carries its deployment
        String background = reports.single("mode=Inbound", "genre=JDBC", "operation=Background JDBC", "deployment=Unknown", "caller=-");
        assertEquals(ReportCapture.field(background, "id"), ReportCapture.field(reports.single("select ?" + DB + " ", "deployment=Unknown"), "caller"));
    }

    @Test
    public void ignoreOpenClose() throws Exception {
        with(JdbcAroundAction.ignoreOpenCloseJdbc, () -> inShop(() -> {
            around(new JdbcConnectionLogging.LogConnectionClose(), open(), Connection.class, "close");
            return execute(conn, "select 6");
        }));
        assertEquals(reports.lines().toString(), 2, reports.lines().size());
        reports.single("operation=executeQuery[");
    }

    @Test
    public void ignoreTopLevelOpenClose() throws Exception {
        with(JdbcAroundAction.ignoreTopLevelOpenCloseJdbc, () -> {
            open().close();
            return inShop(() -> {
                open().close();
                return null;
            });
        });
        assertEquals(reports.lines().toString(), 2, reports.lines().size());
        reports.single("operation=createConnection@", "deployment=shop");
    }

    @Test
    public void oracleDriverGivesSqlTextAndSqlId() throws Exception {
        String sql = "select id from items where name = ?";
        Statement stmt = new OracleStatementWrapper(new OracleStatement(conn.createStatement()));
        inShop(() -> {
            // prepared before the agent saw it: the SQL is read from the driver's statement
            PreparedStatement ps = new OraclePreparedStatement(conn.prepareStatement(sql), sql);
            ps.setString(1, "pen");
            around(new JdbcPrepStatementExecute.LogPrepStatementExecute(), ps, PreparedStatement.class, "executeQuery");
            stmt.addBatch("insert into items values (40, 'c')");
            around(new JdbcStatementBatch.LogStatementExecuteBatch(), stmt, Statement.class, "executeBatch");
            ResultSet rs = (ResultSet) around(new JdbcStatementExecute.LogStatementExecute(), stmt, Statement.class, "executeQuery",
                "select name from items");
            return run(new JdbcOracleStatement.LogOracleStatementFetch(), new LocalHolder(stmt, Statement.class.getMethod("getResultSet")),
                rs::next);
        });
        reports.single("operation=executePrepStmt[" + sql + DB + " ");
        reports.single("operation=executeBatch[insert into items values (?, ?)" + DB + " ");
        reports.single("operation=executeQuery[select name from items" + DB + " ");
        reports.single("operation=dbFetch[select name from items" + DB + " ");
        // the SQL id is the one of the SQL as the driver sends it
        Object[] cached = (Object[]) JdbcConstants.STMT_CACHE.getNormalizedSql("shop".hashCode() + "/shop".hashCode() + sql.hashCode());
        assertEquals(JdbcUtils.calculateSqlID("select id from items where name = :1"), cached[4]);
    }

    @Test
    public void mysqlFetchesNamedBySqlOfTheirStatement() throws Exception {
        String sql = "select id from items where id < 100";
        MysqlIO io = new MysqlIO(conn);
        Statement stmt = conn.createStatement();
        inShop(() -> {
            // the driver runs the statement's SQL through its I/O channel and reads the rows
            run(new JdbcStatementExecute.LogStatementExecute(), new LocalHolder(stmt, Statement.class.getMethod("executeQuery", String.class), sql), () -> {
                new JdbcMySQLStatement.LogMySQLStatement().process(
                    new LocalHolder(io, MysqlIO.class.getMethod("sqlQueryDirect", Statement.class, String.class), stmt, sql));
                ResultSetImpl rs = io.sqlQueryDirect(stmt, sql);
                return run(new JdbcMySQLStatement.LogMySQLStaticFetch(),
                    new LocalHolder(io, MysqlIO.class.getMethod("readAllResults", ResultSetImpl.class), rs), () -> io.readAllResults(rs));
            });
            // the rows of a prepared statement come through a cursor
            com.mysql.jdbc.PreparedStatement ps = new com.mysql.jdbc.PreparedStatement(conn, "select name from items where id > ?");
            ps.setInt(1, 0);
            RowDataCursor cursor = new RowDataCursor((ResultSetImpl) ps.executeQuery(), io);
            return around(new JdbcMySQLStatement.LogMySQLCursorFetch(), cursor, RowDataCursor.class, "next");
        });
        assertEquals(reports.lines().toString(), 4, reports.lines().size());
        reports.single("operation=dbFetch[select id from items where id < ?" + DB + " ", "deployment=shop");
        reports.single("operation=dbFetch[select name from items where id > ?" + DB + " ", "deployment=shop");
    }
}
