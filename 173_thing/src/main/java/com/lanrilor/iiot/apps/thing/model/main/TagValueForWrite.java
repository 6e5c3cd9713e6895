package com.lanrilor.iiot.apps.thing.model.main;

import com.alibaba.fastjson.JSON;
import com.lanrilor.iiot.apps.thing.common.DataUtil2;
import com.lanrilor.iiot.apps.thing.common.DoubleFormatUtils;
import com.lanrilor.iiot.apps.thing.common.GroovyUtils;
import com.lanrilor.iiot.apps.thing.common.JSONHelper;
import com.lanrilor.iiot.apps.thing.common.KeyLogUtils;
import com.lanrilor.iiot.apps.thing.common.ModelUtil;
import com.lanrilor.iiot.apps.thing.common.PropertyUtil;
import com.lanrilor.iiot.apps.thing.common.TagValueUtil;
import com.lanrilor.iiot.apps.thing.common.ThingConstant;
import com.lanrilor.iiot.apps.thing.common.enums.DeviceStatusEnums;
import com.lanrilor.iiot.apps.thing.common.enums.GroovyTagNameEnums;
import com.lanrilor.iiot.apps.thing.model.cache.TagValueCache;
import com.lanrilor.snest.engine.container.Meta;
import com.lanrilor.snest.engine.context.BaseContextHandler;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.exception.AppException;
import com.lanrilor.snest.engine.model.ModelMeta;
import com.lanrilor.snest.engine.model.PropertyMeta;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.engine.utils.Tuple4;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.SDK;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @Title: 测点值的存值实现类，功能：存值、计算自定义表达式
 **/
@SDK.Model(name = "iiot_thing_entity_tagvalue", parent = "iiot_thing_entity_tagvalue")
public class TagValueForWrite extends Model {

    private static final Logger logger = LoggerFactory.getLogger(TagValueForWrite.class);




    /**
     * Transforms and range-checks one value for a current-value record the caller has already
     * loaded, then updates that record in place. It returns the same RecordSet, or null when the
     * record is empty or the value is rejected without a substitute. No Redis, time-series or
     * relational write happens here.
     */
    public RecordSet writeValue(RecordSet currentTag, PropertyMeta propertyMeta, String entity_id, String property_id, Object value, long ts, long cloud_ts, String qs) {

        // An empty record set means there is no current-value row to update, so nothing is written
        // and the caller gets null.
        if (!currentTag.any()) {
            logger.error("建模服务-->TagValue写当前值失败，currentTag不存在，entity_id：{},property_id:{}", entity_id, property_id);
            return null;
        }
        Object data_type = propertyMeta.getAttr("data_type");
        String property_source = propertyMeta.getAttrAsStr("property_source");
        // Only these three data_type strings take the numeric branch. Any other type, and a
        // missing one, goes to the non-numeric branch.
        boolean isNumber = "Double".equals(data_type) || "Integer".equals(data_type) || "Long".equals(data_type);
        String is_linear_relationship = propertyMeta.getAttrAsStr("is_linear_relationship");
        // 加锁，保证取值到更新值期间线程安全
        synchronized (currentTag) {
            if (isNumber) {
               // Constants are not transformed, but they still go through the range check below.
               if (!"3".equals(property_source)) {
                   // 常量不计算
                   switch (is_linear_relationship) {
                       // A null is_linear_relationship would make this String switch throw
                       // NullPointerException, so numeric non-constant properties need the
                       // attribute set. Any value other than "linear" or "nonlinear" leaves the
                       // value unchanged.
                       case "linear": { //　'存在线性表达式
                           // Missing multi_power or offset default to 1 and 0, which leaves the
                           // value as it is. Example: raw 12.5 with multi_power 2 and offset 3
                           // gives 28.0 for Double and 28 for Integer.
                           double multi_power = Double.parseDouble(propertyMeta.getAttrAsStr("multi_power", "1"));
                           double offset = Double.parseDouble(propertyMeta.getAttrAsStr("offset", "0"));
                           // calculationValueForLinear returns null for null or non-numeric input,
                           // so the range check below can receive a null value.
                           value = calculationValueForLinear(value, multi_power, offset, data_type);
                           break;
                       }
                       case "nonlinear": { //'自定义计算表达式
                           String linear_relationship_exp = propertyMeta.getAttrAsStr("linear_relationship_exp");
                           // The current record is passed in so the expression can read this
                           // property's stored previous value and look up sibling properties of
                           // the same entity.
                           value = calculation(currentTag, linear_relationship_exp, value, ts, qs, data_type);
                           break;
                       }
                   }
               }
                // 是否超阈值
                Double minValue = (Double) propertyMeta.getAttr("min_value");
                // The bounds are cast straight to Double. A null bound means that side has no
                // limit.
                Double maxValue = (Double) propertyMeta.getAttr("max_value");

                double currentValue = DoubleFormatUtils.toDouble(value);
                // Taken together, the three alternatives reject a value below a present min or
                // above a present max. With no bounds nothing is rejected. Example: min 0, max
                // 100, value 120 is rejected; min null, max 100, value -5 passes.
                if ((minValue == null && maxValue != null && currentValue > maxValue)
                        || (maxValue == null && minValue != null && currentValue < minValue)
                        || (minValue != null && maxValue != null && (currentValue < minValue||currentValue > maxValue))) {
                    // 超阈值 判断是否需要替换值
                    Boolean is_specific_value_valid = (Boolean) propertyMeta.getAttr("is_specific_value_valid");
                    // Anything other than Boolean.TRUE, including a missing attribute, rejects the
                    // value. The warning is logged, the record is not touched and null is
                    // returned.
                    if (is_specific_value_valid != Boolean.TRUE) {
                        String msg = "建模服务-->" + entity_id + "." + property_id + "属性的值" + currentValue + "不在取值范围【" + minValue + "," + maxValue + "】内";
                        logger.warn(msg);
                        // The same warning also goes through the RS_LOG service, with the values
                        // filled in as separate format arguments.
                        KeyLogUtils.warnReduction(ThingConstant.Rs.RS_LOG,"建模服务-->%s.%s属性的值%s不在取值范围【%s,%s】内",entity_id,property_id,currentValue ,minValue , maxValue);
                        return null;
                    } else {
                        Object specific_value = propertyMeta.getAttr("specific_value");
                        // The substitute is converted to the property's data_type before it
                        // replaces the value, and the substitute is not range-checked again.
                        value = TagValueUtil.changeValue(specific_value, data_type);
                    }
                }
            } else {
                // 非数字处理
                if ("nonlinear".equals(is_linear_relationship)&&!"3".equals(property_source)) {
                    // 计算表达式
                    String linear_relationship_exp = propertyMeta.getAttrAsStr("linear_relationship_exp");
                    // Non-numeric values are rewritten only by a nonlinear expression; a linear
                    // setting has no effect on them. The length check exists only inside this
                    // branch, so a string without an expression is stored without any length
                    // check.
                    value = calculation(currentTag, linear_relationship_exp, value, ts, qs, data_type); // '字符表达式
                    if ("String".equals(data_type) || "JSON".equals(data_type)) {
                        // 大于字段则生成异常
                        int length = propertyMeta.getAttrAsInt("length", 0);
                        // The configured length is capped at DB_STRING_MAX_LENGTH. A missing
                        // length gives 0, which turns the check off. Example: length 10 with a
                        // 12-character result counts as too long.
                        length = Math.min(length, ThingConstant.DB_STRING_MAX_LENGTH);
                        if (length != 0 && value.toString().length() > length) {
                            Boolean is_specific_value_valid = (Boolean) propertyMeta.getAttr("is_specific_value_valid");
                            if (is_specific_value_valid != Boolean.TRUE) {
                                String msg = String.format("建模服务-->数据长度异常【%s】：%s.%s", value, entity_id, property_id);
                                logger.warn(msg);
                                KeyLogUtils.warnReduction(ThingConstant.Rs.RS_LOG,"建模服务-->数据长度异常【%s】：%s.%s",value,entity_id,property_id);
                                return null;
                            } else {
                                // The substitute is taken as a string, because this branch handles
                                // only String and JSON values.
                                value = propertyMeta.getAttrAsStr("specific_value");
                            }
                        }
                    }
                }
            }
            // 更新当前值
            Object oldValue = currentTag.get("value");
            // The previous value and basic_ts are read before the update so they can be stored as
            // old_value and old_basic_ts.
            Object oldBasicTs = currentTag.get("basic_ts");
            // The map is built with an instance initializer on an anonymous HashMap subclass. ts,
            // cloud_ts and qs are always included.
            Map<String, Object> updateValues = new HashMap<String, Object>() {
                {
                    put("ts", ts);
                    put("cloud_ts", cloud_ts);
                    put("qs", qs);
                }
            };
            // A null value is left out of the map, so this update does not set the value field.
            if (value != null) {
                updateValues.put("value", value);
            }
            if (oldValue != null) {
                // old_value and old_basic_ts are included only when the record held them.
                updateValues.put("old_value", oldValue);
            }
            if (oldBasicTs != null) {
                updateValues.put("old_basic_ts", oldBasicTs);
            }
            // basic_ts is not in the map. Whatever the record holds there after the update is not
            // read by this method.
            currentTag.update(updateValues);
            return currentTag;
        }
    }

