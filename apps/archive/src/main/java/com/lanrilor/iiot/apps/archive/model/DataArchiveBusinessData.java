/*
 * Defines the archive business-data record that links a task to a thing model, a thing entity and
 * a business data type (1 historical working-condition data, 2 historical aggregated data, 3
 * historical alarm data, default 1). search runs the inherited query through rs.callSuper, then
 * fills the three name fields that are not stored. It does this with one batch lookup for the
 * referenced model ids and one for the entity ids, then writes the names back into each row map.
 * checkParameters validates a value map against existing tasks, models and entities.
 */
package com.lanrilor.iiot.apps.archive.model;

import com.lanrilor.iiot.apps.archive.common.ArchiveConstants;
import com.lanrilor.iiot.apps.archive.common.BusinessDataType;
import com.lanrilor.iiot.apps.archive.utils.CommonUtils;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.exception.AppException;
import com.lanrilor.snest.engine.model.Bool;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.sdk.BaseModel;
import com.lanrilor.snest.sdk.DataType;
import com.lanrilor.snest.sdk.annotation.meta.Model;
import com.lanrilor.snest.sdk.annotation.meta.Property;
import com.lanrilor.snest.sdk.annotation.orm.Option;
import com.lanrilor.snest.sdk.annotation.orm.Selection;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 数据归档业务数据模型
 *
 */
@Model(name = "iiot_data_archive_business_data",
        parent = "iiot_factory_scope",
        type = Model.ModelType.Buss,
        isAutoLog = Bool.True,
        displayName = "业务数据模型")
public class DataArchiveBusinessData extends BaseModel<DataArchiveBusinessData> {

    private static final Logger LOGGER = LoggerFactory.getLogger(DataArchiveBusinessData.class);

    @Property(displayName = "任务ID")
    private String task_id;

    @Property(displayName = "物模型ID")
    private String thing_model_id;

    /**
     * Marked store = false; search fills it from the thing model's name.
     */
    @Property(displayName = "物实体名称", store = false)
    private String thing_model_name;

    @Property(displayName = "物实体ID")
    private String thing_entity_id;

    @Property(displayName = "物实体名称", store = false)
    private String thing_entity_name;

    /**
     * Kept as an Integer; search maps it to a display name, and a missing value reaches
     * BusinessDataType.of as 0 because MapUtils.getIntValue defaults to 0.
     */
    @Property(displayName = "业务数据类型", dataType = DataType.SELECTION, defaultValue = "1")
    @Selection(values = {
            @Option(label = "历史工况数据", value = "1"),
            @Option(label = "历史聚合数据", value = "2"),
            @Option(label = "历史报警数据", value = "3")
    })
    private Integer business_data_type;

    @Property(displayName = "业务数据名称", store = false)
    private String business_data_name;

    @Override
    public List<Map<String, Object>> search(RecordSet rs, Filter filter, List<String> properties, Integer limit, Integer offset, String order) {

        // The parent search handles the filter, paging and ordering unchanged; this override only
        // enriches the maps it returns.
        List<Map<String, Object>> bdList = (List<Map<String, Object>>) rs.callSuper(DataArchiveBusinessData.class, "search", filter, properties, limit, offset, order);

        // For an empty or null result the lookups are skipped and the same value is returned.
        if (CollectionUtils.isNotEmpty(bdList)) {
            /* 1. 补充物模型信息 */
            Map<String, String> models = new HashMap<>();

            RecordSet modelRs = CommonUtils.getRecordSetByModelName(rs, ArchiveConstants.IIOT_THING_MODEL);

            // Ids are not deduplicated, and the query is capped at 10000 rows with offset 0 and no
            // ordering; the model lookup uses the "searchList" call, while the entity lookup below
            // uses search.
            List<Map<String, Object>> modelList = (List<Map<String, Object>>)
                    modelRs.call("searchList", Filter.in("id", bdList.stream().map(item -> item.get("thing_model_id")).collect(Collectors.toList())), Arrays.asList("id", "name"), 10000, 0, "");

            for (Map<String, Object> model : modelList) {

                // Ids are keyed as Strings, so the lookups below must also read row ids with
                // getString.
                models.put(MapUtils.getString(model, "id"), MapUtils.getString(model, "name"));
            }

            /* 2. 补充物实体信息 */
            Map<String, String> entities = new HashMap<>();

            RecordSet entityRs = CommonUtils.getRecordSetByModelName(rs, ArchiveConstants.IIOT_THING_ENTITY);

            List<Map<String, Object>> entityList =
                    entityRs.search(Filter.in("id", bdList.stream().map(item -> item.get("thing_entity_id")).collect(Collectors.toList())), Arrays.asList("id", "name"), 10000, 0, "");

            for (Map<String, Object> entity : entityList) {

                entities.put(MapUtils.getString(entity, "id"), MapUtils.getString(entity, "name"));
            }

            /* 3. 回填物模型、物实体及业务数据类型名称 */
            for (Map<String, Object> bd : bdList) {

                // A row whose id is missing or unmatched gets a null name, because
                // MapUtils.getString returns null for an absent key.
                bd.put("thing_model_name", MapUtils.getString(models, MapUtils.getString(bd, "thing_model_id")));

                bd.put("thing_entity_name", MapUtils.getString(entities, MapUtils.getString(bd, "thing_entity_id")));

                bd.put("business_data_name", BusinessDataType.of(MapUtils.getIntValue(bd, "business_data_type")).getL());
            }
        }

        return bdList;
    }

