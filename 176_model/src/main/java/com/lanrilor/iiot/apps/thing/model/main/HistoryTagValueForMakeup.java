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
        specialMap.put("\u0000", "");
        specialMap.put("\u0001", "");
        specialMap.put("\u0002", "");
        specialMap.put("\u0003", "");
        specialMap.put("\u0004", "");
        specialMap.put("\u0005", "");
        specialMap.put("\u0006", "");
        specialMap.put("\u0007", "");
        specialMap.put("\b", "");
        specialMap.put("\u000B", "");
        specialMap.put("\f", "");
        specialMap.put("\u000E", "");
        specialMap.put("\u000F", "");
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
        specialMap.put("\u001A", "");
        specialMap.put("\u001B", "");
        specialMap.put("\u001C", "");
        specialMap.put("\u001D", "");
        specialMap.put("\u001E", "");
        specialMap.put("\u001F", "");
        specialMap.put("&", "");
        specialMap.put(">", "");
        specialMap.put("\n", "");
        specialMap.put("\r", "");
        specialMap.put("\t", "");
        specialMap.put("'", " ");
    }

    @SDK.MethodService(name = "reportHistory", description = "上报历史测点值", auth = "reportHistory")
    public boolean reportHistory(RecordSet rs, List<Map<String, Object>> valuesList) {
        if (CollectionUtils.isEmpty(valuesList)) {
            logger.error("建模服务-->历史回补-->valuesList数据为空");
            return false;
        }

        try {
            RecordSet entityRs = rs.getMeta().get("iiot_thing_entity");
            RecordSet storeRs = ThingConstant.Rs.RS_STORE;

            // 物实体id -> 模型id
            Map<String, String> entityModelMap = new HashMap<>();

            // 测点数据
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

            // 查询物实体
            List<Map<String, Object>> entityList = entityRs.search(Filter.in("id", entityIds), Arrays.asList("is_enable", "stop_time", "report_time_config"), entityIds.size(), 0, "");
            if (CollectionUtils.isEmpty(entityList)) {
                String errorReason = "建模服务-->历史回补-->物实体id不存在" + JSON.toJSONString(entityIds);
                logger.error(errorReason);
                // 物实体不存在的时候也返回true
                return true;
            }

            List<String> existIds = entityList.stream().map(bean -> bean.get("id").toString()).collect(Collectors.toList());

            // 缓存物实体启用状态，记录停用物实体的停用时间
            Map<String, Long> entityStopTimeMap = new HashMap<>();
            for (Map<String, Object> entityItem : entityList) {
                String entityId = entityItem.get("id").toString();

                if (!CacheManager.entityStatusMap.containsKey(entityId)) {
                    if ("1".equals(entityItem.get("is_enable"))) {
                        CacheManager.entityStatusMap.put(entityId, true);
                    } else {
                        CacheManager.entityStatusMap.put(entityId, false);
                    }
                }

                if ("1".equals(entityItem.get("is_enable"))) {
                    continue;
                }

                if (entityItem.get("stop_time") == null) {
                    entityStopTimeMap.put(entityId, 0L);
                    continue;
                }

                Long stopTimeTs = DateUtil.objToTimeMillis(entityItem.get("stop_time"));
                entityStopTimeMap.put(entityId, stopTimeTs);
            }

            // 获取report_time_config
            Map<String, String> reportTimeConfigMap = new HashMap<>();
            for (Map<String, Object> entity : entityList) {
                String id = MapUtils.getString(entity, "id");
                String reportTimeConfig = MapUtils.getString(entity, "report_time_config");
                logger.info("reportHistory方法调用, id: " + id + ", report_time_config: "+ reportTimeConfig);
                reportTimeConfigMap.put(id, reportTimeConfig);
            }

            long cloudTs = System.currentTimeMillis();

            for (Map<String, Object> values : valuesList) {
                String entityId = MapUtils.getString(values, "entity_id");
                String propertyId = MapUtils.getString(values, "property_id");
                long ts = MapUtils.getLongValue(values, "ts");
                String qs = MapUtils.getString(values, "qs");
                Object value = values.get("value");

                //测点时间早于当前时间一年以上则跳过
                if (((cloudTs - ts) / 1000L > 365 * 24 * 60 * 60)) {
                    continue;
                }

                String modelId;
                if (entityModelMap.containsKey(entityId)) {
                    modelId = entityModelMap.get(entityId);
                } else {
                    modelId = (String) entityRs.call("getModelId", entityId);
                    entityModelMap.put(entityId, modelId);
                }

                if (StringUtils.isBlank(modelId)) {
                    logger.error("建模服务-->历史回补失败，找不到模型id, 数据:{}", values);
                    continue;
                }

                //获取ModelMeta
                ModelMeta modelMeta = ModelUtil.getModelMetaById(rs, modelId);

                if (modelMeta == null) {
                    logger.error("建模服务-->历史回补失败，找不到ModelMeta, 模型id:{}, 数据:{}", modelId, values);
                    continue;
                }

                if (value instanceof String) {
                    for (String key : specialMap.keySet()) {
                        String propertyValueStr = (String) value;
                        if (propertyValueStr.contains(key)) {
                            value = propertyValueStr.replace(key, specialMap.get(key));
                        }
                    }
                }

                // 缓存中没有物实体状态时默认为停用
                if (!CacheManager.entityStatusMap.containsKey(entityId)) {
                    CacheManager.entityStatusMap.put(entityId, false);
                }

                // 如果物实体已经停用，则不推送数据
                if (entityStopTimeMap.containsKey(entityId)) {
                    Long stopTimeTs = entityStopTimeMap.get(entityId);
                    if (stopTimeTs < ts) {
                        String errorMsg = String.format("建模服务-->历史回补-->设备已停用：%s", entityId);
                        logger.error(errorMsg);
                        continue;
                    }
                }

                if (0 == existIds.size() || !existIds.contains(entityId)) {
                    //物实体不存在
                    String errorMsg = String.format("建模服务-->历史回补-->设备不存在：%s", entityId);
                    logger.error(errorMsg);
                    continue;
                }

                // 校验测点值
                Tuple4<Boolean, Object, PropertyMeta, String> checkValueResult = TagValue.checkValue(modelMeta,
                        value, entityId, propertyId);

                if (Boolean.FALSE.equals(checkValueResult.getItem1())) {
                    continue;
                }
                if (null == checkValueResult.getItem1()) {
                    //校验结果为空时质量码置为invalid
                    qs = "invalid";
                }

                //推送到fabric历史消息队列
                Map<String, Object> propertyMap = new HashMap<String, Object>();
                Map<String, Object> properties = new HashMap<String, Object>();
                properties.put("ts", ts);
                properties.put("value", value);
                properties.put("qs", qs);
                propertyMap.put(propertyId, properties);
                addToFabricHistoryMessageQueue(rs, new HashMap<String, Map<String, Object>>() {{
                    put(entityId, propertyMap);
                }});

                //判断是否存储
                Boolean noStore = isNoStore(rs,modelId,entityId,propertyId);
                if(noStore) {
                    continue;
                }

                value = checkValueResult.getItem2();
                // 判断report_time_config
                String reportTimeConfig = reportTimeConfigMap.get(entityId);
                long basicTs = "1".equals(reportTimeConfig) ? ts : cloudTs;

                // 使用store函数转换存储格式
                Map<String, Object> valueMap = (Map)storeRs.call("changeToStoreMap", ts, cloudTs, entityId, propertyId, basicTs, qs, value);
                if (value instanceof Double) {
                    doubleValuesList.add(valueMap);
                } else if (value instanceof String) {
                    stringValuesList.add(valueMap);
                } else if (value instanceof Boolean) {
                    booleanValuesList.add(valueMap);
                } else if (value instanceof Integer || value instanceof Long) {
                    integerValuesList.add(valueMap);
                } else {
                    logger.error("建模服务-->历史回补异常，value的类型不对，类型:{}, 值:{}", value.getClass(), values);
                }
            }

            logger.info("建模服务-->历史缓存工况回补，存入自动回补文件");

            // 按类型批量存入回补文件
            if (doubleValuesList.size() > 0) {
                storeRs.call("saveToRestoreFile", doubleValuesList, "device_tag_value_double");
            }

            if (stringValuesList.size() > 0) {
                storeRs.call("saveToRestoreFile", stringValuesList, "device_tag_value_string");
            }

            if (booleanValuesList.size() > 0) {
                storeRs.call("saveToRestoreFile", booleanValuesList, "device_tag_value_boolean");
            }

            if (integerValuesList.size() > 0) {
                storeRs.call("saveToRestoreFile", integerValuesList, "device_tag_value_int");
            }

            return true;
        } catch (Exception e) {
            logger.error("建模服务-->历史回补异常", e);
        }

        return false;
    }

    private void addToFabricHistoryMessageQueue(RecordSet rs, Map<String, Map<String, Object>> entityMap) {
        try {
            rs.getMeta().get("iiot_fabric_realtime_store_after_processor").call("addHistoryMessage", entityMap);
        } catch (Exception e) {
            logger.error("iiot_thing_entity_history_tagvalue-->addToFabricHistoryMessageQueue 异常：", e);
        }
    }

    /**
     * 上报gzip压缩的JSON历史测点值，每条记录的键为 e:物实体, p:属性, t:时间, q:质量码, v:值
     */
    @SDK.MethodService(name = "reportZipHistory", description = "上报历史测点值", auth = "reportZipHistory")
    public boolean reportZipHistory(RecordSet rs, byte[] valuesListBytes, String protocolType) {
        if (valuesListBytes == null || valuesListBytes.length == 0) {
            logger.error("建模服务-->历史回补-->valuesListBytes数据为空");
            return false;
        }

        try {
            boolean isBinary = "binary".equalsIgnoreCase(protocolType);
            // 解压缩
            byte[] decompressGzipData = GzipHelper.decompressGzipData(valuesListBytes);
            List<Map<String, Object>> valuesList = (List<Map<String, Object>>) JSON.parse(decompressGzipData, Feature.SafeMode);

            if (CollectionUtils.isEmpty(valuesList)) {
                logger.error("建模服务-->历史回补-->解压缩后的valuesList数据为空");
                return false;
            }

            RecordSet entityRs = rs.getMeta().get("iiot_thing_entity");
            RecordSet storeRs = ThingConstant.Rs.RS_STORE;

            // 物实体id -> 模型id
            Map<String, String> entityModelMap = new HashMap<>();

            // 测点数据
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

            entityIds = entityIds.stream().distinct().collect(Collectors.toList());

            // 查询物实体
            List<Map<String, Object>> entityList = entityRs.search(Filter.in("id", entityIds),
                    Arrays.asList("is_enable", "stop_time", "report_time_config"), entityIds.size(), 0, "");
            if (CollectionUtils.isEmpty(entityList)) {
                String errorReason = "建模服务-->历史回补-->物实体id不存在" + JSON.toJSONString(entityIds);
                logger.error(errorReason);
                // 物实体不存在的时候也返回true
                return true;
            }

            List<String> existIds = entityList.stream().map(bean -> bean.get("id").toString()).collect(Collectors.toList());

            // 缓存物实体启用状态，记录停用物实体的停用时间
            Map<String, Long> entityStopTimeMap = new HashMap<>();
            for (Map<String, Object> entityItem : entityList) {
                String entityId = entityItem.get("id").toString();

                if (!CacheManager.entityStatusMap.containsKey(entityId)) {
                    if ("1".equals(entityItem.get("is_enable"))) {
                        CacheManager.entityStatusMap.put(entityId, true);
                    } else {
                        CacheManager.entityStatusMap.put(entityId, false);
                    }
                }

                if ("1".equals(entityItem.get("is_enable"))) {
                    continue;
                }

                if (entityItem.get("stop_time") == null) {
                    entityStopTimeMap.put(entityId, 0L);
                    continue;
                }

                Long stopTimeTs = DateUtil.objToTimeMillis(entityItem.get("stop_time"));
                entityStopTimeMap.put(entityId, stopTimeTs);
            }

            // 获取report_time_config
            Map<String, String> reportTimeConfigMap = new HashMap<>();
            for (Map<String, Object> entity : entityList) {
                String id = MapUtils.getString(entity, "id");
                String reportTimeConfig = MapUtils.getString(entity, "report_time_config");
                logger.info("reportZipHistory方法调用, id: " + id + ", report_time_config: " + reportTimeConfig);
                reportTimeConfigMap.put(id, reportTimeConfig);
            }

            long cloudTs = System.currentTimeMillis();

            for (Map<String, Object> values : valuesList) {
                String entityId = MapUtils.getString(values, "e");
                String propertyId = MapUtils.getString(values, "p");
                long ts = MapUtils.getLongValue(values, "t");
                String qs = MapUtils.getString(values, "q");
                Object value = values.get("v");

                //测点时间早于当前时间一年以上则跳过
                if (((cloudTs - ts) / 1000L > 365 * 24 * 60 * 60)) {
                    continue;
                }

                String modelId;
                if (entityModelMap.containsKey(entityId)) {
                    modelId = entityModelMap.get(entityId);
                } else {
                    modelId = (String) entityRs.call("getModelId", entityId);
                    entityModelMap.put(entityId, modelId);
                }

                if (StringUtils.isBlank(modelId)) {
                    logger.error("建模服务-->历史回补失败，找不到模型id, 数据:{}", values);
                    continue;
                }

                //获取ModelMeta
                ModelMeta modelMeta = ModelUtil.getModelMetaById(rs, modelId);

                if (modelMeta == null) {
                    logger.error("建模服务-->历史回补失败，找不到ModelMeta, 模型id:{}, 数据:{}", modelId, values);
                    continue;
                }

                if (value instanceof String) {
                    for (String key : specialMap.keySet()) {
                        String propertyValueStr = (String) value;
                        if (propertyValueStr.contains(key)) {
                            value = propertyValueStr.replace(key, specialMap.get(key));
                        }
                    }
                }

                // 缓存中没有物实体状态时默认为停用
                if (!CacheManager.entityStatusMap.containsKey(entityId)) {
                    CacheManager.entityStatusMap.put(entityId, false);
                }

                // 如果物实体已经停用，则不推送数据
                if (entityStopTimeMap.containsKey(entityId)) {
                    Long stopTimeTs = entityStopTimeMap.get(entityId);
                    if (stopTimeTs < ts) {
                        String errorMsg = String.format("建模服务-->历史回补-->设备已停用：%s", entityId);
                        logger.error(errorMsg);
                        continue;
                    }
                }

                if (0 == existIds.size() || !existIds.contains(entityId)) {
                    //物实体不存在
                    String errorMsg = String.format("建模服务-->历史回补-->设备不存在：%s", entityId);
                    logger.error(errorMsg);
                    continue;
                }

                // 二进制协议上报的是属性消息序号，需转换为属性ID
                if (isBinary) {
                    String pid = CacheManager.PropertyCache.getCustomPropertyId(modelId, propertyId);
                    if (StringUtils.isBlank(pid)) {
                        logger.error("根据属性消息序号【{}】未找到相关属性ID信息，请检查消息序号是否正确", propertyId);
                        continue;
                    }
                    propertyId = pid;
                }

                // 校验测点值
                Tuple4<Boolean, Object, PropertyMeta, String> checkValueResult = TagValue.checkValue(modelMeta,
                        value, entityId, propertyId);

                if (Boolean.FALSE.equals(checkValueResult.getItem1())) {
                    continue;
                }
                if (null == checkValueResult.getItem1()) {
                    //校验结果为空时质量码置为invalid
                    qs = "invalid";
                }

                //推送到fabric历史消息队列
                Map<String, Object> propertyMap = new HashMap<String, Object>();
                Map<String, Object> properties = new HashMap<String, Object>();
                properties.put("ts", ts);
                properties.put("value", value);
                properties.put("qs", qs);
                propertyMap.put(propertyId, properties);
                addToFabricHistoryMessageQueue(rs, new HashMap<String, Map<String, Object>>() {{
                    put(entityId, propertyMap);
                }});

                //判断是否存储
                Boolean noStore = isNoStore(rs, modelId, entityId, propertyId);
                if (noStore) {
                    continue;
                }

                value = checkValueResult.getItem2();
                // 判断report_time_config
                String reportTimeConfig = reportTimeConfigMap.get(entityId);
                long basicTs = "1".equals(reportTimeConfig) ? ts : cloudTs;

                // 使用store函数转换存储格式
                Map<String, Object> valueMap = (Map) storeRs.call("changeToStoreMap", ts, cloudTs, entityId, propertyId, basicTs, qs, value);
                if (value instanceof Double) {
                    doubleValuesList.add(valueMap);
                } else if (value instanceof String) {
                    stringValuesList.add(valueMap);
                } else if (value instanceof Boolean) {
                    booleanValuesList.add(valueMap);
                } else if (value instanceof Integer || value instanceof Long) {
                    integerValuesList.add(valueMap);
                } else {
                    logger.error("建模服务-->历史回补异常，value的类型不对，类型:{}, 值:{}", value.getClass(), values);
                }
            }

            logger.info("建模服务-->历史缓存工况回补，存入自动回补文件");

            // 按类型批量存入回补文件
            if (doubleValuesList.size() > 0) {
                storeRs.call("saveToRestoreFile", doubleValuesList, "device_tag_value_double");
            }

            if (stringValuesList.size() > 0) {
                storeRs.call("saveToRestoreFile", stringValuesList, "device_tag_value_string");
            }

            if (booleanValuesList.size() > 0) {
                storeRs.call("saveToRestoreFile", booleanValuesList, "device_tag_value_boolean");
            }

            if (integerValuesList.size() > 0) {
                storeRs.call("saveToRestoreFile", integerValuesList, "device_tag_value_int");
            }

            return true;
        } catch (Exception e) {
            logger.error("建模服务-->历史回补异常", e);
        }

        return false;
    }

    private Boolean isNoStore(RecordSet rs, String modelId, String entityId, String propertyId) {
        PropertyMeta propertyMeta = PropertyUtil.getEntityPropertyById(rs, entityId, propertyId);
        if (propertyMeta == null) {
            // 如果不是实体属性，则获取模型属性
            propertyMeta = PropertyUtil.getModelPropertyById(rs, modelId, propertyId);
        }
        //属性不存在或保存方式为5时不存储
        if(Objects.isNull(propertyMeta)) {
            return true;
        }
        String data_save_mode = propertyMeta.getAttrAsStr("data_save_mode");
        if("5".equals(data_save_mode)) {
            return true;
        }
        return false;
    }
}
