/*
 * Writes one reported tag value for a thing entity and spreads it to the in-memory tag record,
 * Redis and storage. writeValue2 validates the value with TagValue.checkValue and applies a linear
 * or Groovy-expression transform. It then checks the value against a range or length limit and
 * updates the tag record while holding a lock on it. The sie_online property takes its own path:
 * it writes Redis status hashes, the relational entity row (with one retry) and the time-series
 * store, then logs online/offline transitions. calcuAndWriteForNonlinear instead derives a tag
 * purely from an expression over other tags. Both methods return the written fields, or an empty
 * map when the value is rejected or any step throws.
 */
package com.lanrilor.iiot.apps.thing.model.main;

import com.alibaba.fastjson.JSON;
import com.lanrilor.iiot.apps.thing.common.DoubleFormatUtils;
import com.lanrilor.iiot.apps.thing.common.GroovyUtils;
import com.lanrilor.iiot.apps.thing.common.JSONHelper;
import com.lanrilor.iiot.apps.thing.common.KeyLogUtils;
import com.lanrilor.iiot.apps.thing.common.PropertyUtil;
import com.lanrilor.iiot.apps.thing.common.TagValueUtil;
import com.lanrilor.iiot.apps.thing.common.ThingConstant;
import com.lanrilor.iiot.apps.thing.common.enums.DeviceStatusEnums;
import com.lanrilor.iiot.apps.thing.common.enums.GroovyTagNameEnums;
import com.lanrilor.snest.engine.container.Meta;
import com.lanrilor.snest.engine.context.BaseContextHandler;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.exception.AppException;
import com.lanrilor.snest.engine.model.ModelMeta;
import com.lanrilor.snest.engine.model.PropertyMeta;
import com.lanrilor.snest.engine.utils.Tuple4;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.SDK;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SDK.Model(name = "iiot_thing_entity_tagvalue", parent = "iiot_thing_entity_tagvalue")
public class TagValueForWrite extends Model {

    private static final Logger logger = LoggerFactory.getLogger(TagValueForWrite.class);

