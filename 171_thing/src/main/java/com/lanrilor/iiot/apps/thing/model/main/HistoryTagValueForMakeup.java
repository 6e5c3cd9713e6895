package com.lanrilor.iiot.apps.thing.model.main;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.parser.Feature;
import com.lanrilor.iiot.apps.thing.common.DateUtil;
import com.lanrilor.iiot.apps.thing.common.GzipHelper;
import com.lanrilor.iiot.apps.thing.common.ModelUtil;
import com.lanrilor.iiot.apps.thing.common.PropertyUtil;
import com.lanrilor.iiot.apps.thing.common.ThingConstant;
import com.lanrilor.iiot.apps.thing.common.datacache.CacheManager;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.model.ModelMeta;
import com.lanrilor.snest.engine.model.PropertyMeta;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.engine.utils.Tuple4;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.SDK;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SDK.Model(name = "iiot_thing_entity_history_tagvalue", parent = "iiot_thing_entity_history_tagvalue")
public class HistoryTagValueForMakeup extends Model {

    private static final Logger logger = LoggerFactory.getLogger(HistoryTagValueForMakeup.class);

    private static final Map<String, String> specialMap = new HashMap<>();


    static {
        specialMap.put("\0", "");
        specialMap.put("\u0001", "");
        specialMap.put("\u0002", "");
        specialMap.put("\u0003", "");
        specialMap.put("\u0004", "");
        specialMap.put("\u0005", "");
        specialMap.put("\u0006", "");
        specialMap.put("\u0007", "");
        specialMap.put("\b", "");
        specialMap.put("\u000b", "");
        specialMap.put("\f", "");
        specialMap.put("\u000e", "");
        specialMap.put("\u000f", "");
        specialMap.put("\u0010", "");
        specialMap.put("\u0011", "");
        specialMap.put("\u0012", "");
        specialMap.put("\u0013", "");
        specialMap.put("\u0014", "");
        specialMap.put("\u0015", "");
        specialMap.put("\u0016", "");
        specialMap.put("\u0017", "");
        specialMap.put("\u0018", "");
        specialMap.put("\u0019", "");
        specialMap.put("\u001a", "");
        specialMap.put("\u001b", "");
        specialMap.put("\u001c", "");
        specialMap.put("\u001d", "");
        specialMap.put("\u001e", "");
        specialMap.put("\u001f", "");
        specialMap.put("&", "");
        specialMap.put(">", "");
        specialMap.put("\n", "");
        specialMap.put("\r", "");
        specialMap.put("\t", "");
        specialMap.put("'", " ");
    }

