/*
 * Declares the contract for writing a list of row maps into one database table, described by a
 * column schema.
 */
package com.lanrilor.iiot.apps.tdstore.utils;

import com.lanrilor.iiot.apps.tdstore.common.Column;

import java.sql.SQLException;
import java.util.List;
import java.util.Map;

/**
 * 自适应批量插入器接口
 */
public interface IAdaptiveBatchInserter {

    void adaptiveBatchInsert(String dbName, String tableName, List<Column> tableSchema, List<Map<String, Object>> insertData) throws SQLException;
}