    /**
     * 写设备云点位数据到redis和数据库
     */
    public Map<String, Object> writeValue2(RecordSet rs, ModelMeta modelMeta, String entityId, String propertyId, Object value, long ts, long cloudTs) {
        // Holds the fields written to the tag and is also the return value: ts, cloud_ts, qs,
        // value/old_value/old_basic_ts when non-null, and basic_ts added last. Every rejection or
        // exception returns a fresh empty map instead.
        final Map<String, Object> updateValues = new HashMap<>(8);
        try {
            // item1 FALSE rejects the value outright and null accepts it with quality "invalid".
            // item2 is the possibly converted value and item3 the property metadata used for
            // everything below.
            Tuple4<Boolean, Object, PropertyMeta, String> checkResult = TagValue.checkValue(modelMeta, value, entityId, propertyId);
            if (Boolean.FALSE.equals(checkResult.getItem1())) {
                return new HashMap<>();
            }
            value = checkResult.getItem2();
            final PropertyMeta propertyMeta = checkResult.getItem3();
            String qs = "good";
            if (null == checkResult.getItem1()) {
                qs = "invalid";
            }

            // Only Double, Integer and Long count as numeric; every other data_type goes to the
            // non-numeric branch, where only nonlinear expressions apply.
            final Object data_type = propertyMeta.getAttr("data_type");
            final String property_source = propertyMeta.getAttrAsStr("property_source");
            boolean isNumber = "Double".equals(data_type) || "Integer".equals(data_type) || "Long".equals(data_type);
            final String is_linear_relationship = propertyMeta.getAttrAsStr("is_linear_relationship");

            // The lock below is on this returned RecordSet object, so writes are serialized only
            // against other code synchronizing on that same instance.
            final RecordSet currentTag = (RecordSet) rs.call("getTagValue", entityId, propertyId);

            //防止并发问题，先锁定当前点位，在当前点位计算完毕后再计算其他点位
            synchronized (currentTag) {
                //数字类型
                if (isNumber) {
                    //自定义变换
                    if (!"3".equals(property_source) && is_linear_relationship != null) { //属性来源不为常量类型才进行变换
                        // There is no default case, so any other is_linear_relationship value
                        // leaves the checked value untouched.
                        switch (is_linear_relationship) {
                            case "linear": {//仅支持数字类型的线性变换，比如value * k + b
                                // Missing factors default to k=1 and b=0, i.e. no change; e.g. raw
                                // 12.5 with k=2, b=-1 gives 24.0, or 24 for an Integer property.
                                final double multi_power = Double.parseDouble(propertyMeta.getAttrAsStr("multi_power", "1"));
                                final double offset = Double.parseDouble(propertyMeta.getAttrAsStr("offset", "0"));
                                value = calculationValueForLinear(value, multi_power, offset, data_type);
                                break;
                            }
                            case "nonlinear": {//支持数据/数字/布尔类型的非线性变换，取值来源于同一设备或当前点位
                                final String linear_relationship_exp = propertyMeta.getAttrAsStr("linear_relationship_exp");
                                // The incoming value is handed in so "$this.<pid>.value$" in the
                                // expression resolves to it rather than to the stored value.
                                value = calculation(currentTag, linear_relationship_exp, value, ts, qs, data_type);
                                break;
                            }
                        }
                    }

                    //数字、自定义变换后的值以浮点型进行校验
                    final Double minValue = (Double) propertyMeta.getAttr("min_value");
                    final Double maxValue = (Double) propertyMeta.getAttr("max_value");
                    // Range checks always run on the transformed value as a double, whatever the
                    // declared integer/long type.
                    final double currentValue = DoubleFormatUtils.toDouble(value);
                    // Bounds are inclusive and a missing bound is open; e.g. min 0, max 100: 100
                    // passes, 120 fails, and with both null nothing is checked.
                    if (
                        //minValue为空, maxValue不为空, 当前值大于maxValue，属于非法值
                            (minValue == null && maxValue != null && currentValue > maxValue) ||
                                    //maxValue为空, minValue不为空, 当前值小于minValue，属于非法值
                                    (maxValue == null && minValue != null && currentValue < minValue) ||
                                    //minValue/maxValue都不为空, 当前值小于minValue或大于maxValue，属于非法值
                                    (minValue != null && maxValue != null && (currentValue < minValue || currentValue > maxValue))
                    ) {
                        //如果属性包含特殊值，则使用特殊值存储到数据库中
                        final Boolean is_specific_value_valid = (Boolean) propertyMeta.getAttr("is_specific_value_valid");
                        // Anything other than exactly Boolean.TRUE, including a missing attribute,
                        // throws. The outer catch turns that into a warning and an empty map, so
                        // nothing is written for this value.
                        if (is_specific_value_valid != Boolean.TRUE) {
                            final String msg = "建模服务-->" + entityId + "." + propertyId + "属性的值" + currentValue + "不在取值范围【" + minValue + "," + maxValue + "】内";
                            throw new AppException(msg);
                        }
                        //使用特殊值代替非法值
                        final Object specific_value = propertyMeta.getAttr("specific_value");
                        // specific_value is converted to the property's data type so the stored
                        // substitute matches the numeric type.
                        value = TagValueUtil.changeNumberValue(specific_value, data_type);
                    }
                }//字符串或json类型
                else if ("nonlinear".equals(is_linear_relationship) && (!"3".equals(property_source))) {
                    final String linear_relationship_exp = propertyMeta.getAttrAsStr("linear_relationship_exp");
                    value = calculation(currentTag, linear_relationship_exp, value, ts, qs, data_type);
                    if ("String".equals(data_type) || "JSON".equals(data_type)) {
                        // A length of 0 (the default) disables the check, and any configured
                        // length is capped at the database maximum. E.g. length 50 with a
                        // 60-character result triggers the substitute or the exception.
                        int length = propertyMeta.getAttrAsInt("length", (Integer) 0);
                        length = Math.min(length, ThingConstant.DB_STRING_MAX_LENGTH);
                        if (length != 0 && value.toString().length() > length) {
                            //如果属性包含特殊值，则使用特殊值存储到数据库中
                            final Boolean is_specific_value_valid = (Boolean) propertyMeta.getAttr("is_specific_value_valid");
                            if (is_specific_value_valid != Boolean.TRUE) {
                                final String msg = String.format("建模服务-->数据长度异常【%s】：%s.%s", value, entityId, propertyId);
                                throw new AppException(msg);
                            }
                            //使用特殊值代替非法值
                            value = propertyMeta.getAttrAsStr("specific_value");
                        }
                    }
                }

                // Previous value and basic_ts are read before the update so they can be recorded
                // as old_value/old_basic_ts and compared for save mode 3.
                final Object oldValue = currentTag.get("value");
                final Object oldBasicTs = currentTag.get("basic_ts");

                updateValues.put("ts", ts);
                updateValues.put("cloud_ts", cloudTs);
                updateValues.put("qs", qs);
                //如果点位值为空(自定义变换后的值也为空), 则不修改value, 只更新ts
                if (null != value) {
                    updateValues.put("value", value);
                }
                if (null != oldValue) {
                    updateValues.put("old_value", oldValue);
                }
                if (null != oldBasicTs) {
                    updateValues.put("old_basic_ts", oldBasicTs);
                }

                currentTag.update(updateValues);

                // Read after the update so it reflects the record's state after this write; it is
                // passed to storage and added to the returned map at the end.
                final Object basicTs = currentTag.get("basic_ts");

                //异常上下线数据记录逻辑
                if ("sie_online".equals(propertyId)) {
                    logger.info("物实体{}状态写入内存成功，ts：{}；值：{}", entityId, cloudTs, value);

                    //在线写入
                    String key = ThingConstant.getTagValueKey(entityId);
                    String field = ThingConstant.getTagValueField(entityId, "sie_online");
                    final Map<String, String> entityStatus = new HashMap<String, String>();
                    // The entity_status hash gets "1" for this entity on every sie_online write,
                    // whatever the reported value.
                    entityStatus.put(entityId, "1");
                    final Map<String, String> hash = new HashMap<>();
                    hash.put(field, JSONHelper.toJSONString(updateValues));

                    // The previous Redis status is read before hmset overwrites it. A blank entry
                    // or one without "value" counts as NOT_ACTIVE, and this old status decides
                    // whether a transition log is written below.
                    String onlineRedisValueStr = (String) ThingConstant.Rs.RS_REDIS.call("hget", key, field);
                    String onlineOldValue = DeviceStatusEnums.NOT_ACTIVE.getV().toString();
                    if (StringUtils.isNotBlank(onlineRedisValueStr)) {
                        Map<String, Object> onlineRedisValue = JSON.parseObject(onlineRedisValueStr, HashMap.class);
                        onlineOldValue = MapUtils.getString(onlineRedisValue, "value", DeviceStatusEnums.NOT_ACTIVE.getV().toString());
                    }
                    ThingConstant.Rs.RS_REDIS.call("hmset", "iiot:data:entity_status", entityStatus);
                    ThingConstant.Rs.RS_REDIS.call("hmset", key, hash);

                    logger.info("物实体{}状态写入redis成功，ts：{}；值：{}", entityId, cloudTs, value);

                    //设备在线状态, 写入数据库
                    Meta meta = ThingConstant.Rs.RS_STORE.getMeta().createNewMeta();
                    boolean isSuccess = true;
                    try {
                        BaseContextHandler.setMeta(meta);
                        final Map<String, Object> entityUpdateMap = new HashMap<>(1);
                        entityUpdateMap.put("sie_online", value);
                        meta.get("iiot_thing_entity").browse(entityId).call("updateOrigin", entityUpdateMap);
                        meta.flush();
                    } catch (Exception ex) {
                        isSuccess = false;
                        KeyLogUtils.error(ThingConstant.Rs.RS_LOG, String.format("建模服务-->物实体%s在线写入关系数据库失败:%s", entityId, ex));
                        logger.error("建模服务-->物实体{}在线写入关系数据库失败, ts：{},错误信息", entityId, cloudTs, ex);
                        // The retry reuses the same meta with the same update map; a second
                        // failure is only logged and does not stop the time-series write.
                        try {
                            final Map<String, Object> entityUpdateMap = new HashMap<>(1);
                            entityUpdateMap.put("sie_online", value);
                            meta.get("iiot_thing_entity").browse(entityId).call("updateOrigin", entityUpdateMap);
                            meta.flush();
                        } catch (Exception ex2) {
                            isSuccess = false;
                            KeyLogUtils.error(ThingConstant.Rs.RS_LOG, String.format("建模服务-->物实体%s在线第二次写入关系数据库失败:%s", entityId, ex2));
                            logger.error("建模服务-->物实体{}在线第二次写入关系数据库失败, ts：{},错误信息", entityId, cloudTs, ex2);
                        }
                    } finally {
                        if (meta != null) {
                            meta.close();
                        }
                        BaseContextHandler.remove();
                    }

                    // isSuccess only selects the success log line; failure has already been logged
                    // in the catch blocks.
                    if (isSuccess) {
                        logger.info("建模服务-->物实体{}在线写入关系数据库成功, ts：{}", entityId, cloudTs);
                    }

                    //设备在线状态, 写入时序数据库
                    final String storeModel = (String) ThingConstant.Rs.RS_STORE.call("getDefault_store_model");
                    final RecordSet storeRs = ThingConstant.Rs.RS_STORE.getMeta().get(storeModel);
                    final Map<String, Object> dataMap = (Map<String, Object>) ThingConstant.Rs.RS_STORE.call("changeToStoreMap", ts, cloudTs, entityId, propertyId, cloudTs, qs, value);
                    storeRs.call("batchInsertData", "device_tag_value_string", Collections.singleton(dataMap));
                    logger.info("建模服务-->物实体{}状态写入时序数据库成功, ts：{}", entityId, cloudTs);

                    //在线日志
                    if ("1".equals(value)) {
                        //上线日志
                        //建立连接，连接地址，连接的数据
                        Map<String, Object> extendArgs = new HashMap<>();
                        extendArgs.put("connectTs", cloudTs);
                        extendArgs.put("isReconnectOnline", false);

                        // The remote IP is looked up by the entity's gateway id, not by the entity
                        // id.
                        final String gatewayId = ThingConstant.Rs.RS_ENTITY_INFO.browse(entityId).getStr("gateway");
                        final String remoteIp = getRemoteIp(rs, gatewayId);
                        extendArgs.put("remote_ip", remoteIp);

                        //仅离线->在线 的情况存日志日志
                        if (
                                onlineOldValue.equals(DeviceStatusEnums.OFFLINE.getV().toString())
                        ) {
                            rs.getMeta().get("iiot_thing_entity").call("onLineLog", entityId, oldValue, extendArgs);
                        }
                    } else {
                        //下线日志
                        //断开连接的日志
                        Map<String, Object> childMapArgs = new HashMap<>();
                        // The disconnect time is the server clock at this point, not the reported
                        // ts or cloudTs.
                        childMapArgs.put("disconnectTs", System.currentTimeMillis());
                        childMapArgs.put("reasonCode", "smdc_report_offline");

                        logger.info("writeValue2---------------物实体:{}, 下线:oldValue：{},时间:{}", entityId, oldValue, childMapArgs.get("disconnectTs"));

                        //仅在线->离线 的情况存日志日志
                        if (
                                onlineOldValue.equals(DeviceStatusEnums.ONLINE.getV().toString())
                        ) {
                            rs.getMeta().get("iiot_device_offline_processor").call("offlineDeviceLog", entityId, false, childMapArgs);
                        }
                    }
                } else {
                    // Every other property is always queued to Redis. Storage depends on
                    // data_save_mode: "1" stores every write, "3" only when the value changed (old
                    // 5, new 5 is skipped), and any other mode stores nothing here.
                    ThingConstant.Rs.RS_REDIS.call("putToHashQueue", entityId, propertyId, updateValues);
                    final Object dataSaveMode = propertyMeta.getAttr("data_save_mode");
                    if ("1".equals(dataSaveMode)) {
                        ThingConstant.Rs.RS_STORE.call("storeTagValue", ts, cloudTs, entityId, propertyId, basicTs, qs, value);
                    } else if ("3".equals(dataSaveMode) && !Objects.equals(value, oldValue)) {
                        ThingConstant.Rs.RS_STORE.call("storeTagValue", ts, cloudTs, entityId, propertyId, basicTs, qs, value);
                    }
                }

                // basic_ts is added only after the Redis and store calls, so it reaches the caller
                // but was not in the map when those calls ran.
                updateValues.put("basic_ts", basicTs);
            }
        } catch (Exception ex) {
            // Covers range and length violations as well as Redis or storage failures; any step
            // already done, such as the in-memory update, stays done.
            logger.warn(ex.toString());
            KeyLogUtils.warnReduction(ThingConstant.Rs.RS_LOG, ex.toString());
            return new HashMap<>();
        }
        return updateValues;
    }