    /**
     * Full write path for one property of an entity: validate, transform, check bounds, update the
     * current record, then persist. It returns the update map with basic_ts added, or an empty map
     * when the check rejects the value or any exception is raised. Range and length rejections
     * here throw AppException, and the catch at the end turns them into an empty result.
     */
    public Map<String, Object> writeValue2(RecordSet rs,ModelMeta modelMeta, String entityId, String propertyId, Object propertyValue, long ts, long cloudTs){
        Map<String, Object> updateValues = new HashMap<>(8);
        try {
            //返回元组 item1-true:表示合法 false:表示非法 null:则表示质量不好 item2-通过校验值 item3-模型属性元数据
            Tuple4<Boolean, Object, PropertyMeta, String> checkResult = TagValue.checkValue(modelMeta, propertyValue, entityId, propertyId);

            //true-合法 false 非法 null-表示质量不好
            if (Boolean.FALSE.equals(checkResult.getItem1())) {
              // A fresh empty map tells the caller that nothing was written; no record is touched.
              return new HashMap<>();
            }
            //属性校验正常值
            propertyValue = checkResult.getItem2();
            //物模型属性
            PropertyMeta propertyMeta = checkResult.getItem3();
            //质量码--默认好
            String qs = "good";
            //true:表示合法，good 质量好  null:则表示质量不好 invalid
            if (null == checkResult.getItem1()){
                // An invalid quality code does not stop the write. The value from item2 is still
                // transformed, stored and persisted with qs "invalid".
                qs = "invalid";
            }

            Object data_type = propertyMeta.getAttr("data_type");
            String property_source = propertyMeta.getAttrAsStr("property_source");
            //是否数字
            boolean isNumber = "Double".equals(data_type) || "Integer".equals(data_type) || "Long".equals(data_type);
            //是否线性关系
            String is_linear_relationship = propertyMeta.getAttrAsStr("is_linear_relationship");

            // The current record is loaded before the transform because a nonlinear expression
            // reads this record's stored value and ts, and its entity and custom property ids.
            RecordSet currentTag = (RecordSet) rs.call("getTagValue",new Object[]{entityId, propertyId});

            if (isNumber) {
                if (!"3".equals(property_source)) {
                    // 常量不计算
                    switch (is_linear_relationship) {
                        // Same linear and expression rules as writeValue. A null
                        // is_linear_relationship throws here, and the catch below turns that into
                        // an empty result.
                        case "linear": { //　'存在线性表达式
                            double multi_power = Double.parseDouble(propertyMeta.getAttrAsStr("multi_power", "1"));
                            double offset = Double.parseDouble(propertyMeta.getAttrAsStr("offset", "0"));
                            propertyValue = calculationValueForLinear(propertyValue, multi_power, offset, data_type);
                            break;
                        }
                        case "nonlinear": { //'自定义计算表达式
                            String linear_relationship_exp = propertyMeta.getAttrAsStr("linear_relationship_exp");
                            propertyValue = calculation(currentTag, linear_relationship_exp, propertyValue, ts, qs, data_type);
                            break;
                        }
                    }
                }
                // 是否超阈值
                Double minValue = (Double) propertyMeta.getAttr("min_value");
                Double maxValue = (Double) propertyMeta.getAttr("max_value");

                double currentValue = DoubleFormatUtils.toDouble(propertyValue);
                if ((minValue == null && maxValue != null && currentValue > maxValue)
                        || (maxValue == null && minValue != null && currentValue < minValue)
                        || (minValue != null && maxValue != null && (currentValue < minValue||currentValue > maxValue))) {
                    // 超阈值 判断是否需要替换值
                    Boolean is_specific_value_valid = (Boolean) propertyMeta.getAttr("is_specific_value_valid");
                    if (is_specific_value_valid != Boolean.TRUE) {
                        String msg = "建模服务-->" + entityId + "." + propertyId + "属性的值" + currentValue + "不在取值范围【" + minValue + "," + maxValue + "】内";
                        // Unlike writeValue, a rejected value throws. The catch logs it and
                        // returns an empty map, and the current record is not updated.
                        throw new AppException(msg);
                    } else {
                        Object specific_value = propertyMeta.getAttr("specific_value");
                        propertyValue = TagValueUtil.changeValue(specific_value, data_type);
                    }
                }
            } else {
                // 非数字处理
                if ("nonlinear".equals(is_linear_relationship) && !"3".equals(property_source)) {
                    // 计算表达式
                    String linear_relationship_exp = propertyMeta.getAttrAsStr("linear_relationship_exp");
                    propertyValue = calculation(currentTag, linear_relationship_exp, propertyValue, ts, qs, data_type); // '字符表达式
                    if ("String".equals(data_type) || "JSON".equals(data_type)) {
                        // 大于字段则生成异常
                        int length = propertyMeta.getAttrAsInt("length", 0);
                        length = Math.min(length, ThingConstant.DB_STRING_MAX_LENGTH);
                        if (length != 0 && propertyValue.toString().length() > length) {
                            Boolean is_specific_value_valid = (Boolean) propertyMeta.getAttr("is_specific_value_valid");
                            if (is_specific_value_valid != Boolean.TRUE) {
                                String msg = String.format("建模服务-->数据长度异常【%s】：%s.%s", propertyValue, entityId, propertyId);
                                // Too-long strings without a substitute also end through the catch
                                // with an empty map and no update.
                                throw new AppException(msg);
                            } else {
                                propertyValue = propertyMeta.getAttrAsStr("specific_value");
                            }
                        }
                    }
                }
            }

            // 更新当前值
            Object oldValue = currentTag.get("value");
            // Old value and basic_ts are captured before the update, as in writeValue.
            Object oldBasicTs = currentTag.get("basic_ts");

            updateValues.put("ts", ts);
            updateValues.put("cloud_ts", cloudTs);
            updateValues.put("qs", qs);

            // A null value is left out, so the update does not set the value field.
            if (propertyValue != null) {
                updateValues.put("value", propertyValue);
            }
            if (oldValue != null) {
                updateValues.put("old_value", oldValue);
            }
            if (oldBasicTs != null) {
                updateValues.put("old_basic_ts", oldBasicTs);
            }

            currentTag.update(updateValues);
            // basic_ts is read back after the update. It is passed to the time-series store and
            // added to the returned map at the end.
            Object basicTs = currentTag.get("basic_ts");

            // 如果属性是设备在线，将其存于redis |mysql

            if ("sie_online".equals(propertyId)) {
                //设备不在线的值
                String onlineOldValue = null;
                // The lock on the current record keeps a concurrent online/offline write for the
                // same record from running at the same time. Without it, both could read the same
                // previous status from Redis before either writes.
                synchronized (currentTag){
                    logger.info("建模服务-->物实体{}状态写入内存成功，ts：{}；值：{}", entityId, cloudTs, propertyValue);
                    // The key and field come from ThingConstant helpers. The same field is read
                    // with hget and later overwritten with hmset, which is how the previous status
                    // is obtained.
                    String key = ThingConstant.getTagValueKey(entityId);
                    String field = ThingConstant.getTagValueField(entityId, "sie_online");

                    //在线信息存Redis
                    Map<String,String> entityStatus=new HashMap<>();
                    // The shared "iiot:data:entity_status" hash gets "1" for this entity whether
                    // the reported status is online or offline.
                    entityStatus.put(entityId,"1");
                    Map<String,String> hash=new HashMap<>();
                    // The Redis field holds the whole update map as JSON. At this point the map
                    // does not yet contain basic_ts, which is added only at the end.
                    hash.put(field,JSONHelper.toJSONString(updateValues));
                    //设备上一次的信息
                    String onlineRedisValueStr =(String) ThingConstant.Rs.RS_REDIS.call("hget",new Object[]{key,field});
                    // With no Redis entry, or an entry without "value", the previous status counts
                    // as NOT_ACTIVE.
                    onlineOldValue = DeviceStatusEnums.NOT_ACTIVE.getV().toString();
                    if(StringUtils.isNotBlank(onlineRedisValueStr)){
                        Map<String,Object> onlineRedisValue =JSON.parseObject(onlineRedisValueStr, HashMap.class);
                        onlineOldValue = MapUtils.getString(onlineRedisValue,"value",DeviceStatusEnums.NOT_ACTIVE.getV().toString());
                    }
                    //记录redis 在线信息
                    ThingConstant.Rs.RS_REDIS.call("hmset",new Object[]{"iiot:data:entity_status",entityStatus});
                    ThingConstant.Rs.RS_REDIS.call("hmset",new Object[]{key,hash});

                    logger.info("建模服务-->物实体{}状态写入redis成功，ts：{}；值：{}", entityId, cloudTs, propertyValue);

                    //记录关系数据库，失败时重试一次
                    Meta meta = currentTag.getMeta().createNewMeta();
                    boolean isSuccess = true ;
                    try {
                        BaseContextHandler.setMeta(meta);
                        HashMap<String, Object> entityUpdateMap = new HashMap<String, Object>(1);
                        entityUpdateMap.put("sie_online", propertyValue);
                        // sie_online on the iiot_thing_entity record is written through
                        // updateOrigin and committed by flush. The retry below repeats the same
                        // call with the same Meta.
                        meta.get("iiot_thing_entity", new String[0]).browse(new String[]{entityId}).call("updateOrigin", new Object[]{entityUpdateMap});
                        meta.flush();
                    }catch (Exception ex){
                        // isSuccess is set to false on the first failure and is not reset if the
                        // retry succeeds. So the success log below appears only when the first
                        // attempt succeeds.
                        isSuccess = false;
                        //单独记错这些重要的日志 排查问题
                        KeyLogUtils.error(ThingConstant.Rs.RS_LOG,String.format("建模服务-->物实体%s在线写入关系数据库失败:%s",entityId,ex));
                        logger.error("建模服务-->物实体{}在线写入关系数据库失败, ts：{},错误信息",entityId, cloudTs, ex);
                        try{
                            HashMap<String, Object> entityUpdateMap = new HashMap<String, Object>(1);
                            entityUpdateMap.put("sie_online", propertyValue);
                            meta.get("iiot_thing_entity", new String[0]).browse(new String[]{entityId}).call("updateOrigin", new Object[]{entityUpdateMap});
                            meta.flush();
                        }catch (Exception ex2){
                            isSuccess = false;
                            //单独记错这些重要的日志 排查问题
                            KeyLogUtils.error(ThingConstant.Rs.RS_LOG,String.format("建模服务-->物实体%s在线第二次写入关系数据库失败:%s",entityId,ex2));
                            logger.error("建模服务-->物实体{}在线第二次写入关系数据库失败, ts：{},错误信息",entityId, cloudTs, ex2);
                        }
                    }finally {
                        if(meta != null){
                            meta.close();
                        }
                        // Clearing the context stops the closed Meta from remaining attached to
                        // this thread after the method returns.
                        BaseContextHandler.remove();
                    }
                    if(isSuccess){
                        logger.info("建模服务-->物实体{}在线写入关系数据库成功, ts：{}",entityId, cloudTs);
                    }
                }

                //时序数据库
                String storeModel=(String)ThingConstant.Rs.RS_STORE.call("getDefault_store_model",new Object[0]);
                RecordSet storeRs1=ThingConstant.Rs.RS_STORE.getMeta().get(storeModel, new String[0]);
                Map<String,Object> dataMap =(Map<String,Object>) ThingConstant.Rs.RS_STORE.call("changeToStoreMap",new Object[]{ts,cloudTs,entityId,propertyId,cloudTs,qs,propertyValue});
                storeRs1.call("batchInsertData",new Object[]{"device_tag_value_string",Collections.singleton(dataMap)});

                logger.info("建模服务-->物实体{}状态写入时序数据库成功, ts：{}",entityId, cloudTs);

                // Only the String "1" counts as online. An Integer 1, or any other value including
                // null, takes the offline branch.
                if("1".equals(propertyValue)){
                    //设备上线
                    Map<String,Object> extendArgs=new HashMap<>();
                    //连接时间
                    extendArgs.put("connectTs",cloudTs);
                    //假定第一次不是重新连接
                    extendArgs.put("isReconnectOnline",false);
                    // The remote IP is looked up by the entity's gateway id, not by the entity id.
                    String gatewayId = ThingConstant.Rs.RS_ENTITY_INFO.browse(new String[]{entityId}).getStr("gateway");
                    String remoteIp = getRemoteIp(rs,gatewayId);
                    extendArgs.put("remote_ip",remoteIp);
                    // The online log is written only when Redis had OFFLINE as the previous
                    // status. From NOT_ACTIVE or ONLINE, no online log is written here. The
                    // in-memory previous value is passed as the old status.
                    if(onlineOldValue.equals(DeviceStatusEnums.OFFLINE.getV().toString())){
                        rs.getMeta().get("iiot_thing_entity",new String[0]).call("onLineLog",new Object[]{entityId,oldValue,extendArgs});
                    }

                }else{
                    //设备下线
                    Map<String,Object> childMapArgs=new HashMap<>();
                    // The disconnect time is the server clock at this moment, not the reported ts
                    // or cloudTs.
                    childMapArgs.put("disconnectTs",System.currentTimeMillis());
                    childMapArgs.put("reasonCode","smdc_report_offline");
                    logger.info("writeValue2---------------物实体:{}, 下线:oldValue：{},时间:{}",entityId,oldValue,childMapArgs.get("disconnectTs"));
                    // The offline log is written only when Redis had ONLINE as the previous
                    // status, so repeated offline reports do not log again.
                    if(onlineOldValue.equals(DeviceStatusEnums.ONLINE.getV().toString())){
                        rs.getMeta().get("iiot_device_offline_processor",new String[0]).call("offlineDeviceLog",new Object[]{entityId,false,childMapArgs});
                    }

                }

                //处理工厂实体事件
                ThingConstant.Rs.RS_REDIS.call("dealFactoryEntity",new Object[]{entityId,propertyValue});
            } else {
                // 除设备在线属性外测点值，才进行存储操作
                // 存入redis的队列
                ThingConstant.Rs.RS_REDIS.call("putToHashQueue",new Object[]{entityId,propertyId,updateValues});

                //数据存储处理
                Object dataSaveMode =  propertyMeta.getAttr("data_save_mode");
                // Mode "1" stores every write and mode "3" stores only changed values. Any other
                // mode, including a missing one, stores nothing in the time-series database here.
                if("1".equals(dataSaveMode)){
                    //不论是否变化一律单独存值
                    //存入时序数据库
                    ThingConstant.Rs.RS_STORE.call("storeTagValue",new Object[]{ts,cloudTs,entityId,propertyId,basicTs,qs,propertyValue});
                } else if ("3".equals(dataSaveMode)){
                    // The stored old value is converted with TagValueUtil.changeValue1 for the
                    // data type before the comparison. Objects.equals is type-sensitive: Integer 5
                    // and Long 5 are not equal.
                    if(isNumber&&oldValue!=null){
                        oldValue = TagValueUtil.changeValue1(oldValue, data_type);
                    }
                    if(!Objects.equals(propertyValue , oldValue)){
                        //值变化单独存值
                        //存入时序数据库
                        ThingConstant.Rs.RS_STORE.call("storeTagValue",new Object[]{ts,cloudTs,entityId,propertyId,basicTs,qs,propertyValue});
                    }
                }


            }
            // basic_ts is added only after the Redis queue and the store have received
            // updateValues, so it appears in the returned map.
            updateValues.put("basic_ts",basicTs);


        }catch (Exception ex) {
            // Any exception ends here, including the range and length AppExceptions and failures
            // in Redis, store or log calls. Steps already done, such as the current record update,
            // are not undone.
            String msg = String.format("建模服务-->写当前值失败，entityId: %s, propertyId: %s, propertyValue: %s, ts: %s, cloudTs: %s",
                    entityId, propertyId, propertyValue,ts,cloudTs);
            logger.error(msg, ex);
            KeyLogUtils.warnReduction(ThingConstant.Rs.RS_LOG, String.format("%s, %s", msg, ex.getMessage()));
            return new HashMap<>();
        }

        return updateValues;
    }

