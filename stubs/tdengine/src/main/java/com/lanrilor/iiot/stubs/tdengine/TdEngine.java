// Stand-in for TDengine: runs the TDengine SQL subset the platform's tdstore sends on an H2 database.
// Super tables are H2 tables holding the rows of all their sub-tables (column "tbname" names the
// sub-table); TIMESTAMP columns are kept as epoch milliseconds; a row with the same timestamp in the
// same (sub-)table replaces the old one, as in TDengine.
package com.lanrilor.iiot.stubs.tdengine;

import com.alibaba.fastjson.JSON;
import com.lanrilor.iiot.stubs.tdengine.Catalog.Col;
import com.lanrilor.iiot.stubs.tdengine.Catalog.Db;
import com.lanrilor.iiot.stubs.tdengine.Catalog.Table;
import com.lanrilor.iiot.stubs.tdengine.SqlLexer.Kind;
import com.lanrilor.iiot.stubs.tdengine.SqlLexer.Tok;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class TdEngine implements AutoCloseable {

    static final int ERR_SYNTAX = 0x2600;
    static final int ERR_DB_NOT_EXIST = 0x0388;
    static final int ERR_DB_EXIST = 0x0396;
    static final int ERR_TABLE_NOT_EXIST = 0x2662;
    static final int ERR_TABLE_EXIST = 0x2603;
    static final int ERR_INTERNAL = 0x0100;

    private static final Set<String> AGGREGATES = new HashSet<>(Arrays.asList(
            "max", "min", "avg", "sum", "count", "td_first", "td_last", "stddev_pop", "var_pop", "mode"));
    private static final Set<String> CLAUSE_WORDS = new HashSet<>(Arrays.asList(
            "where", "group", "order", "limit", "partition", "interval", "sliding", "fill", "union",
            "having", "slimit", "soffset", "state_window", "session", "event_window"));

    private static final Set<String> SYSTEM_DBS = Set.of("information_schema", "performance_schema");

    private final Connection h2;
    private Catalog catalog;

    /** Result of one statement in the TDengine REST form. */
    static final class Result {
        final List<Object[]> meta = new ArrayList<>();   // name, type, length
        final List<List<Object>> rows = new ArrayList<>();

        static Result affected(int n) {
            Result r = new Result();
            r.meta.add(new Object[]{"affected_rows", "INT", 4});
            r.rows.add(new ArrayList<>(List.of(n)));
            return r;
        }

        Result col(String name, String type, int len) {
            meta.add(new Object[]{name, type, len});
            return this;
        }

        Result row(Object... values) {
            rows.add(new ArrayList<>(Arrays.asList(values)));
            return this;
        }
    }

    /** Per request: the database named in the URL or by USE. */
    static final class Ctx {
        String db;

        Ctx(String db) {
            this.db = db == null ? null : db.toLowerCase();
        }
    }

    public TdEngine(String jdbcUrl) throws SQLException {
        h2 = DriverManager.getConnection(jdbcUrl, "sa", "");
        try (Statement st = h2.createStatement()) {
            st.execute("CREATE AGGREGATE IF NOT EXISTS TD_FIRST FOR \"" + TdFunctions.First.class.getName() + "\"");
            st.execute("CREATE AGGREGATE IF NOT EXISTS TD_LAST FOR \"" + TdFunctions.Last.class.getName() + "\"");
            st.execute("CREATE ALIAS IF NOT EXISTS TD_ISO8601 FOR \"" + TdFunctions.class.getName() + ".iso8601\"");
            st.execute("CREATE ALIAS IF NOT EXISTS TD_NOW FOR \"" + TdFunctions.class.getName() + ".now\"");
            st.execute("CREATE SCHEMA IF NOT EXISTS \"td_meta\"");
            st.execute("CREATE TABLE IF NOT EXISTS \"td_meta\".\"catalog\" (\"id\" INT PRIMARY KEY, \"body\" CLOB)");
            try (ResultSet rs = st.executeQuery("SELECT \"body\" FROM \"td_meta\".\"catalog\" WHERE \"id\" = 1")) {
                catalog = rs.next() ? JSON.parseObject(rs.getString(1), Catalog.class) : new Catalog();
            }
        }
    }

    @Override
    public synchronized void close() throws SQLException {
        h2.close();
    }

    private void saveCatalog() throws SQLException {
        try (PreparedStatement ps = h2.prepareStatement("MERGE INTO \"td_meta\".\"catalog\" (\"id\", \"body\") KEY (\"id\") VALUES (1, ?)")) {
            ps.setString(1, JSON.toJSONString(catalog));
            ps.executeUpdate();
        }
    }

    /** Runs the statements of one request body; returns the result of the last one. */
    public synchronized Result execute(String body, String urlDb) throws SQLException {
        Ctx ctx = new Ctx(urlDb);
        Result last = Result.affected(0);
        for (List<Tok> stmt : SqlLexer.statements(body)) {
            last = exec(stmt, ctx);
        }
        return last;
    }

    private Result exec(List<Tok> t, Ctx ctx) throws SQLException {
        String w0 = word(t, 0);
        switch (w0) {
            case "use":
                String name = t.get(1).name();
                ctx.db = SYSTEM_DBS.contains(name) ? name : requireDb(name).name;
                return Result.affected(0);
            case "show":
                return show(t, ctx);
            case "describe":
            case "desc":
                return describe(tableOf(t, 1, ctx));
            case "create":
                return create(t, ctx);
            case "drop":
                return drop(t, ctx);
            case "alter":
                return alter(t, ctx);
            case "insert":
                return insert(t, ctx);
            case "delete":
                return delete(t, ctx);
            case "select":
            case "(":
                return select(t, ctx);
            default:
                throw new TdException(ERR_SYNTAX, "syntax error near '" + (t.isEmpty() ? "" : t.get(0).text) + "'");
        }
    }

    // ------------------------------------------------------------------ INFORMATION_SCHEMA

    /**
     * SELECT ... FROM information_schema.ins_databases | ins_stables | ins_tables [WHERE a = 'v'
     * [AND b LIKE 'p'] ...], from the catalog; every column of the row, whatever the select list.
     * Null when the query reads no such table.
     */
    private Result informationSchema(List<Tok> t) {
        int from = -1;
        for (int i = 0; i < t.size(); i++) {
            if (t.get(i).is("from")) {
                from = i;
                break;
            }
        }
        if (from < 0 || from + 3 >= t.size() || !t.get(from + 1).name().equals("information_schema") || !t.get(from + 2).is(".")) {
            return null;
        }
        String view = t.get(from + 3).name();
        Map<String, String[]> where = new HashMap<>();
        for (int i = from + 4; i + 2 < t.size(); i++) {
            if (t.get(i).isIdent() && (t.get(i + 1).is("=") || t.get(i + 1).is("like")) && t.get(i + 2).kind == SqlLexer.Kind.STRING) {
                where.put(t.get(i).name(), new String[]{t.get(i + 1).text.toLowerCase(Locale.ROOT), t.get(i + 2).text});
            }
        }
        Result r = new Result();
        // Only databases made through this stub are listed here and in SHOW DATABASES. TDengine
        // also lists information_schema and performance_schema.
        if (view.equals("ins_databases")) {
            r.col("name", "VARCHAR", 64);
            for (Db d : catalog.dbs.values()) {
                if (matches(where, "name", d.name)) {
                    r.row(d.name);
                }
            }
            return r;
        }
        if (view.equals("ins_stables") || view.equals("ins_tables")) {
            boolean stables = view.equals("ins_stables");
            if (stables) {
                r.col("stable_name", "VARCHAR", 192).col("db_name", "VARCHAR", 64);
            } else {
                r.col("table_name", "VARCHAR", 192).col("db_name", "VARCHAR", 64).col("stable_name", "VARCHAR", 192).col("type", "VARCHAR", 21);
            }
            for (Db d : catalog.dbs.values()) {
                for (Table tb : d.tables.values()) {
                    if (stables != "STABLE".equals(tb.kind) || !matches(where, "db_name", d.name)
                            || !matches(where, stables ? "stable_name" : "table_name", tb.name)
                            || (!stables && (!matches(where, "stable_name", tb.stable) || !matches(where, "type", tb.kind + "_TABLE")))) {
                        continue;
                    }
                    if (stables) {
                        r.row(tb.name, d.name);
                    } else {
                        r.row(tb.name, d.name, tb.stable, tb.kind + "_TABLE");
                    }
                }
            }
            return r;
        }
        return null;
    }

    private static boolean matches(Map<String, String[]> where, String column, String value) {
        String[] cond = where.get(column);
        if (cond == null) {
            return true;
        }
        if (value == null) {
            return false;
        }
        if (cond[0].equals("=")) {
            return value.equalsIgnoreCase(cond[1]);
        }
        String regex = ("\\Q" + cond[1].toLowerCase(Locale.ROOT) + "\\E").replace("%", "\\E.*\\Q").replace("_", "\\E.\\Q");
        return value.toLowerCase(Locale.ROOT).matches(regex);
    }

    // ------------------------------------------------------------------ helpers

    private static String word(List<Tok> t, int i) {
        return i < t.size() ? t.get(i).text.toLowerCase(Locale.ROOT) : "";
    }

    private Db requireDb(String name) {
        if (name == null) {
            throw new TdException(ERR_DB_NOT_EXIST, "Database not specified");
        }
        Db d = catalog.db(name);
        if (d == null) {
            throw new TdException(ERR_DB_NOT_EXIST, "Database not exist");
        }
        return d;
    }

    /** [db.]name starting at i; returns {db, name, nextIndex} */
    private static Object[] ref(List<Tok> t, int i, Ctx ctx) {
        String a = t.get(i).name();
        if (i + 2 < t.size() && t.get(i + 1).is(".")) {
            return new Object[]{a, t.get(i + 2).name(), i + 3};
        }
        return new Object[]{ctx.db, a, i + 1};
    }

    private Table tableOf(List<Tok> t, int i, Ctx ctx) {
        Object[] r = ref(t, i, ctx);
        requireDb((String) r[0]);
        Table tb = catalog.table((String) r[0], (String) r[1]);
        if (tb == null) {
            throw new TdException(ERR_TABLE_NOT_EXIST, "Table does not exist");
        }
        return tb;
    }

    private static String h2Name(Table t) {
        return SqlLexer.quoteIdent(t.db) + "." + SqlLexer.quoteIdent(t.name);
    }

    private static int skipIfExists(List<Tok> t, int i, String... words) {
        int j = i;
        for (String w : words) {
            if (!word(t, j).equals(w)) {
                return i;
            }
            j++;
        }
        return j;
    }

    private static int matching(List<Tok> t, int open) {
        int depth = 0;
        for (int i = open; i < t.size(); i++) {
            if (t.get(i).kind == Kind.PUNCT) {
                if (t.get(i).text.equals("(")) {
                    depth++;
                } else if (t.get(i).text.equals(")")) {
                    depth--;
                    if (depth == 0) {
                        return i;
                    }
                }
            }
        }
        throw new TdException(ERR_SYNTAX, "syntax error: unbalanced parentheses");
    }

    /** splits t[from, to) at depth-0 commas */
    private static List<List<Tok>> splitCommas(List<Tok> t, int from, int to) {
        List<List<Tok>> parts = new ArrayList<>();
        List<Tok> cur = new ArrayList<>();
        int depth = 0;
        for (int i = from; i < to; i++) {
            Tok k = t.get(i);
            if (k.is("(")) {
                depth++;
            } else if (k.is(")")) {
                depth--;
            }
            if (depth == 0 && k.is(",")) {
                parts.add(cur);
                cur = new ArrayList<>();
            } else {
                cur.add(k);
            }
        }
        if (!cur.isEmpty()) {
            parts.add(cur);
        }
        return parts;
    }

    // ------------------------------------------------------------------ SHOW / DESCRIBE

    private Result show(List<Tok> t, Ctx ctx) {
        String w1 = word(t, 1);
        if (w1.equals("create")) {
            String what = word(t, 2);
            if (what.equals("database")) {
                Db d = requireDb(t.get(3).name());
                // Every option except KEEP is fixed text in this stub, and KEEP repeats the first
                // value three times. TDengine shows the options the database was actually given.
                return new Result().col("Database", "VARCHAR", 64).col("Create Database", "VARCHAR", 8192)
                        .row(d.name, String.format("CREATE DATABASE `%s` BUFFER 256 CACHESIZE 1 CACHEMODEL 'none' COMP 2 "
                                        + "DURATION 14400m WAL_FSYNC_PERIOD 3000 MAXROWS 4096 MINROWS 100 STT_TRIGGER 1 "
                                        + "KEEP %dm,%dm,%dm PAGES 256 PAGESIZE 4 PRECISION 'ms' REPLICA 1 WAL_LEVEL 1 VGROUPS 2 SINGLE_STABLE 0",
                                d.name, d.keepMinutes, d.keepMinutes, d.keepMinutes));
            }
            Table tb = tableOf(t, 3, ctx);
            if (what.equals("stable") != "STABLE".equals(tb.kind)) {
                throw new TdException(ERR_TABLE_NOT_EXIST, what.equals("stable") ? "STable not exist" : "Table does not exist");
            }
            return new Result().col("Table", "VARCHAR", 192).col("Create Table", "VARCHAR", 8192)
                    .row(tb.name, createText(tb));
        }
        if (w1.equals("dnodes")) {
            // This stub always gives one fixed row, with both times set to the current time.
            // TDengine reports its real dnodes.
            return new Result().col("id", "SMALLINT", 2).col("endpoint", "VARCHAR", 134).col("vnodes", "SMALLINT", 2)
                    .col("support_vnodes", "SMALLINT", 2).col("status", "VARCHAR", 10).col("create_time", "TIMESTAMP", 8)
                    .col("reboot_time", "TIMESTAMP", 8).col("note", "VARCHAR", 256)
                    .row(1, "localhost:6030", 2, 256, "ready", TdFunctions.iso8601(System.currentTimeMillis()), TdFunctions.iso8601(System.currentTimeMillis()), "");
        }
        if (w1.equals("databases")) {
            Result r = new Result().col("name", "VARCHAR", 64);
            for (Db d : catalog.dbs.values()) {
                r.row(d.name);
            }
            return r;
        }
        if (w1.equals("stables") || w1.equals("tables")) {
            String dbName = ctx.db;
            if (word(t, 2).equals("from") || word(t, 2).equals("in")) {
                dbName = t.get(3).name();
            }
            Db d = requireDb(dbName);
            String kind = w1.equals("stables") ? "STABLE" : null;
            Result r = new Result().col(w1.equals("stables") ? "stable_name" : "table_name", "VARCHAR", 192);
            for (Table tb : d.tables.values()) {
                if (kind == null ? !"STABLE".equals(tb.kind) : kind.equals(tb.kind)) {
                    r.row(tb.name);
                }
            }
            return r;
        }
        // The table is checked, but the result is always empty in this stub. TDengine lists the
        // indexes that exist, including any made by CREATE INDEX.
        if (w1.equals("indexes")) {
            tableOf(t, 3, ctx);
            return new Result().col("index_name", "VARCHAR", 192).col("db_name", "VARCHAR", 64)
                    .col("table_name", "VARCHAR", 192).col("vgroup_id", "INT", 4).col("column_name", "VARCHAR", 64)
                    .col("index_type", "VARCHAR", 10);
        }
        throw new TdException(ERR_SYNTAX, "syntax error near 'show " + w1 + "'");
    }

    private String createText(Table tb) {
        Table s = catalog.storage(tb);
        if ("CHILD".equals(tb.kind)) {
            List<String> vals = new ArrayList<>();
            for (Col c : s.tags) {
                Object v = tb.tagValues.get(c.name);
                vals.add(v == null ? "NULL" : (v instanceof String ? "\"" + v + "\"" : String.valueOf(v)));
            }
            return String.format("CREATE TABLE `%s` USING `%s` TAGS (%s)", tb.name, s.name, String.join(", ", vals));
        }
        String text = String.format("CREATE %s `%s` (%s)", "STABLE".equals(tb.kind) ? "STABLE" : "TABLE", tb.name, colText(tb.cols));
        return "STABLE".equals(tb.kind) ? text + " TAGS (" + colText(tb.tags) + ")" : text;
    }

    private static String colText(List<Col> cols) {
        List<String> parts = new ArrayList<>();
        for (Col c : cols) {
            boolean sized = c.type.equals("VARCHAR") || c.type.equals("NCHAR") || c.type.equals("VARBINARY") || c.type.equals("GEOMETRY");
            parts.add(sized ? String.format("`%s` %s(%d)", c.name, c.type, c.length) : String.format("`%s` %s", c.name, c.type));
        }
        return String.join(", ", parts);
    }

    private Result describe(Table tb) {
        Table s = catalog.storage(tb);
        Result r = new Result().col("field", "VARCHAR", 64).col("type", "VARCHAR", 32).col("length", "INT", 4).col("note", "VARCHAR", 8);
        for (Col c : s.cols) {
            r.row(c.name, c.type, c.length, "");
        }
        for (Col c : s.tags) {
            r.row(c.name, c.type, c.length, "TAG");
        }
        return r;
    }

    // ------------------------------------------------------------------ DDL

    private Result create(List<Tok> t, Ctx ctx) throws SQLException {
        String what = word(t, 1);
        if (what.equals("database")) {
            int i = skipIfExists(t, 2, "if", "not", "exists");
            String name = t.get(i).name();
            if (catalog.db(name) != null) {
                if (i == 2) {
                    throw new TdException(ERR_DB_EXIST, "Database already exists");
                }
                return Result.affected(0);
            }
            Db d = new Db();
            d.name = name;
            for (int k = i + 1; k + 1 < t.size(); k++) {
                if (word(t, k).equals("keep")) {
                    d.keepMinutes = durationMinutes(t.get(k + 1).text);
                }
            }
            exec("CREATE SCHEMA IF NOT EXISTS " + SqlLexer.quoteIdent(name));
            catalog.dbs.put(name, d);
            saveCatalog();
            return Result.affected(0);
        }
        // CREATE INDEX only reports success in this stub; no index is recorded or built. TDengine
        // creates the index.
        if (what.equals("index")) {
            return Result.affected(0);
        }
        if (!what.equals("stable") && !what.equals("table")) {
            throw new TdException(ERR_SYNTAX, "syntax error near 'create " + what + "'");
        }
        int i = skipIfExists(t, 2, "if", "not", "exists");
        boolean ifNotExists = i > 2;
        Object[] r = ref(t, i, ctx);
        Db d = requireDb((String) r[0]);
        String name = (String) r[1];
        i = (int) r[2];
        if (d.tables.containsKey(name)) {
            if (ifNotExists) {
                return Result.affected(0);
            }
            throw new TdException(ERR_TABLE_EXIST, "Table already exists");
        }
        if (word(t, i).equals("using")) {
            Object[] sr = ref(t, i + 1, ctx);
            Table st = catalog.table((String) sr[0], (String) sr[1]);
            if (st == null || !"STABLE".equals(st.kind)) {
                throw new TdException(ERR_TABLE_NOT_EXIST, "STable not exist");
            }
            int k = (int) sr[2];
            List<String> tagNames = null;
            if (t.get(k).is("(")) {
                int close = matching(t, k);
                tagNames = names(t, k + 1, close);
                k = close + 1;
            }
            if (!word(t, k).equals("tags")) {
                throw new TdException(ERR_SYNTAX, "syntax error: TAGS expected");
            }
            int close = matching(t, k + 1);
            createChild(d, name, st, tagNames, splitCommas(t, k + 2, close));
            return Result.affected(0);
        }
        int close = matching(t, i);
        Table tb = new Table();
        tb.db = d.name;
        tb.name = name;
        tb.cols = columns(t, i + 1, close);
        int k = close + 1;
        boolean stable = what.equals("stable") || word(t, k).equals("tags");
        if (stable) {
            if (!word(t, k).equals("tags")) {
                throw new TdException(ERR_SYNTAX, "syntax error: TAGS expected");
            }
            int tclose = matching(t, k + 1);
            tb.tags = columns(t, k + 2, tclose);
        }
        tb.kind = stable ? "STABLE" : "NORMAL";
        if (tb.cols.isEmpty() || !tb.cols.get(0).isTimestamp()) {
            throw new TdException(ERR_SYNTAX, "the first column must be of TIMESTAMP type");
        }
        List<String> defs = new ArrayList<>();
        for (Col c : tb.cols) {
            defs.add(SqlLexer.quoteIdent(c.name) + " " + h2Type(c));
        }
        for (Col c : tb.tags) {
            defs.add(SqlLexer.quoteIdent(c.name) + " " + h2Type(c));
        }
        String ts = SqlLexer.quoteIdent(tb.cols.get(0).name);
        if (stable) {
            defs.add("\"tbname\" VARCHAR(192) INVISIBLE");
            defs.add("PRIMARY KEY (\"tbname\", " + ts + ")");
        } else {
            defs.add("PRIMARY KEY (" + ts + ")");
        }
        exec("CREATE TABLE " + h2Name(tb) + " (" + String.join(", ", defs) + ")");
        d.tables.put(name, tb);
        saveCatalog();
        return Result.affected(0);
    }

    private Table createChild(Db d, String name, Table st, List<String> tagNames, List<List<Tok>> values) throws SQLException {
        Table c = new Table();
        c.db = d.name;
        c.name = name;
        c.kind = "CHILD";
        c.stable = st.name;
        List<String> order = tagNames != null ? tagNames : new ArrayList<>();
        if (tagNames == null) {
            for (Col tag : st.tags) {
                order.add(tag.name);
            }
        }
        if (order.size() != values.size()) {
            throw new TdException(ERR_SYNTAX, "tags number not matched");
        }
        for (int i = 0; i < order.size(); i++) {
            Col tag = find(st.tags, order.get(i));
            c.tagValues.put(tag.name, value(tag, values.get(i)));
        }
        d.tables.put(name, c);
        saveCatalog();
        return c;
    }

    private static Col find(List<Col> cols, String name) {
        for (Col c : cols) {
            if (c.name.equals(name)) {
                return c;
            }
        }
        throw new TdException(ERR_SYNTAX, "Invalid column name: " + name);
    }

    private static List<String> names(List<Tok> t, int from, int to) {
        List<String> out = new ArrayList<>();
        for (List<Tok> p : splitCommas(t, from, to)) {
            out.add(p.get(0).name());
        }
        return out;
    }

    private static List<Col> columns(List<Tok> t, int from, int to) {
        List<Col> out = new ArrayList<>();
        for (List<Tok> p : splitCommas(t, from, to)) {
            out.add(column(p, 0));
        }
        return out;
    }

    /** name type[(len)] [UNSIGNED] ... */
    private static Col column(List<Tok> p, int start) {
        String name = p.get(start).name();
        String type = word(p, start + 1).toUpperCase(Locale.ROOT);
        int len = 0;
        int k = start + 2;
        if (k < p.size() && p.get(k).is("(")) {
            len = Integer.parseInt(p.get(k + 1).text);
            if (type.equals("DECIMAL") && p.get(k + 2).is(",")) {
                type = "DECIMAL(" + len + "," + p.get(k + 3).text + ")";
            }
        }
        if (word(p, k).equals("unsigned")) {
            type = type + " UNSIGNED";
        }
        switch (type) {
            case "TIMESTAMP": case "BIGINT": case "DOUBLE": case "BIGINT UNSIGNED": return new Col(name, type, 8);
            case "BOOL": case "TINYINT": case "TINYINT UNSIGNED": return new Col(name, type, 1);
            case "SMALLINT": case "SMALLINT UNSIGNED": return new Col(name, type, 2);
            case "INT": case "INT UNSIGNED": case "FLOAT": return new Col(name, type, 4);
            case "BINARY": case "VARCHAR": return new Col(name, "VARCHAR", len);
            case "NCHAR": case "VARBINARY": case "GEOMETRY": return new Col(name, type, len);
            case "JSON": return new Col(name, type, 4095);
            default:
                if (type.startsWith("DECIMAL")) {
                    return new Col(name, type, 16);
                }
                throw new TdException(ERR_SYNTAX, "Invalid data type: " + type);
        }
    }

    private static String h2Type(Col c) {
        switch (c.type) {
            case "TIMESTAMP": case "BIGINT": case "INT UNSIGNED": return "BIGINT";
            case "BIGINT UNSIGNED": return "NUMERIC(20)";
            case "BOOL": return "BOOLEAN";
            case "TINYINT": return "TINYINT";
            case "TINYINT UNSIGNED": case "SMALLINT": return "SMALLINT";
            case "SMALLINT UNSIGNED": case "INT": return "INTEGER";
            case "FLOAT": return "REAL";
            case "DOUBLE": return "DOUBLE PRECISION";
            case "JSON": return "VARCHAR";
            default:
                if (c.type.startsWith("DECIMAL")) {
                    return c.type.replace("DECIMAL", "NUMERIC");
                }
                return "VARCHAR(" + Math.max(c.length, 1) + ")";
        }
    }

    private Result drop(List<Tok> t, Ctx ctx) throws SQLException {
        String what = word(t, 1);
        int i = skipIfExists(t, 2, "if", "exists");
        boolean ifExists = i > 2;
        if (what.equals("database")) {
            String name = t.get(i).name();
            if (catalog.db(name) == null) {
                if (ifExists) {
                    return Result.affected(0);
                }
                throw new TdException(ERR_DB_NOT_EXIST, "Database not exist");
            }
            exec("DROP SCHEMA IF EXISTS " + SqlLexer.quoteIdent(name) + " CASCADE");
            catalog.dbs.remove(name);
            saveCatalog();
            return Result.affected(0);
        }
        Object[] r = ref(t, i, ctx);
        Db d = requireDb((String) r[0]);
        Table tb = d.tables.get((String) r[1]);
        if (tb == null || (what.equals("stable") && !"STABLE".equals(tb.kind))) {
            if (ifExists) {
                return Result.affected(0);
            }
            throw new TdException(ERR_TABLE_NOT_EXIST, "Table does not exist");
        }
        if ("CHILD".equals(tb.kind)) {
            try (PreparedStatement ps = h2.prepareStatement("DELETE FROM " + h2Name(catalog.storage(tb)) + " WHERE \"tbname\" = ?")) {
                ps.setString(1, tb.name);
                ps.executeUpdate();
            }
        } else {
            exec("DROP TABLE IF EXISTS " + h2Name(tb));
            if ("STABLE".equals(tb.kind)) {
                d.tables.values().removeIf(c -> "CHILD".equals(c.kind) && tb.name.equals(c.stable));
            }
        }
        d.tables.remove(tb.name);
        saveCatalog();
        return Result.affected(0);
    }

    private Result alter(List<Tok> t, Ctx ctx) throws SQLException {
        String what = word(t, 1);
        if (what.equals("database")) {
            Db d = requireDb(t.get(2).name());
            for (int k = 3; k + 1 < t.size(); k++) {
                if (word(t, k).equals("keep")) {
                    d.keepMinutes = durationMinutes(t.get(k + 1).text);
                }
            }
            saveCatalog();
            return Result.affected(0);
        }
        Table tb = tableOf(t, 2, ctx);
        Object[] r = ref(t, 2, ctx);
        int i = (int) r[2];
        String action = word(t, i);
        String target = word(t, i + 1);
        boolean tag = target.equals("tag");
        List<Col> list = tag ? tb.tags : tb.cols;
        if (action.equals("add")) {
            Col c = column(t, i + 2);
            list.add(c);
            exec("ALTER TABLE " + h2Name(tb) + " ADD COLUMN " + SqlLexer.quoteIdent(c.name) + " " + h2Type(c));
        } else if (action.equals("drop")) {
            Col c = find(list, t.get(i + 2).name());
            list.remove(c);
            exec("ALTER TABLE " + h2Name(tb) + " DROP COLUMN " + SqlLexer.quoteIdent(c.name));
        } else if (action.equals("modify")) {
            Col c = column(t, i + 2);
            Col old = find(list, c.name);
            // Only the length is taken from the new definition. A changed type in the statement is
            // ignored here, and H2 is re-declared with the old type.
            old.length = c.length;
            exec("ALTER TABLE " + h2Name(tb) + " ALTER COLUMN " + SqlLexer.quoteIdent(c.name) + " SET DATA TYPE " + h2Type(old));
        } else {
            throw new TdException(ERR_SYNTAX, "syntax error near '" + action + "'");
        }
        saveCatalog();
        return Result.affected(0);
    }

    private static int durationMinutes(String text) {
        // Only the first value of a KEEP list is kept, so "KEEP 10d,20d,30d" stores 10 days (14400
        // minutes). TDengine accepts up to three separate keep values.
        String s = text.toLowerCase(Locale.ROOT).split(",")[0].trim();
        long n = Long.parseLong(s.replaceAll("[a-z]+$", ""));
        if (s.endsWith("m")) {
            return (int) n;
        }
        if (s.endsWith("h")) {
            return (int) (n * 60);
        }
        return (int) (n * 1440);
    }

    private void exec(String sql) throws SQLException {
        try (Statement st = h2.createStatement()) {
            st.execute(sql);
        }
    }

    // ------------------------------------------------------------------ INSERT

    private Result insert(List<Tok> t, Ctx ctx) throws SQLException {
        if (!word(t, 1).equals("into")) {
            throw new TdException(ERR_SYNTAX, "syntax error: INTO expected");
        }
        int i = 2;
        int count = 0;
        while (i < t.size()) {
            Object[] r = ref(t, i, ctx);
            Db d = requireDb((String) r[0]);
            String name = (String) r[1];
            i = (int) r[2];
            Table tb = d.tables.get(name);
            if (word(t, i).equals("using")) {
                Object[] sr = ref(t, i + 1, ctx);
                Table st = catalog.table((String) sr[0], (String) sr[1]);
                if (st == null || !"STABLE".equals(st.kind)) {
                    throw new TdException(ERR_TABLE_NOT_EXIST, "STable not exist");
                }
                i = (int) sr[2];
                List<String> tagNames = null;
                if (t.get(i).is("(")) {
                    int close = matching(t, i);
                    tagNames = names(t, i + 1, close);
                    i = close + 1;
                }
                if (!word(t, i).equals("tags")) {
                    throw new TdException(ERR_SYNTAX, "syntax error: TAGS expected");
                }
                int close = matching(t, i + 1);
                if (tb == null) {
                    tb = createChild(d, name, st, tagNames, splitCommas(t, i + 2, close));
                }
                i = close + 1;
            }
            if (tb == null) {
                throw new TdException(ERR_TABLE_NOT_EXIST, "Table does not exist");
            }
            Table storage = catalog.storage(tb);
            List<String> colNames = new ArrayList<>();
            if (t.get(i).is("(")) {
                int close = matching(t, i);
                colNames = names(t, i + 1, close);
                i = close + 1;
            } else {
                for (Col c : storage.cols) {
                    colNames.add(c.name);
                }
            }
            if (!word(t, i).equals("values")) {
                throw new TdException(ERR_SYNTAX, "syntax error: VALUES expected");
            }
            i++;
            while (i < t.size() && t.get(i).is("(")) {
                int close = matching(t, i);
                writeRow(d, tb, storage, colNames, splitCommas(t, i + 1, close));
                count++;
                i = close + 1;
                if (i < t.size() && t.get(i).is(",")) {
                    i++;
                }
            }
        }
        return Result.affected(count);
    }

    private void writeRow(Db d, Table tb, Table storage, List<String> colNames, List<List<Tok>> values) throws SQLException {
        if (colNames.size() != values.size()) {
            throw new TdException(ERR_SYNTAX, "Illegal number of columns");
        }
        Map<String, Object> row = new LinkedHashMap<>();
        String tbname = "STABLE".equals(tb.kind) ? null : tb.name;
        Map<String, List<Tok>> given = new LinkedHashMap<>();
        for (int k = 0; k < colNames.size(); k++) {
            given.put(colNames.get(k), values.get(k));
        }
        if (given.containsKey("tbname")) {
            tbname = (String) value(new Col("tbname", "VARCHAR", 192), given.remove("tbname"));
        }
        for (Map.Entry<String, List<Tok>> e : given.entrySet()) {
            for (Col c : storage.cols) {
                if (c.name.equals(e.getKey())) {
                    row.put(c.name, value(c, e.getValue()));
                }
            }
        }
        putRow(d, tb, storage, tbname, row, given);
    }

    /** Writes one row; for a super table the sub-table is created from the given tag values when missing. */
    void putRow(Db d, Table tb, Table storage, String tbname, Map<String, Object> row, Map<String, ?> givenTags) throws SQLException {
        Map<String, Object> tagValues = null;
        if ("STABLE".equals(storage.kind)) {
            if (tbname == null) {
                throw new TdException(ERR_SYNTAX, "tbname is required to insert into a super table");
            }
            Table child = d.tables.get(tbname.toLowerCase());
            if (child == null) {
                child = new Table();
                child.db = d.name;
                child.name = tbname.toLowerCase();
                child.kind = "CHILD";
                child.stable = storage.name;
                for (Col tag : storage.tags) {
                    Object v = givenTags.get(tag.name);
                    child.tagValues.put(tag.name, v instanceof List ? value(tag, castTokens(v)) : v);
                }
                d.tables.put(child.name, child);
                saveCatalog();
            }
            tagValues = child.tagValues;
            tbname = child.name;
        }
        Object ts = row.get(storage.cols.get(0).name);
        if (ts == null) {
            throw new TdException(ERR_SYNTAX, "Primary timestamp column can not be null");
        }
        List<String> cols = new ArrayList<>(row.keySet());
        List<Object> vals = new ArrayList<>(row.values());
        if (tagValues != null) {
            for (Map.Entry<String, Object> e : tagValues.entrySet()) {
                cols.add(e.getKey());
                vals.add(e.getValue());
            }
            cols.add("tbname");
            vals.add(tbname);
        }
        StringBuilder sql = new StringBuilder("MERGE INTO ").append(h2Name(storage)).append(" (");
        StringBuilder marks = new StringBuilder();
        for (int k = 0; k < cols.size(); k++) {
            sql.append(k == 0 ? "" : ", ").append(SqlLexer.quoteIdent(cols.get(k)));
            marks.append(k == 0 ? "?" : ", ?");
        }
        String key = SqlLexer.quoteIdent(storage.cols.get(0).name);
        sql.append(") KEY (").append(tagValues != null ? "\"tbname\", " + key : key).append(") VALUES (").append(marks).append(")");
        try (PreparedStatement ps = h2.prepareStatement(sql.toString())) {
            for (int k = 0; k < vals.size(); k++) {
                ps.setObject(k + 1, vals.get(k));
            }
            ps.executeUpdate();
        }
    }

    @SuppressWarnings("unchecked")
    private static List<Tok> castTokens(Object o) {
        return (List<Tok>) o;
    }

    private static final DateTimeFormatter LOCAL_TS = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss[.SSSSSS][.SSS][.SS][.S]");

    /** a literal value for a column of the given type */
    static Object value(Col c, List<Tok> toks) {
        if (toks.isEmpty()) {
            throw new TdException(ERR_SYNTAX, "value expected");
        }
        Tok first = toks.get(0);
        if (first.kind == Kind.WORD && first.text.equalsIgnoreCase("null")) {
            return null;
        }
        boolean negative = first.is("-");
        Tok v = negative ? toks.get(1) : first;
        if (v.kind == Kind.WORD && (v.text.equalsIgnoreCase("now") || v.text.equalsIgnoreCase("today"))) {
            long now = System.currentTimeMillis();
            return convert(c, v.text.equalsIgnoreCase("now") ? now : now - now % 86400000L);
        }
        if (v.kind == Kind.WORD && (v.text.equalsIgnoreCase("true") || v.text.equalsIgnoreCase("false"))) {
            return convert(c, Boolean.parseBoolean(v.text.toLowerCase(Locale.ROOT)));
        }
        if (v.kind == Kind.NUMBER) {
            BigDecimal n = new BigDecimal(v.text);
            return convert(c, negative ? n.negate() : n);
        }
        if (v.kind == Kind.STRING) {
            return convert(c, v.text);
        }
        throw new TdException(ERR_SYNTAX, "syntax error near '" + v.text + "'");
    }

    static Object convert(Col c, Object v) {
        switch (c.type) {
            case "TIMESTAMP":
                if (v instanceof Number) {
                    return ((Number) v).longValue();
                }
                return parseTimestamp(v.toString());
            case "BOOL":
                if (v instanceof Boolean) {
                    return v;
                }
                if (v instanceof Number) {
                    return ((Number) v).doubleValue() != 0;
                }
                return Boolean.parseBoolean(v.toString().trim());
            case "TINYINT": case "SMALLINT": case "INT": case "BIGINT":
            case "TINYINT UNSIGNED": case "SMALLINT UNSIGNED": case "INT UNSIGNED": case "BIGINT UNSIGNED":
                if (v instanceof Boolean) {
                    return (Boolean) v ? 1L : 0L;
                }
                return new BigDecimal(v.toString().trim()).longValue();
            case "FLOAT": case "DOUBLE":
                if (v instanceof Boolean) {
                    return (Boolean) v ? 1d : 0d;
                }
                return Double.parseDouble(v.toString().trim());
            default:
                if (c.type.startsWith("DECIMAL")) {
                    return new BigDecimal(v.toString().trim());
                }
                String s = v instanceof BigDecimal ? ((BigDecimal) v).toPlainString() : v.toString();
                if (c.length > 0 && s.length() > c.length && !c.type.equals("JSON")) {
                    throw new TdException(0x2653, "Value too long for column/tag: " + c.name);
                }
                return s;
        }
    }

    static long parseTimestamp(String s) {
        String text = s.trim();
        if (text.matches("-?\\d+")) {
            return Long.parseLong(text);
        }
        try {
            return OffsetDateTime.parse(text).toInstant().toEpochMilli();
        } catch (DateTimeParseException e) {
            try {
                return LocalDateTime.parse(text.replace('T', ' '), LOCAL_TS).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
            } catch (DateTimeParseException e2) {
                throw new TdException(0x2600, "Invalid timestamp format: " + s);
            }
        }
    }

    // ------------------------------------------------------------------ DELETE

    private Result delete(List<Tok> t, Ctx ctx) throws SQLException {
        if (!word(t, 1).equals("from")) {
            throw new TdException(ERR_SYNTAX, "syntax error: FROM expected");
        }
        Table tb = tableOf(t, 2, ctx);
        int i = (int) ref(t, 2, ctx)[2];
        Table storage = catalog.storage(tb);
        List<Tok> where = new ArrayList<>(t.subList(Math.min(i + 1, t.size()), t.size()));
        StringBuilder sql = new StringBuilder("DELETE FROM ").append(h2Name(storage)).append(" WHERE ");
        if ("CHILD".equals(tb.kind)) {
            sql.append("\"tbname\" = ").append(SqlLexer.quoteString(tb.name));
            sql.append(where.isEmpty() ? "" : " AND (");
        } else if (where.isEmpty()) {
            sql.append("1=1");
        }
        if (!where.isEmpty()) {
            sql.append(SqlLexer.render(rewriteFunctions(where)));
            sql.append("CHILD".equals(tb.kind) ? ")" : "");
        }
        try (Statement st = h2.createStatement()) {
            return Result.affected(st.executeUpdate(sql.toString()));
        }
    }

    // ------------------------------------------------------------------ SELECT

    private Result select(List<Tok> t, Ctx ctx) throws SQLException {
        Result info = informationSchema(t);
        if (info != null) {
            return info;
        }
        Set<String> tsNames = new HashSet<>();
        List<Tok> toks = timeTexts(resolveTables(t, ctx, tsNames), tsNames);
        // the first or last of a timestamp is a timestamp under its alias too (FIRST(time) AS first_time)
        for (int i = 4; i + 1 < t.size(); i++) {
            if (t.get(i).is("as") && t.get(i - 1).is(")") && t.get(i - 3).is("(") && tsNames.contains(t.get(i - 2).name())
                    && Arrays.asList("first", "last", "last_row", "min", "max").contains(t.get(i - 4).name())) {
                tsNames.add(t.get(i + 1).name());
            }
        }
        toks = rewriteFunctions(toks);
        toks = rewriteQuery(toks);
        toks = inTimeOrder(t, toks, ctx);
        String sql = SqlLexer.render(toks);
        try (Statement st = h2.createStatement(); ResultSet rs = st.executeQuery(sql)) {
            return toResult(rs, tsNames);
        } catch (SQLException e) {
            throw new TdException(ERR_SYNTAX, e.getMessage() + " [H2 SQL: " + sql + "]");
        }
    }

    /** A time text compared with a timestamp column stands for that time (in this machine's zone, as TDengine reads it). */
    private static List<Tok> timeTexts(List<Tok> t, Set<String> tsNames) {
        List<Tok> out = new ArrayList<>(t);
        for (int i = 0; i + 2 < out.size(); i++) {
            Tok op = out.get(i + 1);
            if (out.get(i).isIdent() && tsNames.contains(out.get(i).name()) && out.get(i + 2).kind == Kind.STRING && op.kind == Kind.PUNCT
                    && Arrays.asList("=", "!=", "<>", ">", "<", ">=", "<=").contains(op.text)) {
                out.set(i + 2, new Tok(Kind.NUMBER, String.valueOf(parseTimestamp(out.get(i + 2).text))));
            }
        }
        return out;
    }

    /**
     * TDengine keeps each table's and sub-table's rows in time order, and a query of one table without
     * ORDER BY, groups or aggregates gives them so: H2 is told, else it gives them as written.
     */
    private List<Tok> inTimeOrder(List<Tok> t, List<Tok> toks, Ctx ctx) {
        Table tb = null;
        int depth = 0;
        for (int i = 0; i < t.size(); i++) {
            Tok k = t.get(i);
            if (depth == 0 && k.kind == Kind.WORD && Arrays.asList("order", "group", "partition", "interval", "state_window",
                    "session", "event_window", "union", "join", "distinct").contains(k.name())) {
                return toks;
            }
            if (depth == 0 && k.is("from") && tb == null && i + 1 < t.size() && t.get(i + 1).isIdent()) {
                Object[] r = ref(t, i + 1, ctx);
                tb = catalog.table((String) r[0], (String) r[1]);
            }
            depth += k.is("(") ? 1 : k.is(")") ? -1 : 0;
        }
        int at = toks.size();
        depth = 0;
        for (int i = 0; i < toks.size(); i++) {
            Tok k = toks.get(i);
            if (k.kind == Kind.WORD && i + 1 < toks.size() && toks.get(i + 1).is("(") && AGGREGATES.contains(k.name())) {
                return toks;
            }
            if (depth == 0 && k.is("limit") && at == toks.size()) {
                at = i;
            }
            depth += k.is("(") ? 1 : k.is(")") ? -1 : 0;
        }
        if (tb == null) {
            return toks;
        }
        List<Tok> order = new ArrayList<>(List.of(w("ORDER"), w("BY")));
        if ("STABLE".equals(tb.kind)) {
            order.addAll(List.of(w("\"tbname\""), p(",")));
        }
        order.add(w(SqlLexer.quoteIdent(catalog.storage(tb).cols.get(0).name)));
        List<Tok> out = new ArrayList<>(toks);
        out.addAll(at, order);
        return out;
    }

    /** FROM/JOIN references to tables: sub-tables become a filtered view of their super table. */
    private List<Tok> resolveTables(List<Tok> t, Ctx ctx, Set<String> tsNames) {
        List<Tok> out = new ArrayList<>();
        for (int i = 0; i < t.size(); i++) {
            Tok k = t.get(i);
            out.add(k);
            if ((k.is("from") || k.is("join")) && i + 1 < t.size() && t.get(i + 1).isIdent()) {
                Object[] r = ref(t, i + 1, ctx);
                requireDb((String) r[0]);
                Table tb = catalog.table((String) r[0], (String) r[1]);
                if (tb == null) {
                    throw new TdException(ERR_TABLE_NOT_EXIST, "Table does not exist: " + r[1]);
                }
                Table storage = catalog.storage(tb);
                for (Col c : storage.cols) {
                    if (c.isTimestamp()) {
                        tsNames.add(c.name);
                    }
                }
                if ("CHILD".equals(tb.kind)) {
                    // tbname is an invisible column that SELECT * leaves out: named when the query reads it
                    boolean readsTbname = t.stream().anyMatch(x -> x.isIdent() && x.name().equals("tbname"));
                    out.addAll(readsTbname ? List.of(p("("), w("SELECT"), p("*"), p(","), w("\"tbname\"")) : List.of(p("("), w("SELECT"), p("*")));
                    out.addAll(List.of(w("FROM"), w(h2Name(storage)), w("WHERE"),
                            w("\"tbname\""), p("="), new Tok(Kind.STRING, tb.name), p(")")));
                    String next = word(t, (int) r[2]);
                    if (next.isEmpty() || CLAUSE_WORDS.contains(next) || next.equals(")")) {
                        out.add(new Tok(Kind.QIDENT, tb.name));
                    }
                } else {
                    out.add(new Tok(Kind.WORD, h2Name(tb)));
                }
                i = (int) r[2] - 1;
            }
        }
        return out;
    }

    private static Tok w(String text) {
        return new Tok(Kind.WORD, text);
    }

    private static Tok p(String text) {
        return new Tok(Kind.PUNCT, text);
    }

    /** TDengine functions written with the functions H2 has or the stand-in registers. */
    static List<Tok> rewriteFunctions(List<Tok> t) {
        List<Tok> out = new ArrayList<>();
        for (int i = 0; i < t.size(); i++) {
            Tok k = t.get(i);
            boolean call = k.kind == Kind.WORD && i + 1 < t.size() && t.get(i + 1).is("(");
            String name = k.text.toLowerCase(Locale.ROOT);
            if (k.kind == Kind.WORD && name.equals("now")) {
                out.add(w("TD_NOW"));
                out.add(p("("));
                out.add(p(")"));
                if (call) {
                    i = matching(t, i + 1);
                }
                continue;
            }
            if (!call) {
                out.add(k);
                continue;
            }
            int close = matching(t, i + 1);
            List<Tok> args = rewriteFunctions(t.subList(i + 2, close));
            switch (name) {
                case "first":
                case "last":
                case "last_row":
                    // Only an argument literally named time (or * or _rowts) counts as the
                    // timestamp here. TDengine treats its primary timestamp column this way
                    // whatever it is called.
                    boolean ts = args.size() == 1 && (args.get(0).name().equals("time") || args.get(0).is("*") || args.get(0).name().equals("_rowts"));
                    if (ts) {
                        out.add(w(name.equals("first") ? "MIN" : "MAX"));
                        out.add(p("("));
                        out.add(w("time"));
                        out.add(p(")"));
                    } else {
                        out.add(w(name.equals("first") ? "TD_FIRST" : "TD_LAST"));
                        out.add(p("("));
                        out.addAll(args);
                        out.add(p(","));
                        out.add(w("time"));
                        out.add(p(")"));
                    }
                    break;
                case "spread":
                    out.add(p("("));
                    out.add(w("MAX"));
                    out.add(p("("));
                    out.addAll(args);
                    out.add(p(")"));
                    out.add(p("-"));
                    out.add(w("MIN"));
                    out.add(p("("));
                    out.addAll(args);
                    out.add(p(")"));
                    out.add(p(")"));
                    break;
                case "to_iso8601":
                    out.add(w("TD_ISO8601"));
                    out.add(p("("));
                    out.addAll(splitCommas(args, 0, args.size()).get(0));
                    out.add(p(")"));
                    break;
                case "cast":
                    out.add(k);
                    out.add(p("("));
                    for (Tok a : args) {
                        out.add(a.kind == Kind.WORD && (a.name().equals("binary") || a.name().equals("nchar")) ? w("VARCHAR") : a);
                    }
                    out.add(p(")"));
                    break;
                default:
                    String mapped = name.equals("stddev") ? "STDDEV_POP" : name.equals("variance") ? "VAR_POP" : k.text;
                    out.add(w(mapped));
                    out.add(p("("));
                    out.addAll(args);
                    out.add(p(")"));
            }
            i = close;
        }
        return out;
    }

    /** Rewrites window clauses (PARTITION BY, INTERVAL, FILL) level by level, unions included. */
    static List<Tok> rewriteQuery(List<Tok> t) {
        List<Tok> out = new ArrayList<>();
        List<Tok> part = new ArrayList<>();
        int depth = 0;
        for (int i = 0; i < t.size(); i++) {
            Tok k = t.get(i);
            if (k.is("(")) {
                depth++;
            } else if (k.is(")")) {
                depth--;
            }
            if (depth == 0 && k.is("union")) {
                out.addAll(rewriteSelect(part));
                out.add(k);
                if (i + 1 < t.size() && t.get(i + 1).is("all")) {
                    out.add(t.get(++i));
                }
                part = new ArrayList<>();
            } else {
                part.add(k);
            }
        }
        out.addAll(rewriteSelect(part));
        return out;
    }

    private static List<Tok> rewriteSelect(List<Tok> t) {
        // sub-queries first
        List<Tok> cur = new ArrayList<>();
        for (int i = 0; i < t.size(); i++) {
            Tok k = t.get(i);
            if (k.is("(") && i + 1 < t.size() && (t.get(i + 1).is("select") || t.get(i + 1).is("("))) {
                int close = matching(t, i);
                cur.add(k);
                cur.addAll(rewriteQuery(t.subList(i + 1, close)));
                cur.add(t.get(close));
                i = close;
            } else {
                cur.add(k);
            }
        }
        cur = tidySelectList(cur);
        // clauses of this level
        List<Tok> partition = null;
        Long interval = null;
        List<Tok> state = null;
        int insertAt = -1;
        List<Tok> out = new ArrayList<>();
        boolean aggregate = false;
        int depth = 0;
        for (int i = 0; i < cur.size(); i++) {
            Tok k = cur.get(i);
            if (k.is("(")) {
                depth++;
            } else if (k.is(")")) {
                depth--;
            }
            if (k.kind == Kind.WORD && i + 1 < cur.size() && cur.get(i + 1).is("(") && AGGREGATES.contains(k.name())) {
                aggregate = true;
            }
            if (depth == 0 && k.is("partition") && i + 1 < cur.size() && cur.get(i + 1).is("by")) {
                int j = i + 2;
                int d2 = 0;
                partition = new ArrayList<>();
                while (j < cur.size()) {
                    Tok x = cur.get(j);
                    if (x.is("(")) {
                        d2++;
                    } else if (x.is(")")) {
                        d2--;
                    }
                    if (d2 == 0 && x.kind == Kind.WORD && CLAUSE_WORDS.contains(x.name())) {
                        break;
                    }
                    partition.add(x);
                    j++;
                }
                if (insertAt < 0) {
                    insertAt = out.size();
                }
                i = j - 1;
                continue;
            }
            if (depth == 0 && k.is("state_window") && i + 1 < cur.size() && cur.get(i + 1).is("(")) {
                int close = matching(cur, i + 1);
                state = new ArrayList<>(cur.subList(i + 2, close));
                if (insertAt < 0) {
                    insertAt = out.size();
                }
                i = close;
                continue;
            }
            // SLIDING and FILL are dropped, and so is any second INTERVAL argument (an offset).
            // Windows therefore never overlap, are never shifted, and an empty window gives no
            // row. In TDengine, SLIDING sets the step between windows and FILL adds rows for empty
            // windows.
            if (depth == 0 && (k.is("interval") || k.is("sliding") || k.is("fill")) && i + 1 < cur.size() && cur.get(i + 1).is("(")) {
                int close = matching(cur, i + 1);
                if (k.is("interval")) {
                    interval = durationMillis(cur.get(i + 2));
                }
                if (insertAt < 0) {
                    insertAt = out.size();
                }
                depth = 0;
                i = close;
                continue;
            }
            if (depth == 0 && k.is("limit") && i + 3 < cur.size() && cur.get(i + 2).is(",")) {
                out.add(k);
                out.add(cur.get(i + 3));
                out.add(w("OFFSET"));
                out.add(cur.get(i + 1));
                i += 3;
                continue;
            }
            out.add(k);
        }
        if (state != null) {
            return stateWindow(out, state, insertAt);
        }
        if (interval == null && partition == null) {
            return out;
        }
        List<Tok> bucket = new ArrayList<>();
        if (interval != null) {
            // Windows are buckets of a column named time, counted from epoch millisecond 0. For
            // example, INTERVAL(10m) gives time / 600000 * 600000. TDengine windows the primary
            // timestamp column under any name.
            bucket.addAll(List.of(p("("), w("time"), p("/"), new Tok(Kind.NUMBER, String.valueOf(interval)), p("*"),
                    new Tok(Kind.NUMBER, String.valueOf(interval)), p(")")));
        }
        if (interval == null && !aggregate) {
            return out;
        }
        List<Tok> group = new ArrayList<>(List.of(w("GROUP"), w("BY")));
        if (partition != null) {
            // H2 reads a bare name in GROUP BY as a select alias first; TDengine means the column
            String table = fromName(out);
            for (List<Tok> col : splitCommas(partition, 0, partition.size())) {
                if (group.size() > 2) {
                    group.add(p(","));
                }
                if (table != null && col.size() == 1 && col.get(0).isIdent()) {
                    group.add(w(table + "." + SqlLexer.quoteIdent(col.get(0).text)));
                } else {
                    group.addAll(col);
                }
            }
        }
        if (interval != null) {
            if (partition != null) {
                group.add(p(","));
            }
            group.addAll(bucket);
        }
        // the clause goes where PARTITION BY / INTERVAL stood, which is before ORDER BY and LIMIT
        out.addAll(Math.min(insertAt, out.size()), group);
        if (interval != null) {
            List<Tok> replaced = new ArrayList<>();
            for (Tok k : out) {
                if (k.kind == Kind.WORD && (k.name().equals("_wstart") || k.name().equals("_wend"))) {
                    replaced.add(p("("));
                    replaced.addAll(bucket);
                    if (k.name().equals("_wend")) {
                        replaced.add(p("+"));
                        replaced.add(new Tok(Kind.NUMBER, String.valueOf(interval)));
                    }
                    replaced.add(p(")"));
                } else if (k.kind == Kind.WORD && k.name().equals("_wduration")) {
                    replaced.add(new Tok(Kind.NUMBER, String.valueOf(interval)));
                } else {
                    replaced.add(k);
                }
            }
            out = replaced;
        }
        return out;
    }

    /**
     * The select list of one level: a repeated item is kept once (TDengine allows two outputs of
     * one name, H2 sub-queries do not); in a window query the bare primary timestamp outside
     * aggregates is the timestamp of the row the selection function picks (last: latest).
     */
    private static List<Tok> tidySelectList(List<Tok> t) {
        int depth = 0;
        int select = -1;
        int from = -1;
        boolean window = false;
        for (int i = 0; i < t.size(); i++) {
            Tok k = t.get(i);
            if (k.is("(")) {
                depth++;
            } else if (k.is(")")) {
                depth--;
            } else if (depth == 0 && k.is("select") && select < 0) {
                select = i;
            } else if (depth == 0 && k.is("from") && from < 0 && select >= 0) {
                from = i;
            } else if (depth == 0 && k.is("interval")) {
                window = true;
            }
        }
        if (select < 0 || from < 0) {
            return t;
        }
        int start = select + 1;
        if (start < from && t.get(start).is("distinct")) {
            start++;
        }
        List<List<Tok>> items = splitCommas(t, start, from);
        boolean picksLast = false;
        for (Tok k : t.subList(start, from)) {
            picksLast |= k.kind == Kind.WORD && k.name().equals("td_last");
        }
        List<Tok> list = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        for (List<Tok> item : items) {
            if (!seen.add(SqlLexer.render(item))) {
                continue;
            }
            if (!list.isEmpty()) {
                list.add(p(","));
            }
            if (!window) {
                list.addAll(item);
                continue;
            }
            List<Boolean> aggregateStack = new ArrayList<>();
            for (int i = 0; i < item.size(); i++) {
                Tok k = item.get(i);
                if (k.is("(")) {
                    boolean agg = i > 0 && item.get(i - 1).kind == Kind.WORD && AGGREGATES.contains(item.get(i - 1).name());
                    aggregateStack.add(agg || (!aggregateStack.isEmpty() && aggregateStack.get(aggregateStack.size() - 1)));
                } else if (k.is(")") && !aggregateStack.isEmpty()) {
                    aggregateStack.remove(aggregateStack.size() - 1);
                }
                boolean inAggregate = !aggregateStack.isEmpty() && aggregateStack.get(aggregateStack.size() - 1);
                boolean alias = i > 0 && item.get(i - 1).is("as");
                if (k.kind == Kind.WORD && k.name().equals("time") && !inAggregate && !alias) {
                    list.addAll(List.of(w(picksLast ? "MAX" : "MIN"), p("("), w("time"), p(")")));
                    if (item.size() == 1) {
                        list.addAll(List.of(w("AS"), w("time")));
                    }
                } else {
                    list.add(k);
                }
            }
        }
        List<Tok> out = new ArrayList<>(t.subList(0, start));
        out.addAll(list);
        out.addAll(t.subList(from, t.size()));
        return out;
    }

    /**
     * STATE_WINDOW (e) over this level's FROM source: rows in time order, those with a null state
     * left out, a new window wherever e differs from the row before; the level is grouped per
     * window (and by e, which the select list may name as the window's state).
     */
    private static List<Tok> stateWindow(List<Tok> out, List<Tok> e, int at) {
        int from = -1;
        int depth = 0;
        for (int i = 0; i < at && from < 0; i++) {
            depth += out.get(i).is("(") ? 1 : out.get(i).is(")") ? -1 : 0;
            from = depth == 0 && out.get(i).is("from") ? i : -1;
        }
        int end = out.get(from + 1).is("(") ? matching(out, from + 1) + 1 : from + 2;
        int aliasEnd = end < at && out.get(end).is("as") ? end + 1 : end;
        String alias = "td_sw";
        if (aliasEnd < at && out.get(aliasEnd).isIdent() && !CLAUSE_WORDS.contains(out.get(aliasEnd).name())) {
            alias = SqlLexer.render(out.subList(aliasEnd, ++aliasEnd));
        } else {
            aliasEnd = end;
        }
        List<Tok> r = new ArrayList<>(out.subList(0, from + 1));
        r.addAll(SqlLexer.lex("(SELECT *, SUM(td_chg) OVER (ORDER BY time ROWS BETWEEN UNBOUNDED PRECEDING AND CURRENT ROW) AS td_state"
                + " FROM (SELECT *, CASE WHEN ("));
        r.addAll(e);
        r.addAll(SqlLexer.lex(") = LAG("));
        r.addAll(e);
        r.addAll(SqlLexer.lex(") OVER (ORDER BY time) THEN 0 ELSE 1 END AS td_chg FROM"));
        r.addAll(out.subList(from + 1, end));
        r.addAll(SqlLexer.lex("td_s0 WHERE ("));
        r.addAll(e);
        r.addAll(SqlLexer.lex(") IS NOT NULL) td_s1)"));
        r.add(w(alias));
        r.addAll(out.subList(aliasEnd, at));
        r.addAll(List.of(w("GROUP"), w("BY"), w(alias + ".td_state"), p(",")));
        r.addAll(e.size() == 1 && e.get(0).isIdent() ? List.of(w(alias + "." + SqlLexer.quoteIdent(e.get(0).text))) : e);
        r.addAll(out.subList(at, out.size()));
        return r;
    }

    /** the name a column of this level's FROM table can be qualified with, or null */
    private static String fromName(List<Tok> t) {
        int depth = 0;
        for (int i = 0; i + 1 < t.size(); i++) {
            Tok k = t.get(i);
            if (k.is("(")) {
                depth++;
            } else if (k.is(")")) {
                depth--;
            } else if (depth == 0 && k.is("from")) {
                Tok next = t.get(i + 1);
                if (next.kind == Kind.WORD && next.text.startsWith("\"")) {
                    return next.text;
                }
                if (next.is("(")) {
                    int close = matching(t, i + 1);
                    if (close + 1 < t.size()) {
                        Tok alias = t.get(close + 1);
                        if (alias.kind == Kind.QIDENT) {
                            return SqlLexer.quoteIdent(alias.text);
                        }
                        if (alias.kind == Kind.WORD && !CLAUSE_WORDS.contains(alias.name()) && !alias.is("as")) {
                            return alias.text;
                        }
                    }
                }
                return null;
            }
        }
        return null;
    }

    static long durationMillis(Tok tok) {
        String s = tok.text.toLowerCase(Locale.ROOT).trim();
        String num = s.replaceAll("[a-z]+$", "");
        String unit = s.substring(num.length());
        long n = Long.parseLong(num);
        switch (unit) {
            case "": case "a": return n;
            case "s": return n * 1000;
            case "m": return n * 60_000;
            case "h": return n * 3_600_000;
            case "d": return n * 86_400_000;
            case "w": return n * 7 * 86_400_000;
            // Here n is a fixed 30 days and y a fixed 365 days, so INTERVAL(1n) is 2592000000 ms.
            // TDengine treats n and y as natural calendar months and years.
            case "n": return n * 30 * 86_400_000L;
            case "y": return n * 365 * 86_400_000L;
            default: throw new TdException(ERR_SYNTAX, "Invalid interval: " + tok.text);
        }
    }

    private static Result toResult(ResultSet rs, Set<String> tsNames) throws SQLException {
        Result r = new Result();
        ResultSetMetaData md = rs.getMetaData();
        int n = md.getColumnCount();
        boolean[] isTs = new boolean[n + 1];
        for (int c = 1; c <= n; c++) {
            String label = md.getColumnLabel(c);
            int type = md.getColumnType(c);
            isTs[c] = type == Types.BIGINT && tsNames.contains(label.toLowerCase(Locale.ROOT));
            String tdType;
            int len;
            switch (type) {
                case Types.BOOLEAN: tdType = "BOOL"; len = 1; break;
                case Types.TINYINT: tdType = "TINYINT"; len = 1; break;
                case Types.SMALLINT: tdType = "SMALLINT"; len = 2; break;
                case Types.INTEGER: tdType = "INT"; len = 4; break;
                case Types.BIGINT: tdType = isTs[c] ? "TIMESTAMP" : "BIGINT"; len = 8; break;
                case Types.REAL: tdType = "FLOAT"; len = 4; break;
                // BIGINT UNSIGNED and DECIMAL columns come back typed DOUBLE here. INT UNSIGNED
                // comes back as BIGINT and TINYINT UNSIGNED as SMALLINT, following their H2
                // storage types. TDengine reports the declared column type.
                case Types.FLOAT: case Types.DOUBLE: case Types.NUMERIC: case Types.DECIMAL: tdType = "DOUBLE"; len = 8; break;
                default: tdType = "VARCHAR"; len = Math.max(1, Math.min(md.getPrecision(c), 65517));
            }
            r.col(label, tdType, len);
        }
        while (rs.next()) {
            List<Object> row = new ArrayList<>();
            for (int c = 1; c <= n; c++) {
                Object v = rs.getObject(c);
                if (v != null && isTs[c]) {
                    v = TdFunctions.iso8601(((Number) v).longValue());
                } else if (v instanceof BigDecimal) {
                    v = ((BigDecimal) v).doubleValue();
                } else if (v != null && !(v instanceof Number) && !(v instanceof Boolean) && !(v instanceof String)) {
                    v = v.toString();
                }
                row.add(v);
            }
            r.rows.add(row);
        }
        return r;
    }

    /**
     * The write proxy's form: items of {tags, fields} (or fieldStrs, with quoted strings) for one
     * super table; the sub-table is named after the measurement kind and the tag values.
     */
    public synchronized int proxyWrite(String dbName, String measurement, List<Map<String, Object>> items) throws SQLException {
        Db d = requireDb(dbName);
        Table st = d.tables.get(measurement.toLowerCase(Locale.ROOT));
        if (st == null || !"STABLE".equals(st.kind)) {
            throw new TdException(ERR_TABLE_NOT_EXIST, "STable not exist: " + measurement);
        }
        String prefix = st.name.startsWith("device_tag_value_") ? st.name.substring("device_tag_value_".length()) : st.name;
        for (Map<String, Object> item : items) {
            Map<?, ?> tags = (Map<?, ?>) item.get("tags");
            Map<?, ?> fields = item.containsKey("fields") ? (Map<?, ?>) item.get("fields") : (Map<?, ?>) item.get("fieldStrs");
            boolean quoted = !item.containsKey("fields");
            Map<String, Object> row = new LinkedHashMap<>();
            for (Col c : st.cols) {
                Object v = fields == null ? null : fields.get(c.name);
                if (v instanceof String && quoted && ((String) v).length() > 1 && ((String) v).startsWith("'") && ((String) v).endsWith("'")) {
                    v = ((String) v).substring(1, ((String) v).length() - 1);
                }
                if (v != null) {
                    row.put(c.name, convert(c, v));
                }
            }
            Map<String, Object> tagValues = new LinkedHashMap<>();
            StringBuilder tbname = new StringBuilder(prefix);
            for (Col c : st.tags) {
                Object v = tags == null ? null : tags.get(c.name);
                tagValues.put(c.name, v == null ? null : convert(c, v));
                tbname.append('_').append(v);
            }
            putRow(d, st, st, tbname.toString(), row, tagValues);
        }
        return items.size();
    }
}