    /**
     * 计算非线性变换点位的值并写入
     */
    public Map<String, Object> calcuAndWriteForNonlinear(RecordSet rs, ModelMeta modelMeta, PropertyMeta propertyMeta, String entityId, String propertyId, long ts, long cloudTs) {
        // Unlike writeValue2, no incoming value exists: the expression alone produces it from
        // other tags, and no range or length check follows.
        final Map<String, Object> updateValues = new HashMap<>(8);
        try {
            final RecordSet currentTag = (RecordSet) rs.call("getTagValue", entityId, propertyId);

            final String data_type = propertyMeta.getAttrAsStr("data_type");
            final String linear_relationship_exp = propertyMeta.getAttrAsStr("linear_relationship_exp");
            // The value is computed before the lock is taken, so the referenced tags are read
            // without holding currentTag.
            Object value = calculation(currentTag, linear_relationship_exp, data_type);

            // Validation runs on the computed value with the same FALSE/null/TRUE meaning as in
            // writeValue2.
            Tuple4<Boolean, Object, PropertyMeta, String> checkResult = TagValue.checkValue(modelMeta, value, entityId, propertyId);
            if (Boolean.FALSE.equals(checkResult.getItem1())) {
                return new HashMap<>();
            }
            value = checkResult.getItem2();
            String qs = "good";
            if (null == checkResult.getItem1()) {
                qs = "invalid";
            }

            //防止并发问题，先锁定当前点位，在当前点位计算完毕后再计算其他点位
            synchronized (currentTag) {
                // Old value and basic_ts are captured under the lock before the update, as in
                // writeValue2.
                final Object oldValue = currentTag.get("value");
                final Object oldBasicTs = currentTag.get("basic_ts");

                updateValues.put("ts", ts);
                updateValues.put("cloud_ts", cloudTs);
                updateValues.put("qs", qs);
                //如果点位值为空(自定义变换后的值也为空), 则不修改value, 只更新ts
                if (null != value) {
                    updateValues.put("value", value);
                }
                if (null != oldValue) {
                    updateValues.put("old_value", oldValue);
                }
                if (null != oldBasicTs) {
                    updateValues.put("old_basic_ts", oldBasicTs);
                }

                currentTag.update(updateValues);

                final Object basicTs = currentTag.get("basic_ts");
                // Same queue-then-store rule as the non-online branch of writeValue2: mode "1"
                // always stores, mode "3" only on change.
                ThingConstant.Rs.RS_REDIS.call("putToHashQueue", entityId, propertyId, updateValues);
                final Object dataSaveMode = propertyMeta.getAttr("data_save_mode");
                if ("1".equals(dataSaveMode)) {
                    ThingConstant.Rs.RS_STORE.call("storeTagValue", ts, cloudTs, entityId, propertyId, basicTs, qs, value);
                } else if ("3".equals(dataSaveMode) && !Objects.equals(value, oldValue)) {
                    ThingConstant.Rs.RS_STORE.call("storeTagValue", ts, cloudTs, entityId, propertyId, basicTs, qs, value);
                }
                updateValues.put("basic_ts", basicTs);
            }
        } catch (Exception ex) {
            logger.warn(ex.toString());
            KeyLogUtils.warnReduction(ThingConstant.Rs.RS_LOG, ex.toString());
            return new HashMap<>();
        }
        return updateValues;
    }

