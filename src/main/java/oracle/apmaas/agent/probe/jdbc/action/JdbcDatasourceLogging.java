package oracle.apmaas.agent.probe.jdbc.action;

import java.lang.reflect.Field;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Properties;
import java.util.logging.Level;

import javax.sql.DataSource;

import oracle.apmaas.agent.instrumentation.actions.APMActionState;
import oracle.apmaas.agent.instrumentation.actions.ActionUtils;
import oracle.apmaas.agent.instrumentation.handlers.InvocationInfo;
import oracle.apmaas.agent.instrumentation.handlers.JdbcInvocationInfo;
import oracle.apmaas.agent.probe.jdbc.system.JdbcUtils;
import oracle.apmaas.agent.probe.shared.action.SharedProcessing;
import oracle.apmaas.repackaged.com.oracle.diagnostics.instrumentor.instrumentation.LocalHolder;

import org.apache.tomcat.dbcp.dbcp.BasicDataSource;
import org.apache.tomcat.jdbc.pool.ConnectionPool;
import org.apache.tomee.jdbc.TomEEDataSourceCreator;

import weblogic.jdbc.common.internal.RmiDataSource;

/**
 * Around action for connections obtained from a data source. It resolves a URL per server type,
 * selected by the data source's class name.
 */
public class JdbcDatasourceLogging extends JdbcAroundAction {
  /*JBoss reflection*/
  private static boolean urlRetrievalProblemJboss = false;
  /**
   * Reflection state is static and shared by all instances. The Field objects are looked up once
   * from the first JBoss or WebSphere data source seen, then reused for every later one.
   */
  private static boolean areReflectionFieldsInitialized = false;
  private static Field delegateField = null;
  private static Field mcfField = null;
  private static Field connectionUrlField = null;
  /**
   * Starts true, but initializeReflection overwrites it before the cached fields are used.
   */
  private static boolean isWildflyDataSource = true;

  /*WebSphere reflection*/
  private static boolean urlRetrievalProblemWas = false;
  private static boolean areReflectionFieldsInitializedWas = false;
  private static Field mconnfField = null;
  private static Field dataSourcePropertiesField = null;
  private static Field urlField = null;
  private static boolean isWSJdbcDataSource = false;

  @Override
  public void preProcess(LocalHolder holder, APMActionState state) {
    // Same exclusion rule as the connection actions. The marker and the suspend key must stay
    // paired with postProcess.
    if (ignoreOpenCloseJdbc.value || (HANDLER.readFlowContext(null) == null && ignoreTopLevelOpenCloseJdbc.value)) {
      state.context = "excludingOpenCloseCall";
      suspendActionExecutions("JDBC_EXCLUSION");
    } else {
      super.preProcess(holder, state);
    }
  }

  @Override
  public void postProcess(LocalHolder holder, APMActionState state, Throwable t) {
    if (state.context != null && state.context instanceof String &&
        state.context.equals("excludingOpenCloseCall")) {
      resumeActionExecutions("JDBC_EXCLUSION");
    } else {
      super.postProcess(holder, state, t);
    }
  }

  @Override
  protected InvocationInfo populateInvocationInfoStart(LocalHolder holder, APMActionState state) {
    return super.createJdbcInvocationInfo(holder, state, null, "createConnection");
  }

