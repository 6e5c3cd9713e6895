package com.lanrilor.iiot.apps.backup;

import com.lanrilor.iiot.stubs.powerjob.PowerJobStandIn;
import com.lanrilor.iiot.stubs.tdengine.TDengineStandIn;
import com.lanrilor.snest.engine.boot.EngineBoot;
import com.lanrilor.snest.engine.container.Meta;
import com.lanrilor.snest.engine.context.BaseContextHandler;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.engine.utils.ConfigUtils;

import java.net.ServerSocket;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;


/**
 * Boots the engine once per test JVM the way the start does (base, redis, taskscheduler,
 * dbmanagement and backup on the class path), with the TDengine and PowerJob stand-ins in process.
 * The PowerJob stand-in fires no jobs: the tests call the processors the way the PowerJob worker would.
 */
final class BackupEngine {

    private static EngineBoot engine;
    private static TDengineStandIn td;
    /** The backup target: a second TDengine. */
    private static TDengineStandIn target;
    static PowerJobStandIn powerJob;

    private BackupEngine() {
    }

    static synchronized EngineBoot engine() {
        if (engine == null) {
            try {
                td = TDengineStandIn.start(0);
                target = TDengineStandIn.start(0);
                powerJob = PowerJobStandIn.start(0);
                System.setProperty("data_backup_task.pj_server_address", powerJob.address());
                // The socket only reserves a port number long enough to read it, and is closed
                // before the worker binds it.
                try (ServerSocket free = new ServerSocket(0)) {
                    System.setProperty("data_backup_task.pj_worker_port", String.valueOf(free.getLocalPort()));
                }
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            // The PowerJob properties above are set before the boot.
            engine = EngineBoot.start();
            sysDb(map("connect_type", "jdbc", "url", tdUrl("iiot_bk_sys"), "username", "root", "password", "taosdata", "is_time_series_db", true));
        }
        return engine;
    }

    static String tdUrl(String db) {
        return "jdbc:TAOS-RS://127.0.0.1:" + td.port() + "/" + db;
    }

    static String targetUrl(String db) {
        return "jdbc:TAOS-RS://127.0.0.1:" + target.port() + "/" + db;
    }

    /** Runs TDengine SQL on the stand-in; the first column of the first row of a query, else null. */
    static Object td(String sql) {
        return td(td, sql);
    }

    static Object target(String sql) {
        return td(target, sql);
    }

    private static Object td(TDengineStandIn td, String sql) {
        engine();
        Properties p = new Properties();
        p.setProperty("user", "root");
        p.setProperty("password", "taosdata");
        try (Connection c = DriverManager.getConnection("jdbc:TAOS-RS://127.0.0.1:" + td.port() + "/?batchfetch=false", p);
             Statement st = c.createStatement()) {
            if (st.execute(sql)) {
                try (ResultSet rs = st.getResultSet()) {
                    return rs.next() ? rs.getObject(1) : null;
                }
            }
            return null;
        } catch (Exception e) {
            throw new IllegalStateException(sql, e);
        }
    }

    /** Puts a row in place in the platform database (rows whose creation the apps check elsewhere). */
    static void sql(String sql, Object... params) {
        engine();
        Properties p = ConfigUtils.load("dbcp.properties");
        // A "url" system property overrides the url in dbcp.properties; username and password
        // always come from the file.
        try (Connection c = DriverManager.getConnection(System.getProperty("url", p.getProperty("url")), p.getProperty("username"), p.getProperty("password"));
             PreparedStatement ps = c.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) {
                // JDBC parameters are 1-based, so params[0] binds to the first "?".
                ps.setObject(i + 1, params[i]);
            }
            // executeUpdate expects a statement that returns no result set, such as INSERT or
            // UPDATE.
            ps.executeUpdate();
        } catch (Exception e) {
            throw new IllegalStateException(sql, e);
        }
    }

    /** A fresh Meta bound to the calling thread, as the endpoint does for each call. */
    static Meta meta() {
        Meta meta = engine().meta();
        BaseContextHandler.setMeta(meta);
        return meta;
    }

    static RecordSet model(String name) {
        return meta().get(name);
    }

    /** The system TDengine database of the database management, created or brought up to date. */
    static void sysDb(Map<String, Object> values) {
        RecordSet dbConfig = model("iiot_db_config");
        List<Map<String, Object>> rows = dbConfig.search(Filter.AND(Filter.equal("type", "iiot_tdengine"), Filter.equal("is_sys_db", true)),
                List.of("id", "name"), 1, 0, "");
        Map<String, Object> all = map("type", "iiot_tdengine", "is_sys_db", true, "is_delete", false);
        all.putAll(values);
        if (rows.isEmpty()) {
            // Static field initializers run at class init, before any call, so the default name is
            // set here even though it is declared below.
            all.put("name", sysDbName);
            dbConfig.create(all);
        } else {
            // a start or another module made the row already (a shared database): its name stays
            sysDbName = (String) rows.get(0).get("name");
            dbConfig.browse((String) rows.get(0).get("id")).update(all);
        }
    }

    /** The name of the system TDengine database instance (the queries name it). */
    static String sysDbName = "sys_iiot_tdengine";

    static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        // kv alternates String keys and values. An odd length throws, and a repeated key keeps its
        // last value.
        for (int i = 0; i < kv.length; i += 2) {
            m.put((String) kv[i], kv[i + 1]);
        }
        return m;
    }
}
