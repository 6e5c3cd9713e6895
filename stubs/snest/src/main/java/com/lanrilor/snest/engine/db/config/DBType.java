/* Stand-in for the host engine (com.lanrilor.snest): a plain version of what the apps call. */
package com.lanrilor.snest.engine.db.config;

public enum DBType {
    MySQL("mysql"), Oracle("oracle"), PostgreSQL("postgresql"), GaussDB("gaussdb"), OceanBase("oceanbase");

    private final String name;

    DBType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public static DBType ofUrl(String url) {
        String u = url == null ? "" : url.toLowerCase();
        for (DBType t : values()) {
            if (u.startsWith("jdbc:" + t.name)) {
                return t;
            }
        }
        return u.startsWith("jdbc:mariadb") ? MySQL : MySQL;
    }
}