  @Override
  public String getUrlInternal(LocalHolder holder, APMActionState state) {
    String url;

    Object dataSourceObj = ActionUtils.getThis(holder, state.args);
    // The TomEE connection pool is matched by its own class name before the DataSource check, and
    // its URL is read from the pool properties.
    if (dataSourceObj != null && dataSourceObj.getClass() != null &&
        dataSourceObj.getClass().getName() != null &&
        "org.apache.tomee.jdbc.TomEEDataSourceCreator$TomEEConnectionPool".equals(dataSourceObj.getClass().getName())) {

      ConnectionPool tomcatConnectionPool = (ConnectionPool) dataSourceObj;
      url = tomcatConnectionPool.getPoolProperties().getUrl();
    } else {
      DataSource dataSource = (dataSourceObj instanceof DataSource) ? (DataSource) dataSourceObj : null;

      if (dataSource == null || dataSource.getClass() == null || dataSource.getClass().getName() == null) {
        url = null;
      } else {
        // Matching is by exact class name, so subclasses and unlisted data sources yield a null
        // URL.
        String dataSourceName = dataSource.getClass().getName();
        if (dataSourceName.equals("weblogic.jdbc.common.internal.RmiDataSource")) {
          url = getPoolNameWeblogic(dataSource);
        } else if (dataSourceName.equals("org.apache.tomee.jdbc.TomEEDataSourceCreator$TomEEDataSource")) {
          url = getJDBCUrlTomEE(dataSource);
        } else if (dataSourceName.equals("org.apache.tomcat.dbcp.dbcp.BasicDataSource")) {
          url = getJDBCUrlTomcat7(dataSource);
        } else if (dataSourceName.equals("org.apache.tomcat.dbcp.dbcp2.BasicDataSource")) {
          url = getJDBCUrlTomcat8(dataSource);
        } else if (dataSourceName.equals("org.jboss.jca.adapters.jdbc.WrapperDataSource") ||
            dataSourceName.equals("org.jboss.as.connector.subsystems.datasources.WildFlyDataSource")) {
          url = getJDBCUrlJboss(dataSource);
        } else if (dataSourceName.equals("com.ibm.ws.rsadapter.jdbc.WSJdbcDataSource")) {
          url = getJDBCUrlWas(dataSource);
        } else {
          url = null;
        }
      }
    }

    return url;
  }

  private String getPoolNameWeblogic(DataSource dataSource) {
    RmiDataSource rmiDataSource = (RmiDataSource)dataSource;
    String poolName = rmiDataSource.getPoolName();

    // A null or empty pool name yields null.
    if (poolName == null || poolName.length() == 0) {
      return null;
    } else if (STMT_CACHE == null) {
      return poolName;
    } else {
      // The cache maps a hash to the real URL stored by populateInvocationInfoEnd. Without an
      // entry, the pool name itself is returned.
      Object dbUrlObject = STMT_CACHE.getNormalizedSql(poolName.hashCode());
      String dbUrl = null;
      // A non-String value under this hash belongs to another entry, so it is ignored and the pool
      // name used instead.
      if (dbUrlObject instanceof String) {
        dbUrl = (String)dbUrlObject;
      } else {
        LOGGER.log(Level.FINE, "suspect a hash collision for cached value:" + dbUrlObject);
      }

      return dbUrl != null ? dbUrl : poolName;
    }
  }

  private String getJDBCUrlTomEE(DataSource dataSource) {
    TomEEDataSourceCreator.TomEEDataSource tomEEDataSource = (TomEEDataSourceCreator.TomEEDataSource)dataSource;
    return tomEEDataSource.getUrl();
  }

  private String getJDBCUrlTomcat7(DataSource dataSource) {
    BasicDataSource basicDataSource = (BasicDataSource)dataSource;
    return basicDataSource.getUrl();
  }

  private String getJDBCUrlTomcat8(DataSource dataSource) {
    org.apache.tomcat.dbcp.dbcp2.BasicDataSource basicDataSource = (org.apache.tomcat.dbcp.dbcp2.BasicDataSource)dataSource;
    return basicDataSource.getUrl();
  }

