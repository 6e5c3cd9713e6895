/* Stand-in for the host engine (com.lanrilor.snest): a plain version of what the apps call. */
package com.lanrilor.snest.engine.db.relationdb;

import com.lanrilor.snest.engine.core.Db;
import com.lanrilor.snest.engine.db.config.DBType;
import com.lanrilor.snest.engine.exception.AppException;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Runs an app's own SQL on the engine's database. {@link #execute} runs one statement (each on a
 * pooled connection in auto-commit); the rows of a query are then read with {@link #fetchMapAll}.
 */
public class RelationDBAccessor {
    private List<Map<String, Object>> lastRows = new ArrayList<>();
    private int lastUpdateCount;

    public boolean execute(String sql) {
        try (Connection c = Db.connection(); Statement st = c.createStatement()) {
            boolean hasRows = st.execute(sql);
            if (hasRows) {
                lastRows = Db.rows(st.getResultSet());
                lastUpdateCount = -1;
            } else {
                lastRows = new ArrayList<>();
                lastUpdateCount = st.getUpdateCount();
            }
            return hasRows;
        } catch (SQLException e) {
            throw new AppException("SQL failed: " + e.getMessage() + ": " + sql, e);
        }
    }

    public boolean executeWithoutAuth(String sql) {
        return execute(sql);
    }

    public List<Map<String, Object>> fetchMapAll() {
        List<Map<String, Object>> rows = lastRows;
        lastRows = new ArrayList<>();
        return rows;
    }

    public int getUpdateCount() {
        return lastUpdateCount;
    }

    /** Statements run in auto-commit: nothing is left to commit. */
    public void commit() {
    }

    public void rollback() {
    }

    public void close() {
        lastRows = new ArrayList<>();
    }

    public SqlProvider getSqlProvider() {
        return new SqlProvider();
    }

    /** What the accessor knows of the database's dialect. */
    public static class SqlProvider {
        public String getDBType() {
            return DBType.ofUrl(Db.url()).getName();
        }
    }
}
