/*
 * Holds the connection settings, database and table names, and a time range for reading from
 * TDengine. It is a mutable bean that can be filled through the full constructor or through
 * setters after the empty constructor. getType reports TDENGINE whatever the fields contain.
 */
package com.lanrilor.iiot.apps.storemanagement.common;

import com.lanrilor.snest.engine.utils.Tuple;

public class TDengineSource implements DataSource {

    private String url;
    private String user;
    private String password;
    private String database;
    private String sTable;
    private String table;
    private Tuple<String, String> queryRangeByTime;

    /**
     * The empty constructor leaves every field null until a setter assigns it.
     */
    public TDengineSource() {
    }

    /**
     * Values are assigned as given, with no checks, so any argument may be null.
     */
    public TDengineSource(String url, String user, String password, String database, String sTable, String table, Tuple<String, String> queryRangeByTime) {
        this.url = url;
        this.user = user;
        this.password = password;
        this.database = database;
        this.sTable = sTable;
        this.table = table;
        this.queryRangeByTime = queryRangeByTime;
    }

    @Override
    public DataSourceType getType() {
        // The result is constant and independent of the fields, so even a partly filled source
        // reports TDENGINE.
        return DataSourceType.TDENGINE;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getDatabase() {
        return database;
    }

    public void setDatabase(String database) {
        this.database = database;
    }

    /**
     * The accessor names use a capital S ("STable") for the sTable field.
     */
    public String getSTable() {
        return sTable;
    }

    public void setSTable(String sTable) {
        this.sTable = sTable;
    }

    public String getTable() {
        return table;
    }

    public void setTable(String table) {
        this.table = table;
    }

    public Tuple<String, String> getQueryRangeByTime() {
        return queryRangeByTime;
    }

    public void setQueryRangeByTime(Tuple<String, String> queryRangeByTime) {
        this.queryRangeByTime = queryRangeByTime;
    }

}