  /**
   * Looks up and caches the WebSphere fields and returns the URL of this first data source. The
   * initialized flag is set before any lookup, so a failed lookup is never retried; the failure
   * also sets urlRetrievalProblemWas, which stops every later attempt.
   */
  private static String initializeReflectionWas(DataSource dataSource) {
    //initialize for next run
    areReflectionFieldsInitializedWas = true;

    String url = null;
    try {
      Class<?> dataSourceClass = dataSource.getClass();

      // Only a class whose name contains WSJdbcDataSource gets cached fields. For any other class,
      // isWSJdbcDataSource stays false and every later call returns null.
      if (dataSourceClass.getName().contains("WSJdbcDataSource")) {
        isWSJdbcDataSource = true;

        mconnfField = dataSourceClass.getDeclaredField("managedConnFactory");
        mconnfField.setAccessible(true);
        Object mconnObject = mconnfField.get(dataSource);

        if (mconnObject != null) {
          dataSourcePropertiesField = mconnObject.getClass().getDeclaredField("dataSourceProperties");
          dataSourcePropertiesField.setAccessible(true);
        }

        Object dataSourcePropertiesObject = dataSourcePropertiesField.get(mconnObject);

        if (dataSourcePropertiesObject != null) {
          // The URL is the "URL" key of the data source properties.
          url = (String) ((Properties) dataSourcePropertiesObject).get("URL");
        }
      }

    } catch(ThreadDeath td) {
      // Rethrown so that stopping a thread is not swallowed by the catch-all below.
      throw td;
    } catch (Throwable t) {
      //WebSphere API changed or some other reflection problem. Stop trying to obtain
      //the URL since this will go wrong every time.
      urlRetrievalProblemWas = true;
      LOGGER.fine("Exception when getting connection URL and initializing fields under Websphere: " + t.getMessage());
    }

    return url;
  }

  private String getJDBCUrlWas(DataSource dataSource) {
    //The URL is read by reflection from this datasource (it may not be the right one if we have a pooled datasource and
    //the datasource returned is not the one used for the jdbc object we are currently processing
    //but we are doing our best with reflection here - not perfect).
    String url = null;

    if (!urlRetrievalProblemWas) { //if set we have previously detected a problem breaking the reflection API with this datasource and will not try again (or if want to try again just restart the jvm)
      try {
        //if have not yet initialized the reflection fields, carry out that task.
        if(areReflectionFieldsInitializedWas) {
          if(isWSJdbcDataSource) {
            // Uses fields taken from the first data source's classes. If this data source has a
            // different layout, Field.get throws, and the catch below disables URL retrieval for
            // the rest of the JVM run.
            Object mconnObject = mconnfField.get(dataSource);

            if (mconnObject != null) {
              Object dataSourcePropertiesObject = dataSourcePropertiesField.get(mconnObject);
              if (dataSourcePropertiesObject != null) {
                url = (String) ((Properties) dataSourcePropertiesObject).get("URL");
              }
            }
          }
        } else {
          url = initializeReflectionWas(dataSource);
          areReflectionFieldsInitializedWas = true;
        }
      } catch(ThreadDeath td) {
        throw td;
      } catch (Throwable t) {
        urlRetrievalProblemWas = true;
        url = null;
        LOGGER.fine("Exception when getting connection URL under Websphere: " + t.getMessage());
      }
    }

    return url;
  }


  /**
   * Looks up and caches the JBoss fields and returns this data source's connectionURL. WildFly
   * data sources reach it through delegate and then mcf; others go through mcf directly. As with
   * WebSphere, the flag is set first so a failure is not retried.
   */
  private static String initializeReflection(DataSource dataSource) {
    //initialize for next run
    areReflectionFieldsInitialized = true;

    String url = null;
    try {
      Object mcfObject = null;
      Class<?> dataSourceClass = dataSource.getClass();

      if(dataSourceClass.getName().contains("WildFlyDataSource")) {
        isWildflyDataSource = true;
        //Both are private so have to use gymnastics to get at these.
        delegateField = dataSourceClass.getDeclaredField("delegate");
        delegateField.setAccessible(true);
        Object delegateObject = delegateField.get(dataSource);

        if(delegateObject != null) {
          mcfField = delegateObject.getClass().getDeclaredField("mcf");
          mcfField.setAccessible(true);
          mcfObject = mcfField.get(delegateObject);
        }
      } else {
        isWildflyDataSource = false;
        //Both are private so have to use gymnastics to get at these.
        mcfField = dataSourceClass.getDeclaredField("mcf");
        mcfField.setAccessible(true);
        mcfObject = mcfField.get(dataSource);
      }

      if(mcfObject != null) {
        //Both are private so have to use gymnastics to get at these.
        connectionUrlField = mcfObject.getClass().getDeclaredField("connectionURL");
        connectionUrlField.setAccessible(true);
        url = (String)connectionUrlField.get(mcfObject);
      }

    } catch(ThreadDeath td) {
      throw td;
    } catch (Throwable t) {
      //JBoss API changed or some other reflection problem. Stop trying to obtain
      //the URL since this will go wrong every time.
      urlRetrievalProblemJboss = true;
      LOGGER.fine("Exception when getting connection URL and initializing fields under JBoss: " + t.getMessage());
    }

    return url;
  }

