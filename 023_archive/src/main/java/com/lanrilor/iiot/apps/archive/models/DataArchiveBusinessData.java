/*
 * Defines the stored model that links an archive task to one thing model, one thing entity of that
 * model and a business data type: 1 for historical working-condition data, 2 for historical
 * aggregated data, 3 for historical alarm data. create and update run checkParameters on each
 * values map before passing it to the parent implementation through callSuper, then flush and
 * commit the meta. As a result, invalid input throws before any row is written. search calls the
 * parent search and then fills the three non-stored name fields with two batched lookups.
 */
package com.lanrilor.iiot.apps.archive.models;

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

@Model(name = ArchiveConstants.IIOT_DATA_ARCHIVE_BUSINESS_DATA, parent = "iiot_factory_scope", type = Model.ModelType.Buss,
        isAutoLog = Bool.True, displayName = "业务数据模型")
public class DataArchiveBusinessData
        extends BaseModel<DataArchiveBusinessData>
{
    private static final Logger LOGGER = LoggerFactory.getLogger(DataArchiveBusinessData.class);

    /**
     * The three name fields below have store = false. search fills them on every result, and they
     * are never written.
     */
    @Property(displayName = "任务ID")
    private String task_id;

    @Property(displayName = "物模型ID")
    private String thing_model_id;

    @Property(displayName = "物实体名称", store = false)
    private String thing_model_name;

    @Property(displayName = "物实体ID")
    private String thing_entity_id;

    @Property(displayName = "物实体名称", store = false)
    private String thing_entity_name;

    @Selection(values = {
            @Option(label = "历史工况数据", value = "1"),
            @Option(label = "历史聚合数据", value = "2"),
            @Option(label = "历史报警数据", value = "3")
    })
    @Property(displayName = "业务数据类型", dataType = DataType.SELECTION, defaultValue = "1")
    private Integer business_data_type;

    @Property(displayName = "业务数据名称", store = false)
    private String business_data_name;

    @Override
    public RecordSet create(RecordSet rs, List<Map<String, Object>> valuesList)
    {
        // Validation covers every map before the single callSuper. One invalid map therefore
        // throws and no row in the batch is created.
        for (Map<String, Object> values : valuesList)
        {
            checkParameters(rs, values);
        }
        RecordSet rSet = (RecordSet) rs.callSuper(DataArchiveBusinessData.class, "create", valuesList);
        // Flush and then commit, so the new rows are persisted before the method returns.
        rs.getMeta().flush();
        rs.getMeta().commit();
        return rSet;
    }

    @Override
    public List<Map<String, Object>> search(RecordSet rs, Filter filter, List<String> properties, Integer limit, Integer offset, String order)
    {
        // The enrichment below runs only when the parent returns a non-empty list. A null or empty
        // result is returned as it is.
        List<Map<String, Object>> bdList = (List<Map<String, Object>>) rs.callSuper(DataArchiveBusinessData.class, "search", filter, properties, limit, offset, order);
        if (CollectionUtils.isNotEmpty(bdList))
        {
            Map<String,String> models = new HashMap<>();
            RecordSet modelRs = CommonUtils.getRecordSetByModelName(rs, ArchiveConstants.IIOT_THING_MODEL);
            // A single IN query over all thing_model_ids replaces one lookup per row. Duplicate
            // ids are not removed, and at most 10000 names are fetched.
            List<Map<String, Object>> modelList = modelRs.search(Filter.in("id", bdList.stream().map(item -> item.get("thing_model_id")).collect(Collectors.toList()))
                    , Arrays.asList("id","name"), 10000, 0, "");
            for (Map<String,Object> model : modelList) {
                models.put(MapUtils.getString(model,"id"),MapUtils.getString(model,"name"));
            }
            Map<String,String> entities = new HashMap<>();
            RecordSet entityRs = CommonUtils.getRecordSetByModelName(rs, ArchiveConstants.IIOT_THING_ENTITY);
            List<Map<String, Object>> entityList = entityRs.search(Filter.in("id", bdList.stream().map(item -> item.get("thing_entity_id")).collect(Collectors.toList()))
                    , Arrays.asList("id","name"), 10000, 0, "");
            for (Map<String,Object> entity : entityList) {
                entities.put(MapUtils.getString(entity,"id"), MapUtils.getString(entity,"name"));
            }
            for (Map<String, Object> bd : bdList) {
                // MapUtils.getString returns null for an id not found in the lookup, so an
                // unresolved model or entity leaves its name field null.
                bd.put("thing_model_name", MapUtils.getString(models, MapUtils.getString(bd,"thing_model_id")));
                bd.put("thing_entity_name", MapUtils.getString(entities, MapUtils.getString(bd,"thing_entity_id")));
                // A missing business_data_type is read as 0 by getIntValue before it is passed to
                // BusinessDataType.of.
                bd.put("business_data_name", BusinessDataType.of(MapUtils.getIntValue(bd,"business_data_type")).getL());
            }
        }
        return bdList;
    }

    @Override
    public RecordSet update(RecordSet rs, Map<String, Object> values)
    {
        // Update is allowed only for exactly one record and a non-empty values map. Because
        // checkParameters requires task_id, both thing ids and business_data_type, a partial
        // update that leaves any of them out throws.
        if (!MapUtils.isEmpty(values) && rs.size() == 1)
        {
            checkParameters(rs, values);
            RecordSet rSet = (RecordSet) rs.callSuper(DataArchiveBusinessData.class, "update", values);
            rs.getMeta().flush();
            rs.getMeta().commit();
            return rSet;
        }
        throw new AppException("请选择数据归档业务数据");
    }

    /**
     * Checks in a fixed order, stopping at the first failure: the task id is present and exists,
     * then the model and entity ids are present, the model exists and the entity belongs to it,
     * then business_data_type is present. Only the presence of business_data_type is checked, not
     * its value.
     */
    private void checkParameters(RecordSet rs, Map<String, Object> values)
    {
        if (values.containsKey(ArchiveConstants.TASK_ID))
        {
            String taskId = MapUtils.getString(values, ArchiveConstants.TASK_ID);
            //check archive task
            RecordSet taskRs = CommonUtils.getRecordSetByModelName(rs, ArchiveConstants.IIOT_DATA_ARCHIVE_TASK);
            List<Map<String, Object>> taskList = taskRs.search(Filter.equal("id", taskId),
                    Collections.singletonList("name"), 1, 0, "");
            if (CollectionUtils.isEmpty(taskList)){
                throw new AppException(String.format("数据归档任务【%s】不存在", taskId));
            }

            if (values.containsKey("thing_model_id") && values.containsKey("thing_entity_id")){
                //check thing model
                String thingModelId = MapUtils.getString(values, "thing_model_id");
                RecordSet modelRs = CommonUtils.getRecordSetByModelName(rs, ArchiveConstants.IIOT_THING_MODEL);
                List<Map<String, Object>> modelList = modelRs.search(Filter.equal("id", thingModelId),
                        Collections.singletonList("name"), 1, 0, "");
                if (CollectionUtils.isEmpty(modelList)){
                    throw new AppException(String.format("物模型【%s】不存在",thingModelId));
                }

                String thingEntityId = MapUtils.getString(values, "thing_entity_id");
                RecordSet entityRs = CommonUtils.getRecordSetByModelName(rs, ArchiveConstants.IIOT_THING_ENTITY);
                // Filtering on both id and model_id rejects an entity that exists under a
                // different thing model. For example, entity E of model B with thing_model_id A
                // fails with the "model has no such entity" message.
                List<Map<String, Object>> entityList = entityRs.search(Filter.AND(Filter.equal("id", thingEntityId),Filter.equal("model_id", thingModelId)),
                        Collections.singletonList("name"), 1, 0, "");
                if (CollectionUtils.isEmpty(entityList)){
                    throw new AppException(String.format("物模型【%s】不存在物实体【%s】",thingModelId,thingEntityId));
                }
            }else if(!values.containsKey("thing_model_id")){
                throw new AppException("参数【物模型ID】缺失");
            }else if (!values.containsKey("thing_entity_id")){
                throw new AppException("参数【物实体ID】缺失");
            }

            if (!values.containsKey("business_data_type")){
                throw new AppException("参数【业务数据类型】缺失");
            }

        }else{
            // Without task_id nothing else is checked; this error is raised first.
            throw new AppException("参数【任务ID】缺失");
        }

    }

}