    /**
     * Writes a batch for one entity. tagValueMap maps a timestamp string to a map of property id
     * and raw value. Each value goes through writeValueStatic with that timestamp as ts and the
     * shared cloudTs. Example: {"1000": {"a": 5, "b": "x"}} yields one map holding the update maps
     * of a and b, for whichever of them were written.
     */
    public static List<Map<String,Map<String,Object>>> batchWriteValue2(RecordSet rs,ModelMeta modelMeta,String entityId,  Map<String,Map<String,Object>> tagValueMap, long cloudTs){
            // One slot per timestamp. Timestamps with no successful write are left out, so the
            // list can be shorter than the input.
            List<Map<String,Map<String,Object>>> result = new ArrayList<>(tagValueMap.size());
            for (Iterator<Map.Entry<String, Map<String,Object>>> it = tagValueMap.entrySet().iterator(); it.hasNext();){
                Map.Entry<String,Map<String,Object>> entry = it.next();
                Map<String,Object> pMap = entry.getValue();
                int pSize = pMap.size();
                // An empty property map for a timestamp is skipped without parsing its key.
                if(pSize==0){
                    continue;
                }
                // The capacity keeps pSize entries under the default 0.75 load factor. Example: 3
                // properties give 3 / 0.75 + 1 = 5.
                Map<String,Map<String,Object>> pUpdate = new HashMap<>((int) (pSize / 0.75F) + 1);
                for (Iterator<Map.Entry<String, Object>> pIt = pMap.entrySet().iterator(); pIt.hasNext();){
                    Map.Entry<String,Object> pEntry = pIt.next();
                    // The timestamp key is parsed here. A key that is not a long throws
                    // NumberFormatException, which nothing in this method catches, so the whole
                    // batch stops.
                    Map<String,Object> values = writeValueStatic(rs,modelMeta,entityId,pEntry.getKey(),pEntry.getValue(),Long.parseLong(entry.getKey()),cloudTs);
                    // writeValueStatic signals a rejected or failed write with an empty map, so
                    // only properties that were written appear in the result.
                    if(values!=null&&!values.isEmpty()){
                        pUpdate.put(pEntry.getKey(),values);
                    }
                }
                if(pUpdate.size() > 0){
                    result.add(pUpdate);

                }
            }
            return result;
    }