  private String getJDBCUrlJboss(DataSource dataSource) {
    //The URL is read by reflection from this datasource (it may not be the right one if we have a pooled datasource and
    //the datasource returned is not the one used for the jdbc object we are currently processing
    //but we are doing our best with reflection here - not perfect).
    String url = null;

    if (!urlRetrievalProblemJboss) { //if set we have previously detected a problem breaking the reflection API with this datasource and will not try again (or if want to try again just restart the jvm)
      try {
        //if have not yet initialized the reflection fields, carry out that task.
        if(areReflectionFieldsInitialized) {
          Object mcfObject = null;
          // The branch chosen during initialization decides the path for every later data source.
          if(isWildflyDataSource) {
            Object delegateObject = delegateField.get(dataSource);

            if(delegateObject != null) {
              mcfObject = mcfField.get(delegateObject);
            }
          } else {
            mcfObject = mcfField.get(dataSource);
          }

          if(mcfObject != null) {
            url = (String)connectionUrlField.get(mcfObject);
          }
        } else {
          url = initializeReflection(dataSource);
          areReflectionFieldsInitialized = true;
        }
      } catch(ThreadDeath td) {
        throw td;
      } catch (Throwable t) {
        urlRetrievalProblemJboss = true;
        url = null;
        LOGGER.fine("Exception when getting connection URL under JBoss: " + t.getMessage());
      }
    }

    return url;
  }

  @Override
  protected void populateInvocationInfoEnd(LocalHolder holder, APMActionState state, Throwable t) {
    super.populateInvocationInfoEnd(holder, state, t);
    Object connection = holder.ret;
    // Nothing to record if the call threw or returned no connection.
    if (t != null || connection == null) return;

    Object dataSourceObj = ActionUtils.getThis(holder, state.args);
    DataSource dataSource = (dataSourceObj instanceof DataSource) ? (DataSource) dataSourceObj : null;
    String dataSourceName = (dataSource != null) ? dataSource.getClass().getName() : dataSourceObj.getClass().getName();
    // Only WebLogic needs this step. Its start-time URL from getUrlInternal is the pool name or a
    // cached URL, so the real URL is read from the returned connection.
    if (dataSourceName.equals("weblogic.jdbc.common.internal.RmiDataSource")) {
      SharedProcessing.InboundOutboundInfo inboundOutboundInfo = (SharedProcessing.InboundOutboundInfo) state.context;

      try {
        if (connection instanceof Connection) {
          String url = JdbcUtils.getUrl((Connection) connection);
          JdbcInvocationInfo outboundInfo = (JdbcInvocationInfo) inboundOutboundInfo.outboundInvInfo;
          if (!outboundInfo.jdbcUrl.equals(url)) {
            // The key is the hash of the URL recorded at start, the same form getPoolNameWeblogic
            // looks up by pool name hash. The full URL is cached before truncation.
            STMT_CACHE.cacheNormalizedSql(outboundInfo.jdbcUrl.hashCode(), url);
            // Both infos get the same truncated URL and operation name so they stay consistent.
            outboundInfo.jdbcUrl = JdbcUtils.truncateJdbcString(url, 24);
            ((JdbcInvocationInfo) inboundOutboundInfo.inboundInvInfo).jdbcUrl = outboundInfo.jdbcUrl;
            outboundInfo.newOperationName = "createConnection@" + JdbcUtils.removeJdbcUrlParams(outboundInfo.jdbcUrl);
            inboundOutboundInfo.inboundInvInfo.newOperationName = outboundInfo.newOperationName;
          }
        }
      } catch (SQLException e) {
        LOGGER.log(Level.WARNING, "error retrieving datasource db url");
      }
    }
  }
}