    /**
     * Checks run in a fixed order and stop at the first AppException: the task, then the
     * model/entity pair, then the business data type.
     */
    private void checkParameters(RecordSet rs, Map<String, Object> values) {
        if (values.containsKey(ArchiveConstants.TASK_ID)) {
            String taskId = MapUtils.getString(values, ArchiveConstants.TASK_ID);

            RecordSet taskRs = CommonUtils.getRecordSetByModelName(rs, ArchiveConstants.IIOT_DATA_ARCHIVE_TASK);

            // Existence check only: limit 1 and just the name column.
            List<Map<String, Object>> taskList = taskRs.search(Filter.equal("id", taskId), Collections.singletonList("name"), 1, 0, "");
            if (CollectionUtils.isEmpty(taskList)) {
                throw new AppException(String.format("数据归档任务【%s】不存在", taskId));
            }

            // Model and entity are validated only as a pair; if both are absent, the model-missing
            // error is reported first.
            if (values.containsKey("thing_model_id") && values.containsKey("thing_entity_id")) {
                String thingModelId = MapUtils.getString(values, "thing_model_id");

                RecordSet modelRs = CommonUtils.getRecordSetByModelName(rs, ArchiveConstants.IIOT_THING_MODEL);

                List<Map<String, Object>> modelList = modelRs.search(Filter.equal("id", thingModelId), Collections.singletonList("name"), 1, 0, "");
                if (CollectionUtils.isEmpty(modelList)) {
                    throw new AppException(String.format("物模型【%s】不存在", thingModelId));
                }

                String thingEntityId = MapUtils.getString(values, "thing_entity_id");

                RecordSet entityRs = CommonUtils.getRecordSetByModelName(rs, ArchiveConstants.IIOT_THING_ENTITY);

                // Matching on both id and model_id rejects an entity that exists but belongs to a
                // different model.
                List<Map<String, Object>> entityList = entityRs.search(Filter.AND(Filter.equal("id", thingEntityId), Filter.equal("model_id", thingModelId)), Collections.singletonList("name"), 1, 0, "");
                if (CollectionUtils.isEmpty(entityList)) {
                    throw new AppException(String.format("物模型【%s】不存在物实体【%s】", thingModelId, thingEntityId));
                }

            } else if (!values.containsKey("thing_model_id")) {
                throw new AppException("参数【物模型ID】缺失");
            } else if (!values.containsKey("thing_entity_id")) {
                throw new AppException("参数【物实体ID】缺失");
            }

            // Only the key's presence is checked, so a null value or a value outside 1 to 3
            // passes.
            if (!values.containsKey("business_data_type")) {
                throw new AppException("参数【业务数据类型】缺失");
            }

        } else {
            // A map without task_id fails here without any lookup.
            throw new AppException("参数【任务ID】缺失");
        }
    }

}