    /**
     * 按自定义表达式计算测点值并写入当前值
     */
    public Map<String, Object> calcuAndWriteForNonlinear(RecordSet rs,ModelMeta modelMeta,PropertyMeta propertyMeta, String entityId, String propertyId,  long ts, long cloudTs){
        Map<String, Object> updateValues = new HashMap<>(8);
        try {
            //测点值
            RecordSet currentTag = (RecordSet) rs.call("getTagValue",new Object[]{entityId, propertyId});
            String data_type = propertyMeta.getAttrAsStr("data_type");

            String linear_relationship_exp = propertyMeta.getAttrAsStr("linear_relationship_exp");

            // The three-argument overload reads every referenced property, including this one,
            // from stored records, because there is no in-flight value to substitute.
            Object value = calculation(currentTag, linear_relationship_exp, data_type);

            Tuple4<Boolean, Object, PropertyMeta,String> checkResult = TagValue.checkValue(modelMeta, value, entityId, propertyId);
            if (Boolean.FALSE.equals(checkResult.getItem1())) {
                // A value rejected by checkValue leaves the record unchanged.
                return new HashMap<>();
            }

            //属性校验正常值
            value = checkResult.getItem2();
            //质量码--默认好
            String qs = "good";
            //true:表示合法，good 质量好  null:则表示质量不好 invalid
            if (null == checkResult.getItem1()){
                qs = "invalid";
            }
            // Reading the old value, updating the record and persisting all happen under this
            // lock, so concurrent recalculations of the same record cannot interleave.
            synchronized (currentTag) {

            // 更新当前值
            Object oldValue = currentTag.get("value");
            Object oldBasicTs = currentTag.get("basic_ts");

            updateValues.put("ts", ts);
            updateValues.put("cloud_ts", cloudTs);
            updateValues.put("qs", qs);

            if (value != null) {
                updateValues.put("value", value);
            }
            if (oldValue != null) {
                updateValues.put("old_value", oldValue);
            }
            if (oldBasicTs != null) {
                updateValues.put("old_basic_ts", oldBasicTs);
            }

            currentTag.update(updateValues);

            Object basicTs = currentTag.get("basic_ts");

            //存入redis的队列
            ThingConstant.Rs.RS_REDIS.call("putToHashQueue",new Object[]{entityId,propertyId,updateValues});

            //数据存储处理
            Object dataSaveMode =  propertyMeta.getAttr("data_save_mode");
            // Same save modes as writeValue2: "1" stores every result and "3" stores only a
            // changed value.
            if("1".equals(dataSaveMode)){
                //不论是否变化一律单独存值
                //存入时序数据库
                ThingConstant.Rs.RS_STORE.call("storeTagValue",new Object[]{ts,cloudTs,entityId,propertyId,basicTs,qs,value});
            } else if ("3".equals(dataSaveMode)){
                boolean isNumber = "Double".equals(data_type) || "Integer".equals(data_type) || "Long".equals(data_type);
                // Numeric old values are converted to the declared type first so the
                // type-sensitive Objects.equals compares like with like.
                if(isNumber&&oldValue!=null){
                    oldValue = TagValueUtil.changeValue1(oldValue, data_type);
                }
                if(!Objects.equals(value , oldValue)){
                    //值变化单独存值
                    //存入时序数据库
                    ThingConstant.Rs.RS_STORE.call("storeTagValue",new Object[]{ts,cloudTs,entityId,propertyId,basicTs,qs,value});
                }
            }

            // basic_ts is added after the queue and store calls, as in writeValue2.
            updateValues.put("basic_ts",basicTs);
            }


        }catch (Exception ex) {
            // Only the exception's toString is logged, not its stack trace. Any failure returns an
            // empty map.
            logger.warn(ex.toString());
            KeyLogUtils.warnReduction(ThingConstant.Rs.RS_LOG, ex.toString());
            return new HashMap<>();
        }

        return updateValues;
    }


    /**
     * 更新实体属性 sie_last_report_time；首次上报时同时写入 sie_first_report_time、常量与初始测点值，并记录上线日志
     */
    public RecordSet writeReportTime( RecordSet rs, ModelMeta modelMeta, String entityId, long cloud_ts,Map<String,Map<String,Object>> pMap) {
        // A report containing only sie_online does not count as a data report, so the report times
        // are left as they are.
        if(pMap.size()==1&&pMap.containsKey("sie_online")){
            return rs;
        }
        // 更新当前值
        RecordSet time = (RecordSet) rs.call("getTagValue", new Object[]{entityId, "sie_last_report_time"});
        // An empty previous value means the entity has never reported. The first-report branch
        // below depends on this.
        String old_value = time.getStr("value", "");
        // old_basic_ts is taken from the record's ts field here, where the other writers use
        // basic_ts.
        Object old_basic_ts = time.get("ts", 0);
        // Both value and ts of the last report time are the server clock. The reported cloud time
        // is kept separately in cloud_ts.
        long currentTs = System.currentTimeMillis();
        //最后上报时间
        Map<String,Object> updateValues = new HashMap<>(6);
        updateValues.put("old_value",old_value);
        updateValues.put("value",currentTs);
        updateValues.put("ts",currentTs);
        updateValues.put("old_basic_ts",old_basic_ts);
        updateValues.put("cloud_ts",cloud_ts);
        updateValues.put("qs","good");
        time.update(updateValues);

        // The report times are only queued to Redis. Nothing is written to the time-series store
        // here.
        ThingConstant.Rs.RS_REDIS.call("putToHashQueue",new Object[]{entityId, "sie_last_report_time", updateValues});

        //首次上报时间
        if (StringUtils.isBlank(old_value)) {
            // The first report time uses cloud_ts as both value and ts, with old_basic_ts 0.
            RecordSet time2 = (RecordSet) rs.call("getTagValue", new Object[]{entityId, "sie_first_report_time"});
            Map<String,Object> updateValues2 = new HashMap<>(6);
            updateValues2.put("old_value",old_value);
            updateValues2.put("value",cloud_ts);
            updateValues2.put("ts",cloud_ts);
            updateValues2.put("old_basic_ts",0L);
            updateValues2.put("cloud_ts",cloud_ts);
            updateValues2.put("qs","good");
            time2.update(updateValues2);
            ThingConstant.Rs.RS_REDIS.call("putToHashQueue",new Object[]{entityId, "sie_first_report_time",updateValues2 });

            //存常物属性首次上报时间
            storeConstantFirstTime(rs, modelMeta, entityId, cloud_ts);

            //存初始化实测值
            storeInitTagValue(rs,modelMeta,entityId,cloud_ts,pMap);


            //连接日志
            Map<String,Object> extendArgs=new HashMap<>();
            extendArgs.put("connectTs",cloud_ts);
            // Only the first matching iiot_entity_info row is read. When there is none, the
            // gateway id is an empty string, which is what getRemoteIp then looks up.
            List<Map<String, Object>> entityList = rs.getMeta().get("iiot_entity_info", new String[0]).search(Filter.equal("id", entityId), Arrays.asList("mark", "gateway"), 1, 0, "");
            String gatewayId = CollectionUtils.isNotEmpty(entityList) ? MapUtils.getString(entityList.get(0),"gateway") : "";
            String remoteIp = getRemoteIp(rs,gatewayId);
            extendArgs.put("remote_ip",remoteIp);
            //单独上线记录处理
            RecordSet entityRs = rs.getMeta().get("iiot_thing_entity",new String[0]);
            logger.info("建模服务-->开始调用onLineLog激活设备, clientId: {}",entityId);
            // NOT_ACTIVE is passed as the previous status, so onLineLog records the first
            // connection as an activation.
            entityRs.call("onLineLog",new Object[]{entityId, DeviceStatusEnums.NOT_ACTIVE.getV().toString(),extendArgs});


        }
        // The caller gets the last-report-time record, not the rs it passed in.
        return time;
    }


