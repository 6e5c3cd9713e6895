/*
 * Test support shared by every test class of the module. It reaches the booted engine and its
 * models, polls for asynchronous results, talks straight to the engine's database over JDBC, and
 * builds the models, tags and entities the tests need. Every model(...) call goes through meta(),
 * which takes a fresh Meta and sets it on the current thread before the lookup. A test model is
 * made in order: deviceModel, then addTags, then saveModel to bring the tags to the engine.
 * Entities follow through entityRow, optionally loaded by entityInPlace, and unique keeps names
 * apart.
 */
package com.lanrilor.iiot.apps.thing;

import com.lanrilor.snest.engine.boot.EngineBoot;
import com.lanrilor.snest.engine.container.Meta;
import com.lanrilor.snest.engine.context.BaseContextHandler;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.utils.ConfigUtils;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.function.IntSupplier;
import java.util.function.Supplier;

/**
 * The engine booted once for all tests of this module, the way the start boots it, plus the records
 * the tests put in place themselves: behind the licence check, entity rows written straight into their table.
 */
public final class ThingEngine {

    private ThingEngine() {
    }

    /**
     * Synchronized, so concurrent callers go through EngineBoot.start one at a time.
     */
    public static synchronized EngineBoot engine() {
        return EngineBoot.start();
    }

    /** A fresh Meta, also set as the thread's context meta, as the endpoint does per call. */
    public static Meta meta() {
        Meta meta = engine().meta();
        // The meta is set on the calling thread on every call, so any thread that looks up a model
        // also has a context meta set.
        BaseContextHandler.setMeta(meta);
        return meta;
    }

    public static RecordSet model(String name) {
        return meta().get(name);
    }

    /** Whether a model of that name is in the engine now. */
    public static boolean registered(String name) {
        try {
            // A lookup that throws counts as not registered, as does one whose model is null.
            return meta().get(name).getModel() != null;
        } catch (RuntimeException e) {
            return false;
        }
    }

    public static String unique(String prefix) {
        // The prefix is followed by the first ten characters of a random UUID with its dashes
        // removed; unique("dev_") gives dev_ plus ten hex characters.
        return prefix + UUID.randomUUID().toString().replace("-", "").substring(0, 10);
    }

    /** How many threads run the given class's consume loop now (a removed consumer's thread has left it). */
    public static int consuming(Class<?> type) {
        // Scans every live thread's stack and counts a thread once if any frame is a method named
        // consume of exactly that class.
        return (int) Thread.getAllStackTraces().values().stream().filter(stack -> Arrays.stream(stack)
                .anyMatch(f -> f.getClassName().equals(type.getName()) && f.getMethodName().equals("consume"))).count();
    }

    /**
     * Waits up to 30 s for a count (of consumers, of running consume loops) to become the expected one: a
     * cancelled consumer ends when the call its loop is in returns, which once took past 10 s in CI.
     */
    public static void resizedTo(IntSupplier count, int expected) throws InterruptedException {
        // The result of await is not used; the count is read again and asserted, so a timeout
        // fails with the expected and actual counts.
        await(() -> count.getAsInt() == expected, 30000);
        org.junit.jupiter.api.Assertions.assertEquals(expected, count.getAsInt());
    }

    /** Waits up to timeoutMs for a non-null, non-false value. */
    public static <T> T await(Supplier<T> probe, long timeoutMs) throws InterruptedException {
        // With a timeout of 0 or less the probe is never called and null is returned.
        long end = System.currentTimeMillis() + timeoutMs;
        T v = null;
        while (System.currentTimeMillis() < end) {
            try {
                // A probe that throws counts as not ready yet, so lookups of models not yet
                // registered can be polled.
                v = probe.get();
            } catch (RuntimeException e) {
                v = null;
            }
            // Both null and Boolean.FALSE mean keep waiting, so a boolean probe yields TRUE on
            // success and FALSE on timeout; any other value is returned as it is.
            if (v != null && !Boolean.FALSE.equals(v)) {
                return v;
            }
            Thread.sleep(200);
        }
        // At the timeout the last probe result is returned, null or FALSE, and the caller decides
        // whether that fails.
        return v;
    }

    /** The engine's database (the -Durl the engine itself takes, else config/dbcp.properties). */
    public static Connection connection() throws Exception {
        Properties p = ConfigUtils.load("dbcp.properties");
        // The url system property takes precedence over the file's url; user name and password
        // come only from the file.
        return DriverManager.getConnection(System.getProperty("url", p.getProperty("url")), p.getProperty("username"), p.getProperty("password"));
    }

