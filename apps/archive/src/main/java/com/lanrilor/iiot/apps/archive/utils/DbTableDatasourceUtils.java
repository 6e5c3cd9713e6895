/*
 * Builds, for one archive task, a list of TDengine connection descriptions, one for each
 * well-formed "database|stable" entry in the task's source configuration. It reads the task
 * record, rejects any source type other than TDengine, and takes the URL and credentials from the
 * default system database of that type. It then expands each stable into its subtables through
 * TDengineUtils. A Meta is created on each call and passed to destroyMeta in the finally block, so
 * every exit reaches that cleanup, including a thrown DataArchiveException.
 */
package com.lanrilor.iiot.apps.archive.utils;

import com.lanrilor.iiot.apps.archive.common.SourceType;
import com.lanrilor.snest.engine.utils.Tuple;
import com.lanrilor.iiot.apps.archive.common.exception.DataArchiveException;
import com.lanrilor.snest.engine.container.Meta;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.rule.Filter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * description: 基于数据库表维度解析数据源
 */
public class DbTableDatasourceUtils implements IDatasourceUtils {
    private static final Logger LOGGER = LoggerFactory.getLogger(DbTableDatasourceUtils.class);

    /**
     * Fixed at construction; each getDatasourceList call re-reads this task's record, so edits to
     * the task between calls are seen.
     */
    private final String taskId;

    public DbTableDatasourceUtils(String taskId) {
        this.taskId = taskId;
    }

    @Override
    public List<Map<String, Object>> getDatasourceList() {
        List<Map<String, Object>> datasourceList = new ArrayList<>();
        // 获取数据归档任务
        Meta meta = null;
        try {
            meta = CommonUtils.createMeta();
            RecordSet taskRs = CommonUtils.getRecordSetByModelName(meta, "iiot_data_archive_task");
            // Only the first matching record is used, and an empty result stops the method before
            // any database configuration is read.
            List<Map<String, Object>> taskMapList = taskRs.search(Filter.equal("id", taskId), Collections.singletonList("*"), 1, 0, "");
            if (CollectionUtils.isEmpty(taskMapList)) {
                throw new DataArchiveException(String.format("数据归档任务【%s】不存在", taskId));
            }

            // 源端配置数据源类型
            Map<String, Object> taskMap = taskMapList.get(0);
            // MapUtils.getIntValue yields 0 when source_type is missing or not numeric, and that 0
            // is what SourceType.of receives.
            SourceType srcType = SourceType.of(MapUtils.getIntValue(taskMap, "source_type"));
            if (!srcType.equals(SourceType.TDENGINE)) {
                throw new DataArchiveException(String.format("系统暂不支持源端数据源类型:【%s】", srcType.getL1()));
            }
            // 从系统数据库管理模块获取系统默认数据库
            List<Map<String, Object>> dbMapList = CommonUtils.getRecordSetByModelName(meta, "iiot_db_config")
                    .search(Filter.AND(Filter.equal("is_sys_db", "1"), Filter.equal("is_delete", "0"), Filter.equal("type", srcType.getL2())),
                            Collections.singletonList("*"), 1, 0, "");
            if (CollectionUtils.isEmpty(dbMapList)) {
                throw new DataArchiveException(String.format("系统【数据库管理】模块没有配置【%s】类型默认数据库", srcType.getL2()));
            }

            // 解析源端配置数据表名
            Map<String, Object> dbMap = dbMapList.get(0);
            Map<String, Object> srcConfigs = MapUtils.getMap(taskMap, "source_configuration");
            // If source_configuration or tables is absent, this list is null and the loop throws.
            List<String> tableNameList = (List<String>) MapUtils.getObject(srcConfigs, "tables");
            for (String tableName : tableNameList) {
                // Entries without a separator, or with any number of parts other than exactly two,
                // are skipped silently. For example, "db|st|x" is skipped.
                if (!tableName.contains("|")) {
                    continue;
                }
                // split takes a regex, so the pipe is escaped; "plant|meters" gives database
                // "plant" and stable "meters", "|meters" is kept with an empty database, and
                // "plant|" splits to one part because trailing empties are dropped, so it is
                // skipped.
                String[] tableArr = tableName.split("\\|");
                if (tableArr.length != 2) {
                    continue;
                }

                String dsUrl = MapUtils.getString(dbMap, "url");
                String dsUser = MapUtils.getString(dbMap, "username");
                String dsPassword = MapUtils.getString(dbMap, "password");
                // The database comes from the entry, while the connection and credentials always
                // come from the system default database.
                String dsDatabase = tableArr[0];
                String dsStable = tableArr[1];

                Map<String, Object> datasource = new HashMap<>();
                datasource.put("url", dsUrl);
                // The output key is "user" even though the configuration field read above is
                // "username".
                datasource.put("user", dsUser);
                datasource.put("password", dsPassword);
                datasource.put("database", dsDatabase);
                List<Tuple<String, String>> tableList = new ArrayList<>();
                // A null name pattern is passed so that every subtable of the stable is requested.
                List<String> subTables = TDengineUtils.getSubTableListInStable(dsUrl, dsUser, dsPassword, dsDatabase, dsStable, null);
                // A stable with no subtables still adds a datasource whose tables list is empty;
                // each tuple pairs the stable name with one subtable name.
                if (CollectionUtils.isNotEmpty(subTables)) {
                    for (String subTable : subTables) {
                        tableList.add(new Tuple<>(dsStable, subTable));
                    }
                }
                datasource.put("tables", tableList);
                datasourceList.add(datasource);
            }
            // The list is empty when the tables list is empty or every entry was skipped.
            return datasourceList;
        } finally {
            // meta is still null here if createMeta threw.
            CommonUtils.destroyMeta(meta);
        }
    }
}