    /**
     * 线性表达式计算 （乘后加）
     * @param currentValue 原始值
     * @param multi_power 倍率
     * @param offset 偏移量
     * @param data_type 数据类型
     * @return 计算结果，非数字时返回 null
     */
    private Object calculationValueForLinear(Object currentValue, double multi_power, double offset,Object data_type) {
        if (currentValue==null)return null;
        String valueStr = currentValue.toString();
        // Non-numeric text becomes null rather than an error, so callers can receive a null value.
        if (!NumberUtils.isCreatable(valueStr)) {
            // 非数字类型返回空值 不处理
            return null;
        }
        BigDecimal valueDecimal = new BigDecimal(valueStr);
        // Double.toString keeps the shortest decimal form of the factor, so 0.1 becomes 0.1 and
        // not its exact binary expansion.
        BigDecimal multiPowerDecimal = new BigDecimal(Double.toString(multi_power));
        BigDecimal offsetDecimal = new BigDecimal(Double.toString(offset));
        BigDecimal result = valueDecimal.multiply(multiPowerDecimal).add(offsetDecimal);
        if ("Integer".equals(data_type)) {
            return result.intValue();
        } else if ("Long".equals(data_type)) {
            return result.longValue();
        }
        return result.doubleValue();
    }


    /**
     * 有关当前值的表达式计算（由于变量名定死 采用$来替换）
     * $model.sie_last_report_time.value$ + $model.sie_model_id.ts$ + $this.data.value$
     * @param tagValue 当前测点值
     * @param exp 表达式
     * @param currentValue 待赋值
     * @param ts 时间戳
     * @param qs 质量码
     * @param dataType 测点类型
     * @return 计算结果
     */
    private Object calculation(RecordSet tagValue, String exp, Object currentValue, long ts, String qs, Object dataType) {
        Object result = null;
        // A blank expression returns null without any type conversion.
        if (StringUtils.isBlank(exp)) {
            return result;
        }
        String[] params = exp.split("\\$");
        // Only an expression made entirely of '$' characters splits into an empty array. It is
        // then handed unchanged to the type conversion.
        if (ArrayUtils.isEmpty(params)) {
            result = exp;
        } else {
            // Placeholders for this record's own property use the in-flight value, ts and qs.
            // prevalue and prets read the record's stored value and ts, which are still the
            // previous ones because the update happens after the calculation.
            String current_property_id = tagValue.getStr("custom_property_id");
            String entity_id = tagValue.getStr("entity_id");

            int varIndex = 0;
            Map<String, Object> variables = new HashMap<>();
            for (String param : params) {
                if(param.startsWith("model") || param.startsWith("this")){
                    String replace = "$" + param + "$";
                    int index = param.indexOf(".");
                    if (param.startsWith("model")) {
                        index = param.indexOf(".", index + 1);
                    }
                    String ruleStartWithPid = param.substring(index + 1);
                    // A placeholder body must contain a dot after the skipped prefix segments.
                    // Otherwise indexOf returns -1 and substring throws.
                    String customId = ruleStartWithPid.substring(0, ruleStartWithPid.indexOf("."));

                    //该值可能是name 可能是custom_id
                    customId = PropertyUtil.getCustomPropertyIdByName(tagValue,entity_id,customId);

                    String valueType = ruleStartWithPid.substring(ruleStartWithPid.lastIndexOf(".") +1);

                    if(current_property_id.equals(customId)){
                        //当前测点属性 直接取当前值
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
                            default:
                                // An unknown field name leaves value null, but the placeholder is
                                // still replaced and a variable key is still used.
                                logger.debug("当前规则:{}",exp);
                        }
                        exp = getBoolean(replace, exp, variables, varIndex, value);
                        varIndex++;

                    }else{
                        //非当前测点 查询依赖测点的值
                        RecordSet tag =  (RecordSet)tagValue.call("getTagValue",new Object[]{entity_id, customId});

                        if(tag!=null&&tag.any()){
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
                                    value = tag.get("prets");
                                    break;
                                default:
                                    logger.debug("当前规则:{}",exp);
                            }
                            exp = getBoolean(replace, exp, variables, varIndex, value);
                            varIndex++;
                        }
                    }
                }
            }
            // Example: "$this.a.value$ * 2" with a as this property and in-flight value 5 becomes
            // "K * 2", where K is varKeys[0] and the variables hold K=5.
            result = GroovyUtils.execute(tagValue, exp, variables);
        }
        // The Groovy result is converted to the property's data type with
        // TagValueUtil.changeValue1.
        result = TagValueUtil.changeValue1(result, dataType);
        return result;
    }

    /**
     * Takes the varIndex-th key from GroovyUtils.varKeys, binds the value to it and replaces every
     * occurrence of the placeholder text. A placeholder that repeats is replaced on its first
     * match, but each later match still uses up a key. More placeholders than varKeys throws
     * AppException.
     */
    private String getBoolean(String replace, String expression, Map<String, Object> variables, int varIndex, Object value) {
        if (varIndex >= GroovyUtils.varKeys.size()) {
            throw new AppException(String.format("参数个数最多不能超过%s个",GroovyUtils.varKeys.size()));
        }
        String varKey = GroovyUtils.varKeys.get(varIndex);
        variables.put(varKey, value);
        return expression.replace(replace, varKey);
    }

    /**
     * Variant with no in-flight value: every placeholder reads a stored record, and
     * GroovyTagNameEnums maps the field name to a record attribute. A missing record still
     * replaces the placeholder, with null, and uses a key. The result is converted with
     * TagValueUtil.changeValue rather than changeValue1.
     */
    private Object calculation(RecordSet tagValue, String exp,String dataType) {
        Object result = null;
        if (StringUtils.isBlank(exp)) {
            return null;
        }
        String[] params = exp.split("\\$");
        if (ArrayUtils.isEmpty(params)) {
            result = exp;
        } else {

            //entity_id
            String entityId = tagValue.getStr("entity_id");
            int varIndex = 0;
            Map<String, Object> variables = new HashMap<>();
            for (String param : params) {
                if(param.startsWith("model") || param.startsWith("this")){
                    String replace = "$" + param + "$";
                    int index = param.indexOf(".");
                    if (param.startsWith("model")) {
                        index = param.indexOf(".", index + 1);
                    }
                    String rule = param.substring(index + 1);
                    String property_id = rule.substring(0, rule.indexOf("."));

                    property_id = PropertyUtil.getCustomPropertyIdByName(tagValue,entityId,property_id);

                    String valueType = rule.substring(rule.lastIndexOf(".") +1);

                    Object value = null;

                    RecordSet tag = (RecordSet)tagValue.call("getTagValue",new Object[]{entityId,property_id});
                    if(tag != null && tag.any()){
                        String nameByTag = GroovyTagNameEnums.getTagAttrName(valueType);

                        value = tag.get(nameByTag);
                    }


                    exp = getBoolean(replace, exp, variables, varIndex, value);
                    varIndex++;
                }
            }
            result = GroovyUtils.execute(tagValue, exp, variables);

        }
        //转换数据类型
        result = TagValueUtil.changeValue(result,dataType);
        return result;
    }


    /**
     * 存储常量类型属性初始 value
     * @param rs 记录集
     * @param modelMeta 模型元数据
     * @param entity_id 实体id
     * @param cloud_ts 云端时间
     */
    private void storeConstantFirstTime(RecordSet rs,ModelMeta modelMeta ,String entity_id,long cloud_ts) {
        Collection<PropertyMeta> propertyMetas = modelMeta.getProperties();
        // With no model properties the method stops, even if the entity's own metadata has
        // constants.
        if(CollectionUtils.isEmpty(propertyMetas)){
            return;
        }

        List<PropertyMeta> propertyMetasAll = new ArrayList<>(propertyMetas);

        ModelMeta entityMeta = ModelUtil.getEntityMetaById(rs, entity_id);
        if (entityMeta != null) {
            Collection<PropertyMeta> propertyMetasByEntity = entityMeta.getProperties();
            propertyMetasAll.addAll(propertyMetasByEntity);
        }

        List<PropertyMeta> constantsPropertyMetas = propertyMetasAll.stream().filter(p -> "3".equals(p.getAttr("property_source"))).collect(Collectors.toList());
        if(CollectionUtils.isEmpty(constantsPropertyMetas)){
            return;
        }

        for (PropertyMeta constantsPropertyMeta : constantsPropertyMetas) {
            String finalPropertyId = constantsPropertyMeta.getAttrAsStr("id");

            // The final property id is mapped back to the original id because the
            // iiot_thing_property record is browsed by that id.
            String propertyId = DataUtil2.transFinalId2OriginalId(finalPropertyId);

            Object value = constantsPropertyMeta.getDefaultValue();

            rs.getMeta().get("iiot_thing_property",new String[0]).browse(new String[]{propertyId}).call("executeUpdateRealtimeValue",new Object[]{Arrays.asList(entity_id),value,cloud_ts});
        }
    }

    /**
     * 存储有默认值且本次未上报的测点初始值，时间取本次上报属性中最大的时间
     * @param rs 记录集
     * @param modelMeta 模型元数据
     * @param entityId 实体id
     * @param ts 云端时间
     * @param pMap 本次上报的属性
     */
    private void storeInitTagValue(RecordSet rs,ModelMeta modelMeta, String entityId,long  ts,Map<String,Map<String,Object>> pMap) {
        Collection<PropertyMeta> propertyMetas = modelMeta.getProperties();
        if(CollectionUtils.isEmpty(propertyMetas)){
            return;
        }

        List<PropertyMeta> constantsPropertyMetas = new ArrayList<>();

        //实体属性
        ModelMeta entityMeta = ModelUtil.getEntityMetaById(rs, entityId);
        if (entityMeta != null) {
            Collection<PropertyMeta> propertyMetasByEntity = entityMeta.getProperties();
            List<PropertyMeta> constantsPropertyMetasByEntity = propertyMetasByEntity.stream().filter(p -> "1".equals(p.getAttr("property_source")) && StringUtils.isNotBlank(p.getAttrAsStr("default_value")) && !"sie_online".equals(p.getName())).collect(Collectors.toList());
            if(CollectionUtils.isNotEmpty(constantsPropertyMetasByEntity)){
                constantsPropertyMetas.addAll(constantsPropertyMetasByEntity);
            }
        }

        //模板
        List<PropertyMeta> constantsPropertyMetasByModel = propertyMetas.stream().filter(p -> "1".equals(p.getAttr("property_source")) && StringUtils.isNotBlank(p.getAttrAsStr("default_value")) && !"sie_online".equals(p.getName())).collect(Collectors.toList());
        if(CollectionUtils.isNotEmpty(constantsPropertyMetasByModel)){
            for (PropertyMeta propertyMeta : constantsPropertyMetasByModel) {
                String customPropertyId = propertyMeta.getAttrAsStr("custom_property_id");
                // A model property is added only when no entity-level property already has its
                // custom_property_id.
                PropertyMeta propertyMetaByCustomPropertyId = constantsPropertyMetas.stream().filter(p -> p.getAttrAsStr("custom_property_id").equals(customPropertyId)).findFirst().orElse(null);
                if(propertyMetaByCustomPropertyId == null){
                    constantsPropertyMetas.add(propertyMeta);
                }

            }
        }

        if(CollectionUtils.isEmpty(constantsPropertyMetas)){
            return ;
        }

        //上报属性的时间
        Long maxTs = 0L;
        for (String customPropertyId : pMap.keySet()) {
           if("sie_online".equals(customPropertyId)){
               continue;
           }
           Map<String,Object> valueMap = pMap.get(customPropertyId);
           if(valueMap != null){
               //该属性时间点
               Long tsByPropertyId = (Long) valueMap.get("ts");
               if(tsByPropertyId != null && tsByPropertyId > maxTs){
                   maxTs = tsByPropertyId;
               }
           }
        }
        if(maxTs == null){
            maxTs = ts ;
        }

        for (PropertyMeta propertyMeta : constantsPropertyMetas) {
            // The property name is compared with the reported keys, so a default is skipped only
            // when its name was reported.
            String customPropertyId = propertyMeta.getName();
            //测点值存在就不存了
            boolean hasProperty = pMap.containsKey(customPropertyId);
            if(hasProperty){
                continue;
            }

            //有设置默认值，并且测点不存在
            Object defaultValue = propertyMeta.getAttr("default_value");
            String data_type =  propertyMeta.getAttrAsStr("data_type");
            defaultValue = TagValueUtil.changeValue1(defaultValue,data_type);
            // Each default goes through the full writeValue2 path with maxTs as ts and the
            // reported cloud time as cloudTs. The returned map is ignored, and failures are logged
            // inside writeValue2.
            writeValue2(rs,modelMeta,entityId,customPropertyId,defaultValue,maxTs,ts);

        }
    }

    /**
     * Looks up the network sessions that findSessions returns for the "netty_channel" and
     * "iiot_access" arguments and this client id, and returns the remote_ip of the first one.
     * Returns "无" when there are no sessions and "" when any step throws.
     */
    private  String getRemoteIp(RecordSet rs,String client_id){
        try{
                String app_name = "iiot_access";
                RecordSet sessions =  (RecordSet)rs.getMeta().get("net_manager",new String[0]).call("findSessions",new Object[]{"netty_channel",app_name,"1",client_id});
                if(sessions == null || !sessions.any()){
                    return "无";
                }else{
                    //存在多个连接时取第一个
                    if(sessions.size() != 1){
                        RecordSet nettyChannel =  ThingConstant.Rs.RS_CHANNEL.browse(new String[]{sessions.getIds()[0]});
                        return nettyChannel.getStr("remote_ip");
                    }else{
                        RecordSet nettyChannel =  ThingConstant.Rs.RS_CHANNEL.browse(new String[]{sessions.getId()});
                        return nettyChannel.getStr("remote_ip");
                    }
                }
        }catch (Exception e){
            logger.warn("getRemoteIp失败：" + e);
        }
       return "";
    }

    /**
     * Static form of writeValue2 used by batchWriteValue2. Current records come from
     * TagValueCache.getTagValue2, linear scaling uses double arithmetic with cast truncation, and
     * basic_ts is in the map before it is queued. The sie_online steps write the raw propertyValue
     * rather than the checked finalValue, and there is no factory-entity call. Returns the update
     * map, or an immutable empty map on rejection or any exception.
     */
    public static Map<String,Object> writeValueStatic(RecordSet rs,ModelMeta modelMeta,String entityId, String propertyId, Object propertyValue, long ts, long cloudTs){
        // The immutable empty map is returned for rejected or failed writes, so callers must not
        // add to a result that is empty.
        final Map<String, Object> EMPTY_MAP = Collections.emptyMap();
        try {
            Tuple4<Boolean, Object, PropertyMeta, String> checkResult = TagValue.checkValue(modelMeta, propertyValue, entityId, propertyId);
            if (Boolean.FALSE.equals(checkResult.getItem1())) {
                return EMPTY_MAP;
            }
            Object convertedValue = checkResult.getItem2();
            PropertyMeta propertyMeta = checkResult.getItem3();
            // A null validity gives "invalid". TRUE gives "good"; FALSE has already returned
            // above.
            String qs = checkResult.getItem1() == null ? "invalid" : "good";
            Object dataTypeObj = propertyMeta.getAttr("data_type");
            String dataType = dataTypeObj != null ? dataTypeObj.toString() : null;
            String propertySource = propertyMeta.getAttrAsStr("property_source");
            String isLinear = propertyMeta.getAttrAsStr("is_linear_relationship");
            boolean isNumber = dataType != null && ("Double".equals(dataType) || "Integer".equals(dataType) || "Long".equals(dataType));
            Object finalValue = convertedValue;
            if (isNumber) {
                if (!"3".equals(propertySource)) {
                    if ("linear".equals(isLinear)) {
                        double multiPower = Double.parseDouble(propertyMeta.getAttrAsStr("multi_power", "1"));
                        double offset = Double.parseDouble(propertyMeta.getAttrAsStr("offset", "0"));
                        if ("Double".equals(dataType)) {
                            // The arithmetic is plain double, and the Integer and Long casts
                            // truncate toward zero. Example: value 7, multi_power 1.5, offset 0.2
                            // gives 10.7 for Double and 10 for Integer.
                            finalValue = ((Number) finalValue).doubleValue() * multiPower + offset;
                        } else if ("Integer".equals(dataType)) {
                            finalValue = (int) (((Number) finalValue).doubleValue() * multiPower + offset);
                        } else if ("Long".equals(dataType)) {
                            finalValue = (long) (((Number) finalValue).doubleValue() * multiPower + offset);
                        }
                    } else if ("nonlinear".equals(isLinear)) {
                        String exp = propertyMeta.getAttrAsStr("linear_relationship_exp");
                        // The expression reads from the cached record for this property, the same
                        // record that is updated below.
                        finalValue = calculation2(TagValueCache.getTagValue2(entityId, propertyId), exp, finalValue, ts, qs, dataType);
                    }
                }
                Double minVal = (Double) propertyMeta.getAttr("min_value");
                Double maxVal = (Double) propertyMeta.getAttr("max_value");
                // The value must be a Number here. A null or non-numeric result throws, and the
                // catch turns that into an empty map with the record unchanged.
                if (minVal != null || maxVal != null) {
                    double currentVal = ((Number) finalValue).doubleValue();
                    if ((minVal != null && currentVal < minVal) || (maxVal != null && currentVal > maxVal)) {
                        if (!Boolean.TRUE.equals(propertyMeta.getAttr("is_specific_value_valid"))) {
                            throw new AppException("Value out of range");
                        }
                        // The substitute is used as stored, without conversion to data_type.
                        finalValue = propertyMeta.getAttr("specific_value");
                    }
                }
            } else if ("nonlinear".equals(isLinear) && !"3".equals(propertySource)) {
                String exp = propertyMeta.getAttrAsStr("linear_relationship_exp");
                finalValue = calculation2(TagValueCache.getTagValue2(entityId, propertyId), exp, finalValue, ts, qs, dataType);
                if ("String".equals(dataType) || "JSON".equals(dataType)) {
                    // The cap and the zero-disables rule match writeValue2.
                    int maxLen = Math.min(propertyMeta.getAttrAsInt("length", 0), ThingConstant.DB_STRING_MAX_LENGTH);
                    if (maxLen > 0 && finalValue.toString().length() > maxLen) {
                        if (!Boolean.TRUE.equals(propertyMeta.getAttr("is_specific_value_valid"))) {
                            throw new AppException("Data length exceeded");
                        }
                        finalValue = propertyMeta.getAttrAsStr("specific_value");
                    }
                }
            }

            // Fetched again from the cache. The old value and basic_ts are read before the update
            // so they become old_value and old_basic_ts.
            RecordSet currentTag = TagValueCache.getTagValue2(entityId, propertyId);
            Object oldValue = currentTag.get("value");
            Object oldBasicTs = currentTag.get("basic_ts");
            Map<String, Object> updateValues = new HashMap<>(8);
            updateValues.put("ts", ts);
            updateValues.put("cloud_ts", cloudTs);
            updateValues.put("qs", qs);
            if (finalValue != null) updateValues.put("value", finalValue);
            if (oldValue != null) updateValues.put("old_value", oldValue);
            if (oldBasicTs != null) updateValues.put("old_basic_ts", oldBasicTs);
            currentTag.update(updateValues);
            Object basicTs = currentTag.get("basic_ts");
            // basic_ts is added before the Redis queue and the store receive the map, so the
            // queued map contains it.
            updateValues.put("basic_ts", basicTs);

            if (!"sie_online".equals(propertyId)) {
                Object dataSaveMode = propertyMeta.getAttr("data_save_mode");
                ThingConstant.Rs.RS_REDIS.call("putToHashQueue", new Object[]{entityId, propertyId, updateValues});
                if ("1".equals(dataSaveMode)) {
                    ThingConstant.Rs.RS_STORE.call("storeTagValue", new Object[]{ts, cloudTs, entityId, propertyId, basicTs, qs, finalValue});
                } else if ("3".equals(dataSaveMode)) {
                    // Without a type conversion of the old value, mode "3" compares the
                    // transformed value with the stored one directly. Objects.equals treats
                    // different boxed types as different.
                    if (!Objects.equals(finalValue, oldValue)) ThingConstant.Rs.RS_STORE.call("storeTagValue",
                            new Object[]{ts, cloudTs, entityId, propertyId, basicTs, qs, finalValue});
                }

            } else {
                //设备不在线的值
                String onlineOldValue = null;
                // Same locking, Redis read-before-write and relational retry as the sie_online
                // path of writeValue2.
                synchronized (currentTag){
                    logger.info("建模服务-->物实体{}状态写入内存成功，ts：{}；值：{}", entityId, cloudTs, propertyValue);
                    String key = ThingConstant.getTagValueKey(entityId);
                    String field = ThingConstant.getTagValueField(entityId, "sie_online");

                    //在线信息存Redis
                    Map<String,String> entityStatus=new HashMap<>();
                    entityStatus.put(entityId,"1");
                    Map<String,String> hash=new HashMap<>();
                    hash.put(field,JSONHelper.toJSONString(updateValues));
                    //设备上一次的信息
                    String onlineRedisValueStr =(String) ThingConstant.Rs.RS_REDIS.call("hget",new Object[]{key,field});
                    onlineOldValue = DeviceStatusEnums.NOT_ACTIVE.getV().toString();
                    if(StringUtils.isNotBlank(onlineRedisValueStr)){
                        Map<String,Object> onlineRedisValue =JSON.parseObject(onlineRedisValueStr, HashMap.class);
                        onlineOldValue = MapUtils.getString(onlineRedisValue,"value",DeviceStatusEnums.NOT_ACTIVE.getV().toString());
                    }
                    //记录redis 在线信息
                    ThingConstant.Rs.RS_REDIS.call("hmset",new Object[]{"iiot:data:entity_status",entityStatus});
                    ThingConstant.Rs.RS_REDIS.call("hmset",new Object[]{key,hash});

                    logger.info("建模服务-->物实体{}状态写入redis成功，ts：{}；值：{}", entityId, cloudTs, propertyValue);

                    //记录关系数据库，失败时重试一次
                    Meta meta = currentTag.getMeta().createNewMeta();
                    boolean isSuccess = true ;
                    try {
                        BaseContextHandler.setMeta(meta);
                        HashMap<String, Object> entityUpdateMap = new HashMap<String, Object>(1);
                        // The relational column receives the raw propertyValue, not the checked
                        // finalValue.
                        entityUpdateMap.put("sie_online", propertyValue);
                        meta.get("iiot_thing_entity", new String[0]).browse(new String[]{entityId}).call("updateOrigin", new Object[]{entityUpdateMap});
                        meta.flush();
                    }catch (Exception ex){
                        isSuccess = false;
                        logger.error("建模服务-->物实体{}在线写入关系数据库失败, ts：{},错误信息",entityId, cloudTs, ex);
                        //单独记错这些重要的日志 排查问题
                        KeyLogUtils.error(ThingConstant.Rs.RS_LOG,String.format("建模服务-->物实体%s在线写入关系数据库失败:%s",entityId,ex));
                        try{
                            HashMap<String, Object> entityUpdateMap = new HashMap<String, Object>(1);
                            entityUpdateMap.put("sie_online", propertyValue);
                            meta.get("iiot_thing_entity", new String[0]).browse(new String[]{entityId}).call("updateOrigin", new Object[]{entityUpdateMap});
                            meta.flush();
                        }catch (Exception ex2){
                            isSuccess = false;
                            //单独记错这些重要的日志 排查问题
                            KeyLogUtils.error(ThingConstant.Rs.RS_LOG,String.format("建模服务-->物实体%s在线第二次写入关系数据库失败:%s",entityId,ex2));
                            logger.error("建模服务-->物实体{}在线第二次写入关系数据库失败, ts：{},错误信息",entityId, cloudTs, ex2);
                        }
                    }finally {
                        if(meta != null){
                            meta.close();
                        }
                        BaseContextHandler.remove();
                    }

                    if(isSuccess){
                        logger.info("建模服务-->物实体{}在线写入关系数据库成功, ts：{}",entityId, cloudTs);
                    }
                }
                //时序数据库
                String storeModel=(String)ThingConstant.Rs.RS_STORE.call("getDefault_store_model",new Object[0]);
                RecordSet storeRs1=ThingConstant.Rs.RS_STORE.getMeta().get(storeModel, new String[0]);
                // The string time-series row also carries the raw propertyValue, with cloudTs in
                // the basic_ts position.
                Map<String,Object> dataMap =(Map<String,Object>) ThingConstant.Rs.RS_STORE.call("changeToStoreMap",new Object[]{ts,cloudTs,entityId,propertyId,cloudTs,qs,propertyValue});
                storeRs1.call("batchInsertData",new Object[]{"device_tag_value_string",Collections.singleton(dataMap)});

                logger.info("建模服务-->物实体{}状态写入时序数据库成功, ts：{}",entityId, cloudTs);


                // Online is decided from the raw value. Only the String "1" counts as online.
                if("1".equals(propertyValue)){
                    //设备上线
                    Map<String,Object> extendArgs=new HashMap<>();
                    //连接时间
                    extendArgs.put("connectTs",cloudTs);
                    //假定第一次不是重新连接
                    extendArgs.put("isReconnectOnline",false);
                    String gatewayId = ThingConstant.Rs.RS_ENTITY_INFO.browse(new String[]{entityId}).getStr("gateway");
                    // Same session lookup as getRemoteIp, in static form because this method is
                    // static.
                    String remoteIp = getRemoteIp2(rs,gatewayId);
                    extendArgs.put("remote_ip",remoteIp);
                    if(onlineOldValue.equals(DeviceStatusEnums.OFFLINE.getV().toString())){
                        rs.getMeta().get("iiot_thing_entity",new String[0]).call("onLineLog",new Object[]{entityId,oldValue,extendArgs});
                    }

                }else{
                    //设备下线
                    Map<String,Object> childMapArgs=new HashMap<>();
                    childMapArgs.put("disconnectTs",System.currentTimeMillis());
                    childMapArgs.put("reasonCode","smdc_report_offline");
                    logger.info("writeValue2---------------物实体:{}, 下线:oldValue：{},时间:{}",entityId,oldValue,childMapArgs.get("disconnectTs"));
                    if(onlineOldValue.equals(DeviceStatusEnums.ONLINE.getV().toString())){
                        rs.getMeta().get("iiot_device_offline_processor",new String[0]).call("offlineDeviceLog",new Object[]{entityId,false,childMapArgs});
                    }

                }

            }


            return  updateValues;

        } catch (Exception ex) {
            String msg = String.format("建模服务-->写当前值失败，entityId: %s, propertyId: %s, propertyValue: %s, ts: %s, cloudTs: %s",
                    entityId, propertyId, propertyValue,ts,cloudTs);
            logger.error(msg, ex);
            KeyLogUtils.warnReduction(ThingConstant.Rs.RS_LOG, String.format("%s, %s", msg, ex.getMessage()));
            return EMPTY_MAP;
        }
    }

    /**
     * Static copy of calculationValueForLinear with the same BigDecimal multiply-then-add rule and
     * the same null result for non-numeric input.
     */
    private static Object calculationValueForLinear2(Object currentValue, double multi_power, double offset, Object data_type) {
        if (currentValue==null)return null;
        String valueStr = currentValue.toString();
        if (!NumberUtils.isCreatable(valueStr)) {
            // 非数字类型返回空值 不处理
            return null;
        }
        BigDecimal valueDecimal = new BigDecimal(valueStr);
        BigDecimal multiPowerDecimal = new BigDecimal(Double.toString(multi_power));
        BigDecimal offsetDecimal = new BigDecimal(Double.toString(offset));
        BigDecimal result = valueDecimal.multiply(multiPowerDecimal).add(offsetDecimal);
        if ("Integer".equals(data_type)) {
            return result.intValue();
        } else if ("Long".equals(data_type)) {
            return result.longValue();
        }
        return result.doubleValue();
    }

    /**
     * Static copy of the six-argument calculation, used by writeValueStatic. It binds variables
     * through getBoolean2 and follows the same placeholder rules.
     */
    private static Object calculation2(RecordSet tagValue, String exp, Object currentValue, long ts, String qs, Object dataType) {
        Object result = null;
        if (StringUtils.isBlank(exp)) {
            return result;
        }
        String[] params = exp.split("\\$");
        // Only an all-'$' expression yields an empty split; it is converted unchanged.
        if (ArrayUtils.isEmpty(params)) {
            result = exp;
        } else {
            String current_property_id = tagValue.getStr("custom_property_id");
            String entity_id = tagValue.getStr("entity_id");

            int varIndex = 0;
            Map<String, Object> variables = new HashMap<>();
            for (String param : params) {
                if(param.startsWith("model") || param.startsWith("this")){
                    String replace = "$" + param + "$";
                    int index = param.indexOf(".");
                    if (param.startsWith("model")) {
                        index = param.indexOf(".", index + 1);
                    }
                    String ruleStartWithPid = param.substring(index + 1);
                    String customId = ruleStartWithPid.substring(0, ruleStartWithPid.indexOf("."));

                    //该值可能是name 可能是custom_id
                    customId = PropertyUtil.getCustomPropertyIdByName(tagValue,entity_id,customId);

                    String valueType = ruleStartWithPid.substring(ruleStartWithPid.lastIndexOf(".") +1);

                    // Placeholders for the record's own property take the in-flight value, ts and
                    // qs; prevalue and prets read the cached record before it is updated.
                    if(current_property_id.equals(customId)){
                        //当前测点属性 直接取当前值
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
                            default:
                                logger.debug("当前规则:{}",exp);
                        }
                        exp = getBoolean2(replace, exp, variables, varIndex, value);
                        varIndex++;

                    }else{
                        //非当前测点 查询依赖测点的值
                        RecordSet tag =  (RecordSet)tagValue.call("getTagValue",new Object[]{entity_id, customId});

                        if(tag!=null&&tag.any()){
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
                                    value = tag.get("prets");
                                    break;
                                default:
                                    logger.debug("当前规则:{}",exp);
                            }
                            exp = getBoolean2(replace, exp, variables, varIndex, value);
                            varIndex++;
                        }
                    }
                }
            }
            // The placeholders are replaced with varKeys names, and the bound values are passed to
            // Groovy in the variables map.
            result = GroovyUtils.execute(tagValue, exp, variables);
        }
        result = TagValueUtil.changeValue1(result, dataType);
        return result;
    }

    /**
     * Static copy of getBoolean. It binds the varIndex-th varKeys entry to the value, replaces
     * every occurrence of the placeholder, and throws AppException once the keys run out.
     */
    private static String getBoolean2(String replace, String expression, Map<String, Object> variables, int varIndex, Object value) {
        if (varIndex >= GroovyUtils.varKeys.size()) {
            throw new AppException(String.format("参数个数最多不能超过%s个",GroovyUtils.varKeys.size()));
        }
        String varKey = GroovyUtils.varKeys.get(varIndex);
        variables.put(varKey, value);
        return expression.replace(replace, varKey);
    }

    /**
     * Static copy of getRemoteIp. It returns "无" for no sessions, the first session's remote_ip
     * otherwise, and "" when any step throws.
     */
    private static String getRemoteIp2(RecordSet rs,String client_id){
        try{
            String app_name = "iiot_access";
            RecordSet sessions =  (RecordSet)rs.getMeta().get("net_manager",new String[0]).call("findSessions",new Object[]{"netty_channel",app_name,"1",client_id});
            if(sessions == null || !sessions.any()){
                return "无";
            }else{
                //存在多个连接时取第一个
                if(sessions.size() != 1){
                    RecordSet nettyChannel =  ThingConstant.Rs.RS_CHANNEL.browse(new String[]{sessions.getIds()[0]});
                    return nettyChannel.getStr("remote_ip");
                }else{
                    RecordSet nettyChannel =  ThingConstant.Rs.RS_CHANNEL.browse(new String[]{sessions.getId()});
                    return nettyChannel.getStr("remote_ip");
                }
            }
        }catch (Exception e){
            logger.warn("getRemoteIp失败：" + e);
        }
        return "";
    }

}