    /**
     * 上报点值历史接口
     * @param valuesList
     * @return
     **/
    @SDK.MethodService(name = "reportHistory", description = "上报历史测点值", auth = "reportHistory")
    public boolean reportHistory(RecordSet rs, List<Map<String, Object>> valuesList) {
        if (CollectionUtils.isEmpty(valuesList)) {
            logger.error("建模服务-->历史回补-->valuesList数据为空");
            return false;
        }

        try {
            //辅助变量
            RecordSet entityRs = rs.getMeta().get("iiot_thing_entity", new String[0]);
            RecordSet storeRs = ThingConstant.Rs.RS_STORE;
            Map<String, String> entityModelMap = new HashMap<>();
            List<Map<String, Object>> doubleValuesList = new ArrayList<>();
            List<Map<String, Object>> stringValuesList = new ArrayList<>();
            List<Map<String, Object>> booleanValuesList = new ArrayList<>();
            List<Map<String, Object>> integerValuesList = new ArrayList<>();
            List<String> entityIds = new ArrayList<>();
            for (Map<String, Object> values : valuesList) {
                String entityId = MapUtils.getString(values, "entity_id");
                if (StringUtils.isNotBlank(entityId) && !entityIds.contains(entityId)) {
                    entityIds.add(entityId);
                }
            }
            entityIds = entityIds.stream().distinct().collect(Collectors.toList());
            List<Map<String, Object>> entityList = (List<Map<String, Object>>)entityRs.search(Filter.in("id", entityIds), Arrays.asList("is_enable", "stop_time", "report_time_config"), entityIds.size(), 0, "");
            if (entityList == null || entityList.size() == 0) {
                String errorReason = "建模服务-->历史回补-->物实体id不存在" + JSON.toJSONString(entityIds);
                logger.error(errorReason);
                return true;
            }
            List<String> existIds = entityList.stream().map(bean -> bean.get("id").toString()).collect(Collectors.toList());
            //每个物实体静止时间
            Map<String, Long> entityStopTimeMap = new HashMap<>();
            for (Map<String, Object> entityItem : entityList) {
                String entityId =  entityItem.get("id").toString();
                if (!CacheManager.entityStatusMap.containsKey(entityId)) {
                    if ("1".equals(entityItem.get("is_enable"))) {
                        CacheManager.entityStatusMap.put(entityId,true);
                    } else {
                        CacheManager.entityStatusMap.put(entityId,false);
                    }
                }
                if ("1".equals(entityItem.get("is_enable"))) {
                    continue;
                }else {
                    if (entityItem.get("stop_time") == null) {
                        entityStopTimeMap.put(entityId, 0L);
                        continue;
                    }
                    Long stopTimeTs = DateUtil.objToTimeMillis(entityItem.get("stop_time"));
                    entityStopTimeMap.put(entityId, stopTimeTs);
                }
            }
            //获取物实体上报类型
            Map<String, String> reportTimeConfigMap = new HashMap<>();
            for (Map<String, Object> entity : entityList) {
                reportTimeConfigMap.put(MapUtils.getString(entity, "id"), MapUtils.getString(entity, "report_time_config"));
            }
            long cloudTs = System.currentTimeMillis();
            //校验数值
            for (Map<String, Object> values : valuesList) {
                String entityId = MapUtils.getString(values, "entity_id");
                String propertyId = MapUtils.getString(values, "property_id");
                long ts = MapUtils.getLongValue(values, "ts");
                String qs = MapUtils.getString(values, "qs");
                Object value = values.get("value");
                String modelId;
                if (entityModelMap.containsKey(entityId)) {
                    modelId = entityModelMap.get(entityId);
                } else {
                    modelId = (String)entityRs.call("getModelId", new Object[] { entityId });
                    entityModelMap.put(entityId, modelId);
                }
                if (StringUtils.isBlank(modelId)) {
                    logger.error("建模服务-->历史回补失败，找不到模型id, 数据:{}", values);
                    continue;
                }
                ModelMeta modelMeta = ModelUtil.getModelById(rs, modelId);
                if (modelMeta == null) {
                    logger.error("建模服务-->历史回补失败，找不到ModelMeta, 模型id:{}, 数据:{}", modelId, values);
                    continue;
                }
                //特殊字符转换
                if (value instanceof String) {
                    for (String key : specialMap.keySet()) {
                        String propertyValueStr = (String) value;
                        if (propertyValueStr.contains(key)) {
                            value = propertyValueStr.replace(key, specialMap.get(key));
                        }
                    }
                }
                if (!CacheManager.entityStatusMap.containsKey(entityId)){
                    CacheManager.entityStatusMap.put(entityId,false);
                }
                //判断物实体是否停用
                if (entityStopTimeMap.containsKey(entityId)) {
                    Long stopTimeTs = entityStopTimeMap.get(entityId);
                    if (stopTimeTs < ts) {
                        String errorMsg = String.format("建模服务-->历史回补-->设备已停用：%s", entityId);
                        logger.error(errorMsg);
                        continue;
                    }
                }
                if (existIds.size() == 0 || !existIds.contains(entityId)) {
                    String errorMsg = String.format("建模服务-->历史回补-->设备不存在：%s", entityId);
                    logger.error(errorMsg);
                    continue;
                }
                Tuple4<Boolean, Object, PropertyMeta, String> checkValueResult = TagValue.checkValue(modelMeta, value, entityId, propertyId);
                if (Boolean.FALSE.equals(checkValueResult.getItem1())) {
                    continue;
                } else if (null == checkValueResult.getItem1()) {
                    qs = "invalid";
                }
                //过滤不需要存储的属性类型的数据
                Boolean noStore = isNoStore(modelMeta, propertyId);
                if (noStore) {
                    continue;
                }
                value = checkValueResult.getItem2();
                String reportTimeConfig = reportTimeConfigMap.get(entityId);
                long basicTs = "1".equals(reportTimeConfig) ? ts : cloudTs;
                Map<String, Object> valueMap = (Map<String, Object>)storeRs.call("changeToStoreMap", new Object[] { Long.valueOf(ts), Long.valueOf(cloudTs), entityId, propertyId, Long.valueOf(basicTs), qs, value });
                if (value instanceof Double) {
                    doubleValuesList.add(valueMap);
                    continue;
                }
                if (value instanceof String) {
                    stringValuesList.add(valueMap);
                    continue;
                }
                if (value instanceof Boolean) {
                    booleanValuesList.add(valueMap);
                    continue;
                }
                if (value instanceof Integer || value instanceof Long) {
                    integerValuesList.add(valueMap);
                    continue;
                }
                logger.error("建模服务-->历史回补异常，value的类型不对，类型:{}, 值:{}", value.getClass(), values);
            }
            //写入自动回补文件
            logger.info("建模服务-->历史缓存工况回补，存入自动回补文件");
            if (doubleValuesList.size() > 0) {
                storeRs.call("saveToRestoreFile", new Object[] { doubleValuesList, "device_tag_value_double" });
            }
            if (stringValuesList.size() > 0) {
                storeRs.call("saveToRestoreFile", new Object[] { stringValuesList, "device_tag_value_string" });
            }
            if (booleanValuesList.size() > 0) {
                storeRs.call("saveToRestoreFile", new Object[] { booleanValuesList, "device_tag_value_boolean" });
            }
            if (integerValuesList.size() > 0) {
                storeRs.call("saveToRestoreFile", new Object[] { integerValuesList, "device_tag_value_int" });
            }
            return true;
        } catch (Exception e) {
            logger.error("建模服务-->历史回补异常", e);
            return false;
        }
    }