    public static int sql(String sql, Object... params) {
        // Each call opens and closes its own connection and statement; parameters are bound in
        // order, starting at index 1.
        try (Connection c = connection(); PreparedStatement ps = c.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) {
                ps.setObject(i + 1, params[i]);
            }
            return ps.executeUpdate();
        } catch (Exception e) {
            // Checked failures are wrapped so callers and lambdas need no throws clause, and the
            // SQL text is kept in the message.
            throw new IllegalStateException(sql + ": " + e.getMessage(), e);
        }
    }

    public static List<Map<String, Object>> query(String sql, Object... params) {
        try (Connection c = connection(); PreparedStatement ps = c.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) {
                ps.setObject(i + 1, params[i]);
            }
            List<Map<String, Object>> rows = new ArrayList<>();
            try (ResultSet r = ps.executeQuery()) {
                while (r.next()) {
                    Map<String, Object> row = new HashMap<>();
                    for (int i = 1; i <= r.getMetaData().getColumnCount(); i++) {
                        // Keys are column labels, so an alias in the SQL names the key; two
                        // columns with one label keep only the last.
                        row.put(r.getMetaData().getColumnLabel(i), r.getObject(i));
                    }
                    rows.add(row);
                }
            }
            return rows;
        } catch (Exception e) {
            throw new IllegalStateException(sql + ": " + e.getMessage(), e);
        }
    }

    /** A device model made through the job, with a Double tag "temp" and a String tag "note", loaded into the engine. */
    public static String deviceModelWithTag(String name) throws Exception {
        String modelId = deviceModel(name, "device_model");
        // Two triples of id, name and type: temp named 温度 as Double, and note named 备注 as String.
        addTags(modelId, "temp", "温度", "Double", "note", "备注", "String");
        saveModel(modelId);
        // Waits on the 温度 tag by name as the sign that saveModel reached the engine; a timeout is
        // not checked here.
        await(() -> meta().get(name).getModel().getProperty("温度"), 10000);
        return modelId;
    }

    /** Tags of the model (id, name and data type of each), made through the job; they reach the engine when the model is saved. */
    public static void addTags(String modelId, String... idNameType) {
        List<Map<String, Object>> tags = new ArrayList<>();
        // Reads the arguments three at a time; one or two left over are ignored, so seven
        // arguments make two tags.
        for (int i = 0; i + 2 < idNameType.length; i += 3) {
            Map<String, Object> tag = new HashMap<>();
            tag.put("model_id", modelId);
            tag.put("custom_property_id", idNameType[i]);
            tag.put("name", idNameType[i + 1]);
            tag.put("data_type", idNameType[i + 2]);
            // Every tag gets the same fixed source, save mode, read-write and status values.
            tag.put("property_source", "1");
            tag.put("data_save_mode", "1");
            tag.put("read_write_conf", "1");
            tag.put("status", "1");
            tags.add(tag);
        }
        model("iiot_thing_property").call("create", tags);
    }

    /** A device model under the given parent, made while running: answers its id once the engine has it. */
    public static String deviceModel(String name, String parent) throws Exception {
        Map<String, Object> values = new HashMap<>();
        values.put("name", name);
        values.put("model_type", "1");
        values.put("parents", parent);
        values.put("category", new ArrayList<>(Arrays.asList("other")));
        values.put("offline_monitor", "300");
        values.put("valid_work_time_hour", 24);
        values.put("report_time_config", "1");
        values.put("report_time_unit", "millisecond");
        RecordSet created = (RecordSet) model("iiot_thing_model").call("create", new ArrayList<>(Arrays.asList(values)));
        // The wait is on the engine model by name, but the id comes from the created record and is
        // returned even if the wait runs out.
        await(() -> meta().get(name).getModel(), 10000);
        return created.getId();
    }

    /** Saves the model as its form does after its tags change: update|<id> brings the tags to the engine. */
    public static void saveModel(String modelId) {
        // Rewrites offline_monitor with the value deviceModel already set, so the record is saved
        // without changing its settings.
        model("iiot_thing_model").browse(modelId).update(Collections.singletonMap("offline_monitor", "300"));
    }

    /**
     * An enabled, directly connected entity of the model with password login (account: its id),
     * written into its table (entity creation through the job is refused without a licence key).
     */
    public static String entityRow(String modelId, String name, String projectId) {
        // Boots the engine first, since the row is written straight into the table without going
        // through a model.
        engine();
        String id = unique("e");
        // mark and conn_account both take the generated id, the password is the fixed one token
        // sends, sie_online starts at '3', and NOW(3) keeps milliseconds.
        sql("INSERT INTO iiot_thing_entity (id, name, mark, model_id, networkmode, auth_type, entity_type, conn_account, conn_password, is_enable, project_id, sie_online, create_date) "
                + "VALUES (?, ?, ?, ?, 'directConn', 'password', '1', ?, 'secret-123456', '1', ?, '3', NOW(3))",
                id, name, id, modelId, id, projectId);
        return id;
    }

    /** {@link #entityRow} loaded by the project's own loader. */
    public static String entityInPlace(String modelId, String name, String projectId) {
        String id = entityRow(modelId, name, projectId);
        // "1" and a list holding only this id go to the loader, so only this entity's tags are set
        // up.
        model("iiot_thing_entity").call("initTagValuesByFilter", "1", new ArrayList<>(Arrays.asList(id)));
        return id;
    }

    /** The device token thing's onAuthorize issues for an entity of {@link #entityRow}. */
    public static String token(String entityId) {
        Map<String, Object> login = new HashMap<>();
        login.put("entity_id", entityId);
        login.put("conn_account", entityId);
        login.put("conn_password", "secret-123456");
        return model("iiot_thing_entity").call("onAuthorize", login);
    }

    /** The real-time value of an entity's tag as text, null while it has none. */
    public static String tagValue(String entityId, String tag) {
        RecordSet t = model("iiot_thing_entity_tagvalue").call("getTagValue", entityId, tag);
        // Null for a missing record, an empty one or a null value; otherwise the value as text.
        return t == null || !t.any() || t.get("value") == null ? null : String.valueOf(t.get("value"));
    }
}