    /**
     * Returns null for a null or non-numeric input, which the caller treats as "keep the stored
     * value". Factors go through Double.toString into BigDecimal, so e.g. 3 × 0.1 yields 0.3
     * rather than 0.30000000000000004.
     */
    private Object calculationValueForLinear(Object currentValue, double multi_power, double offset, Object data_type) {
        if (currentValue == null) {
            return null;
        }
        String valueStr = currentValue.toString();
        if (!NumberUtils.isCreatable(valueStr)) {
            return null;
        }
        BigDecimal valueDecimal = new BigDecimal(valueStr);
        BigDecimal multiPowerDecimal = new BigDecimal(Double.toString(multi_power));
        BigDecimal offsetDecimal = new BigDecimal(Double.toString(offset));

        BigDecimal result = valueDecimal.multiply(multiPowerDecimal).add(offsetDecimal);
        // intValue/longValue drop the fraction (24.7 becomes 24) and keep only the low-order bits
        // if the result is out of range.
        if ("Integer".equals(data_type)) {
            return result.intValue();
        } else if ("Long".equals(data_type)) {
            return result.longValue();
        }
        return result.doubleValue();
    }

    /**
     * Resolves $...$ references in exp to Groovy variables and runs the script, with the current
     * property's own fields served from the arguments. The result is then converted to dataType.
     */
    private Object calculation(RecordSet tagValue, String exp, Object currentValue, long ts, String qs, Object dataType) {
        Object result = null;
        if (StringUtils.isBlank(exp)) {
            return result;
        }

        // Splitting on $ makes every reference a separate segment: "$this.temp.value$*2" gives "",
        // "this.temp.value" and "*2".
        final String[] params = exp.split("\\$");

        // An empty array only happens when exp is made of $ characters alone; it is then passed to
        // the type conversion unchanged.
        if (ArrayUtils.isEmpty(params)) {
            result = exp;
        } else {
            final String current_property_id = tagValue.getStr("custom_property_id");
            final String entity_id = tagValue.getStr("entity_id");
            int varIndex = 0;
            final Map<String, Object> variables = new HashMap<>();
            for (String param : params) {
                // "this.<pid>.<attr>" skips one dot and "model.<x>.<pid>.<attr>" skips two. The
                // property id runs to the next dot and the attribute follows the last dot:
                // "this.temp.value" gives customId "temp" and valueType "value".
                if (param.startsWith("model") || param.startsWith("this")) {
                    final String replace = "$" + param + "$";
                    int index = param.indexOf(".");
                    if (param.startsWith("model")) {
                        index = param.indexOf(".", index + 1);
                    }
                    final String ruleStartWithPid = param.substring(index + 1);
                    String customId = ruleStartWithPid.substring(0, ruleStartWithPid.indexOf("."));
                    customId = PropertyUtil.getCustomPropertyId(tagValue, entity_id, customId);
                    final String valueType = ruleStartWithPid.substring(ruleStartWithPid.lastIndexOf(".") + 1);

                    // For the property being written, value/ts/qs come from this call.
                    // prevalue/prets come from the record not yet updated, i.e. the value before
                    // this write.
                    if (current_property_id.equals(customId)) {
                        Object value = null;
                        switch (valueType) {
                            case "value":
                                value = currentValue;
                                break;
                            case "ts":
                                value = ts;
                                break;
                            case "qs":
                                value = qs;
                                break;
                            case "prevalue":
                                value = tagValue.get("value");
                                break;
                            case "prets":
                                value = tagValue.get("ts");
                                break;
                            // An unknown attribute binds null but still uses up a variable key.
                            default:
                                logger.debug("当前规则:{}", exp);
                                break;
                        }

                        exp = getBoolean(replace, exp, variables, varIndex, value);
                        varIndex++;
                    } else {
                        // For another tag, prevalue/prets read its old_value/old_basic_ts fields.
                        // If the tag is missing, no variable is bound and the $...$ text stays in
                        // the script.
                        RecordSet tag = (RecordSet) tagValue.call("getTagValue", entity_id, customId);
                        if (tag != null && tag.any()) {
                            Object value = null;
                            switch (valueType) {
                                case "value":
                                    value = tag.get("value");
                                    break;
                                case "ts":
                                    value = tag.get("ts");
                                    break;
                                case "qs":
                                    value = tag.get("qs");
                                    break;
                                case "prevalue":
                                    value = tag.get("old_value");
                                    break;
                                case "prets":
                                    value = tag.get("old_basic_ts");
                                    break;
                                default:
                                    logger.debug("当前规则:{}", exp);
                                    break;
                            }
                            exp = getBoolean(replace, exp, variables, varIndex, value);
                            varIndex++;
                        }
                    }
                }
            }
            result = GroovyUtils.execute(tagValue, exp, variables);
        }
        result = TagValueUtil.changeNumberValue(result, dataType);
        return result;
    }

