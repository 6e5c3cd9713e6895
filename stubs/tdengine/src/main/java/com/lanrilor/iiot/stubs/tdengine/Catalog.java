// Stand-in for TDengine: the databases, super tables, sub-tables and normal tables it knows.
package com.lanrilor.iiot.stubs.tdengine;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Catalog {

    public static class Col {
        public String name;
        public String type;   // TDengine type name as DESCRIBE shows it, e.g. VARCHAR, BIGINT
        public int length;

        public Col() {
        }

        Col(String name, String type, int length) {
            this.name = name;
            this.type = type;
            this.length = length;
        }

        boolean isTimestamp() {
            return "TIMESTAMP".equals(type);
        }
    }

    public static class Table {
        public String db;
        public String name;
        public String kind;      // STABLE, CHILD, NORMAL
        public String stable;    // for CHILD
        public List<Col> cols = new ArrayList<>();
        public List<Col> tags = new ArrayList<>();
        public Map<String, Object> tagValues = new LinkedHashMap<>();
    }

    public static class Db {
        public String name;
        public int keepMinutes = 5256000;
        public Map<String, Table> tables = new LinkedHashMap<>();
    }

    public Map<String, Db> dbs = new LinkedHashMap<>();

    Db db(String name) {
        return dbs.get(name.toLowerCase());
    }

    Table table(String db, String name) {
        Db d = db(db);
        return d == null ? null : d.tables.get(name.toLowerCase());
    }

    /** the table whose rows hold the data: the super table for a sub-table */
    Table storage(Table t) {
        return "CHILD".equals(t.kind) ? table(t.db, t.stable) : t;
    }
}
