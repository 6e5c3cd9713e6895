/* Stand-in for the host engine (com.lanrilor.snest): a plain version of what the apps call. */
package com.lanrilor.snest.engine.core;

import com.lanrilor.snest.engine.utils.ConfigUtils;
import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/** The engine's relational database (config/dbcp.properties: url, username, password). */
public final class Db {
    private static volatile HikariDataSource dataSource;

    private Db() {
    }

    public static HikariDataSource dataSource() {
        HikariDataSource ds = dataSource;
        if (ds == null) {
            synchronized (Db.class) {
                if (dataSource == null) {
                    Properties p = ConfigUtils.load("dbcp.properties");
                    String url = System.getProperty("url", p.getProperty("url"));
                    if (url == null || url.isEmpty()) {
                        throw new IllegalStateException("config/dbcp.properties has no url");
                    }
                    HikariConfig c = new HikariConfig();
                    c.setJdbcUrl(url);
                    c.setUsername(p.getProperty("username"));
                    c.setPassword(p.getProperty("password"));
                    if (p.getProperty("driverClassName") != null) {
                        c.setDriverClassName(p.getProperty("driverClassName"));
                    }
                    c.setMaximumPoolSize(Integer.parseInt(p.getProperty("maxTotal", "20")));
                    c.setMinimumIdle(1);
                    c.setPoolName("snest");
                    if (url.startsWith("jdbc:mysql:") || url.startsWith("jdbc:mariadb:")) {
                        // a table change waiting for another connection's lock fails after a minute
                        // instead of holding the engine's table setup (and every caller) for good
                        c.setConnectionInitSql("SET SESSION lock_wait_timeout = 60");
                    }
                    dataSource = new HikariDataSource(c);
                }
                ds = dataSource;
            }
        }
        return ds;
    }

    public static Connection connection() throws SQLException {
        return dataSource().getConnection();
    }

    public static String url() {
        return ConfigUtils.load("dbcp.properties").getProperty("url", "");
    }

    public static List<Map<String, Object>> query(String sql, List<Object> params) {
        try (Connection c = connection(); PreparedStatement ps = c.prepareStatement(sql)) {
            bind(ps, params);
            try (ResultSet r = ps.executeQuery()) {
                return rows(r);
            }
        } catch (SQLException e) {
            throw new com.lanrilor.snest.engine.exception.AppException("SQL failed: " + sql + ": " + e.getMessage(), e);
        }
    }

    public static int update(String sql, List<Object> params) {
        try (Connection c = connection(); PreparedStatement ps = c.prepareStatement(sql)) {
            bind(ps, params);
            return ps.executeUpdate();
        } catch (SQLException e) {
            throw new com.lanrilor.snest.engine.exception.AppException("SQL failed: " + sql + ": " + e.getMessage(), e);
        }
    }

    static void bind(PreparedStatement ps, List<Object> params) throws SQLException {
        if (params == null) {
            return;
        }
        for (int i = 0; i < params.size(); i++) {
            Object v = params.get(i);
            if (v instanceof java.util.Date && !(v instanceof java.sql.Timestamp) && !(v instanceof java.sql.Date)) {
                v = new java.sql.Timestamp(((java.util.Date) v).getTime());
            }
            ps.setObject(i + 1, v);
        }
    }

    public static List<Map<String, Object>> rows(ResultSet r) throws SQLException {
        List<Map<String, Object>> out = new ArrayList<>();
        ResultSetMetaData md = r.getMetaData();
        int n = md.getColumnCount();
        while (r.next()) {
            Map<String, Object> row = new LinkedHashMap<>();
            for (int i = 1; i <= n; i++) {
                Object v = r.getObject(i);
                if (v instanceof java.time.LocalDateTime) {
                    v = java.sql.Timestamp.valueOf((java.time.LocalDateTime) v);
                }
                if (v instanceof java.sql.Timestamp) {
                    v = new java.util.Date(((java.sql.Timestamp) v).getTime());
                }
                row.put(md.getColumnLabel(i), v);
            }
            out.add(row);
        }
        return out;
    }

    public static void close() {
        HikariDataSource ds = dataSource;
        dataSource = null;
        if (ds != null) {
            ds.close();
        }
    }
}
