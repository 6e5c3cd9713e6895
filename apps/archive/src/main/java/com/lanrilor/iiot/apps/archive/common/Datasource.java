package com.lanrilor.iiot.apps.archive.common;

import java.util.Objects;

/**
 * 数据源(连接地址、用户、密码、数据库)
 */
public class Datasource {
    /**
     * All fields are final, so equals and hashCode stay fixed once the object is built.
     */
    private final String url;
    private final String user;
    private final String password;
    private final String database;

    public Datasource(String url, String user, String password, String database) {
        this.url = url;
        this.user = user;
        this.password = password;
        this.database = database;
    }

    public String getUrl() {
        return url;
    }

    public String getUser() {
        return user;
    }

    public String getPassword() {
        return password;
    }

    public String getDatabase() {
        return database;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Datasource)) {
            return false;
        }
        Datasource that = (Datasource) o;
        // The password takes part in equality, so two sources that differ only by password are
        // distinct, for example as map keys.
        return Objects.equals(url, that.url) && Objects.equals(user, that.user)
                && Objects.equals(password, that.password) && Objects.equals(database, that.database);
    }

    @Override
    public int hashCode() {
        // Hashes the same four fields equals compares; the two must change together.
        return Objects.hash(url, user, password, database);
    }
}