    /**
     * 上报点值历史接口
     * @param valuesListBytes
     * @return
     **/
    @SDK.MethodService(name = "reportZipHistory", description = "上报历史测点值", auth = "reportZipHistory")
    public boolean reportZipHistory(RecordSet rs, byte[] valuesListBytes) {
        if (valuesListBytes == null || valuesListBytes.length == 0) {
            logger.error("建模服务-->历史回补-->valuesListBytes数据为空");
            return false;
        }
        
        try {
            byte[] decompressGzipData = GzipHelper.decompressGzipData(valuesListBytes);
            List<Map<String, Object>> valuesList = (List<Map<String, Object>>) JSON.parse(decompressGzipData, new Feature[0]);
            if (CollectionUtils.isEmpty(valuesList)) {
                logger.error("建模服务-->历史回补-->解压缩后的valuesList数据为空");
                return false;
            }
            
            //辅助变量
            RecordSet entityRs = rs.getMeta().get("iiot_thing_entity", new String[0]);
            RecordSet storeRs = ThingConstant.Rs.RS_STORE;
            
            Map<String, String> entityModelMap = new HashMap<>();
            List<Map<String, Object>> doubleValuesList = new ArrayList<>();
            List<Map<String, Object>> stringValuesList = new ArrayList<>();
            List<Map<String, Object>> booleanValuesList = new ArrayList<>();
            List<Map<String, Object>> integerValuesList = new ArrayList<>();
            
            List<String> entityIds = new ArrayList<>();
            for (Map<String, Object> values : valuesList) {
                String entityId = MapUtils.getString(values, "e");
                if (StringUtils.isNotBlank(entityId) && !entityIds.contains(entityId)) {
                    entityIds.add(entityId);
                }
            }
            List<Map<String, Object>> entityList = (List<Map<String, Object>>)entityRs.search(Filter.in("id", entityIds), Arrays.asList("is_enable", "stop_time", "report_time_config"), entityIds.size(), 0, "");
            if (entityList == null || entityList.size() == 0) {
                String errorReason = "建模服务-->历史回补-->物实体id不存在" + JSON.toJSONString(entityIds);
                logger.error(errorReason);
                return true;
            }
            List<String> existIds = entityList.stream().map(bean -> bean.get("id").toString()).collect(Collectors.toList());
            //每个物实体静止时间
            Map<String, Long> entityStopTimeMap = new HashMap<>();
            for (Map<String, Object> entityItem : entityList) {
                String entityId =  entityItem.get("id").toString();
                if (!CacheManager.entityStatusMap.containsKey(entityId)) {
                    if ("1".equals(entityItem.get("is_enable"))) {
                        CacheManager.entityStatusMap.put(entityId,true);
                    } else {
                        CacheManager.entityStatusMap.put(entityId,false);
                    }
                }
                if ("1".equals(entityItem.get("is_enable"))) {
                    continue;
                }else {
                    if (entityItem.get("stop_time") == null) {
                        entityStopTimeMap.put(entityId, 0L);
                        continue;
                    }
                    Long stopTimeTs = DateUtil.objToTimeMillis(entityItem.get("stop_time"));
                    entityStopTimeMap.put(entityId, stopTimeTs);
                }
            }
            
            //获取物实体上报类型
            Map<String, String> reportTimeConfigMap = new HashMap<>();
            for (Map<String, Object> entity : entityList) {
                String id = MapUtils.getString(entity, "id");
                String reportTimeConfig = MapUtils.getString(entity, "report_time_config");
                logger.info("reportZipHistory方法调用, id: " + id + ", report_time_config: " + reportTimeConfig);
                reportTimeConfigMap.put(id, reportTimeConfig);
            }
            long cloudTs = System.currentTimeMillis();
            //校验数值
            for (Map<String, Object> values : valuesList) {
                String entityId = MapUtils.getString(values, "e");
                String propertyId = MapUtils.getString(values, "p");
                long ts = MapUtils.getLongValue(values, "t");
                String qs = MapUtils.getString(values, "q");
                Object value = values.get("v");
                
                String modelId;
                if (entityModelMap.containsKey(entityId)) {
                    modelId = entityModelMap.get(entityId);
                } else {
                    modelId = (String)entityRs.call("getModelId", new Object[] { entityId });
                    entityModelMap.put(entityId, modelId);
                }
                if (StringUtils.isBlank(modelId)) {
                    logger.error("建模服务-->历史回补失败，找不到模型id, 数据:{}", values);
                    continue;
                }
                ModelMeta modelMeta = ModelUtil.getModelById(rs, modelId);
                if (modelMeta == null) {
                    logger.error("建模服务-->历史回补失败，找不到ModelMeta, 模型id:{}, 数据:{}", modelId, values);
                    continue;
                }
                //特殊字符转换
                if (value instanceof String) {
                    for (String key : specialMap.keySet()) {
                        String propertyValueStr = (String) value;
                        if (propertyValueStr.contains(key)) {
                            value = propertyValueStr.replace(key, specialMap.get(key));
                        }
                    }
                }
                if (!CacheManager.entityStatusMap.containsKey(entityId)){
                    CacheManager.entityStatusMap.put(entityId,false);
                }
                //判断物实体是否停用
                if (entityStopTimeMap.containsKey(entityId)) {
                    Long stopTimeTs = entityStopTimeMap.get(entityId);
                    if (stopTimeTs < ts) {
                        String errorMsg = String.format("建模服务-->历史回补-->设备已停用：%s", entityId);
                        logger.error(errorMsg);
                        continue;
                    }
                }
                if (existIds.size() == 0 || !existIds.contains(entityId)) {
                    String errorMsg = String.format("建模服务-->历史回补-->设备不存在：%s", entityId);
                    logger.error(errorMsg);
                    continue;
                }
                Tuple4<Boolean, Object, PropertyMeta, String> checkValueResult = TagValue.checkValue(modelMeta, value, entityId, propertyId);
                if (Boolean.FALSE.equals(checkValueResult.getItem1())) {
                    continue;
                } else if (null == checkValueResult.getItem1()) {
                    qs = "invalid";
                }
                //过滤不需要存储的属性类型的数据
                Boolean noStore = isNoStore(modelMeta, propertyId);
                if (noStore) {
                    continue;
                }
                value = checkValueResult.getItem2();
                String reportTimeConfig = reportTimeConfigMap.get(entityId);
                long basicTs = "1".equals(reportTimeConfig) ? ts : cloudTs;
                
                Map<String, Object> valueMap = (Map<String, Object>)storeRs.call("changeToStoreMap", new Object[] { Long.valueOf(ts), Long.valueOf(cloudTs), entityId, propertyId, Long.valueOf(basicTs), qs, value });
                if (value instanceof Double) {
                    doubleValuesList.add(valueMap);
                    continue;
                }
                if (value instanceof String) {
                    stringValuesList.add(valueMap);
                    continue;
                }
                if (value instanceof Boolean) {
                    booleanValuesList.add(valueMap);
                    continue;
                }
                if (value instanceof Integer || value instanceof Long) {
                    integerValuesList.add(valueMap);
                    continue;
                }
                logger.error("建模服务-->历史回补异常，value的类型不对，类型:{}, 值:{}", value.getClass(), values);
            }
            //写入自动回补文件
            logger.info("建模服务-->历史缓存工况回补，存入自动回补文件");
            if (doubleValuesList.size() > 0) {
                storeRs.call("saveToRestoreFile", new Object[] { doubleValuesList, "device_tag_value_double" });
            }
            if (stringValuesList.size() > 0) {
                storeRs.call("saveToRestoreFile", new Object[] { stringValuesList, "device_tag_value_string" });
            }
            if (booleanValuesList.size() > 0) {
                storeRs.call("saveToRestoreFile", new Object[] { booleanValuesList, "device_tag_value_boolean" });
            }
            if (integerValuesList.size() > 0) {
                storeRs.call("saveToRestoreFile", new Object[] { integerValuesList, "device_tag_value_int" });
            }
            return true;
        } catch (Exception e) {
            logger.error("建模服务-->历史回补异常", e);
            return false;
        }
    }
    
    /**
     * Description 过滤不需要存储的属性类型的数据
     **/
    private Boolean isNoStore(ModelMeta modelMeta, String propertyId) {
        PropertyMeta currentPropertyMeta = PropertyUtil.getPropertyById(modelMeta, propertyId);
        //过滤数据
        if (Objects.isNull(currentPropertyMeta)) {
            return true;
        }
        String data_save_mode = currentPropertyMeta.getAttrAsStr("data_save_mode");
        return "5".equals(data_save_mode);
    }

}