    /**
     * Binds value to the varIndex-th Groovy key and replaces every occurrence of the placeholder.
     * A reference repeated in exp is therefore replaced on its first pass, yet each repeat still
     * consumes a key toward the limit.
     */
    private String getBoolean(String replace, String expression, Map<String, Object> variables, int varIndex, Object value) {
        // The number of bindable references is capped by the size of GroovyUtils.varKeys;
        // exceeding it throws, which the callers turn into an empty result.
        if (varIndex >= GroovyUtils.varKeys.size()) {
            throw new AppException(String.format("参数个数最多不能超过%s个", GroovyUtils.varKeys.size()));
        }
        String varKey = GroovyUtils.varKeys.get(varIndex);
        variables.put(varKey, value);
        return expression.replace(replace, varKey);
    }

    /**
     * Variant without a current value: every reference, including the property's own, is read from
     * the stored tag records. The attribute name is mapped through GroovyTagNameEnums.
     */
    private Object calculation(RecordSet tagValue, String exp, String dataType) {
        Object result = null;
        if (StringUtils.isBlank(exp)) {
            return null;
        }
        final String[] params = exp.split("\\$");
        if (ArrayUtils.isEmpty(params)) {
            result = exp;
        } else {
            final String entityId = tagValue.getStr("entity_id");
            int varIndex = 0;
            final Map<String, Object> variables = new HashMap<>();
            for (String param : params) {
                if (param.startsWith("model") || param.startsWith("this")) {
                    final String replace = "$" + param + "$";
                    int index = param.indexOf(".");
                    if (param.startsWith("model")) {
                        index = param.indexOf(".", index + 1);
                    }
                    final String ruleStartWithPid = param.substring(index + 1);

                    String property_id = ruleStartWithPid.substring(0, ruleStartWithPid.indexOf("."));
                    property_id = PropertyUtil.getCustomPropertyId(tagValue, entityId, property_id);

                    final String substring = ruleStartWithPid.substring(ruleStartWithPid.lastIndexOf(".") + 1);
                    Object value = null;
                    final RecordSet tag = (RecordSet) tagValue.call("getTagValue", entityId, property_id);
                    // Unlike the other variant, a missing tag still binds null and replaces the
                    // placeholder, so the script always sees a variable.
                    if (tag != null && tag.any()) {
                        final String nameByTag = GroovyTagNameEnums.getTagAttrName(substring);
                        value = tag.get(nameByTag);
                    }
                    exp = getBoolean(replace, exp, variables, varIndex, value);
                    varIndex++;
                }
            }
            result = GroovyUtils.execute(tagValue, exp, variables);
        }
        result = TagValueUtil.changeNumberValue(result, dataType);
        return result;
    }

    /**
     * Finds the gateway's netty_channel sessions for the iiot_access app. It returns "无" when
     * there are none, the first session's remote_ip when there are several, and an empty string if
     * the lookup throws.
     */
    private String getRemoteIp(RecordSet rs, String client_id) {
        try {
            final String app_name = "iiot_access";
            final RecordSet sessions = (RecordSet) rs.getMeta().get("net_manager").call("findSessions", "netty_channel", app_name, "1", client_id);
            if (sessions == null || !sessions.any()) {
                return "无";
            } else if (sessions.size() != 1) {
                final RecordSet nettyChannel = ThingConstant.Rs.RS_CHANNEL.browse(sessions.getIds()[0]);
                return nettyChannel.getStr("remote_ip");
            } else {
                final RecordSet nettyChannel = ThingConstant.Rs.RS_CHANNEL.browse(sessions.getId());
                return nettyChannel.getStr("remote_ip");
            }
        } catch (Exception e) {
            logger.warn("getRemoteIp失败：" + e);
            return "";
        }
    }
}
