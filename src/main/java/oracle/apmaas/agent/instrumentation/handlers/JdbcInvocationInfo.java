package oracle.apmaas.agent.instrumentation.handlers;

import oracle.apmaas.agent.instrumentation.definition.OperationGenre;

/**
 * A JDBC observation: the statement run and the database it ran on.
 */
public class JdbcInvocationInfo extends InvocationInfo {
    public String jdbcUrl;
    public String sqlId;
    public String truncatedSql;
    public boolean isSqlNormal;
    public boolean isSQL;
    public Integer rawSqlHash;
    public Class<?> joinPointClass;
    public InvocationInfoCreator dummyCallerCreator;

    public JdbcInvocationInfo() {
        super(OperationGenre.JDBC);
    }
}
