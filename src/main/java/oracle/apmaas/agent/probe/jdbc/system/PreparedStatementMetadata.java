package oracle.apmaas.agent.probe.jdbc.system;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * The SQL of a prepared statement, the values bound to it now, and the sets of values added as batches.
 */
public class PreparedStatementMetadata {
    private final String sqlQuery;
    private final Map<Integer, Object> values = new TreeMap<Integer, Object>();
    private final List<Map<Integer, Object>> batches = new ArrayList<Map<Integer, Object>>();

    public PreparedStatementMetadata(String sqlQuery) {
        this.sqlQuery = sqlQuery;
    }

    public PreparedStatementMetadata(PreparedStatementMetadata other) {
        this.sqlQuery = other.sqlQuery;
        this.values.putAll(other.values);
        for (Map<Integer, Object> batch : other.batches) {
            this.batches.add(new TreeMap<Integer, Object>(batch));
        }
    }

    public String getSqlQuery() {
        return sqlQuery;
    }

    public void addValue(Integer index, Object value) {
        values.put(index, value);
    }

    public void clearValues() {
        values.clear();
    }

    /** the values bound now become a batch */
    public void addNewBatch() {
        batches.add(new TreeMap<Integer, Object>(values));
        values.clear();
    }

    public void resetAllValues() {
        values.clear();
        batches.clear();
    }

    /** the batches of another statement with the same SQL */
    public void addMetaData(PreparedStatementMetadata other) {
        batches.addAll(other.batches);
    }

    /** the SQL (the values are not part of the statement's name) */
    @Override
    public String toString() {
        return sqlQuery;
    }
}
