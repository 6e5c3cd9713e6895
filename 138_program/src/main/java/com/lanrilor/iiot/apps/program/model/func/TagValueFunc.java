/*
 * Gives user scripts read and write access to a thing entity's property, addressed by entity mark
 * and property name. Each read resolves the mark to an entity id, then to the entity's model id,
 * then to the property's custom property id. It then reads one column of the matching
 * iiot_thing_entity_tagvalue record; the public getters differ only in which column name they
 * pass. setTagValue resolves the property the same way, then branches on the property's source: it
 * sends a device order, rejects the write, or updates a realtime value. The Debug variants read or
 * write mock parameters during script debugging, and the CheckParams methods only check argument
 * counts.
 */
package com.lanrilor.iiot.apps.program.model.func;

import com.lanrilor.iiot.apps.program.common.MockScriptParam;
import com.lanrilor.iiot.apps.program.common.SysFunctionUtils;
import com.lanrilor.iiot.apps.program.common.message.Entity;
import com.lanrilor.iiot.apps.program.common.message.Message;
import com.lanrilor.iiot.apps.program.common.message.MessageHelper;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.exception.UserException;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.SDK;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SDK.Model(name = "iiot_program_tag_value_func", displayName = "物实体获取值相关的处理函数", type = SDK.Model.ModelType.Data)
public class TagValueFunc extends Model {

    private static final Logger logger = LoggerFactory.getLogger(TagValueFunc.class);

    /**
     * Each getter from here to getTagBasicTs passes one column name to getTagValueByType. This one
     * passes "old_value", so it returns null when the mark matches no entity or no tagvalue record
     * exists.
     */
    public Object getPreTagValue(RecordSet rs, String entityMark, String propertyName) {
        return getTagValueByType(rs, entityMark, propertyName, "old_value");
    }

    public Object getTagValue(RecordSet rs, String entityMark, String propertyName) {
        return getTagValueByType(rs, entityMark, propertyName, "value");
    }

    public Object getTagQs(RecordSet rs, String entityMark, String propertyName) {
        return getTagValueByType(rs, entityMark, propertyName, "qs");
    }

    public Object getTagTs(RecordSet rs, String entityMark, String propertyName) {
        return getTagValueByType(rs, entityMark, propertyName, "ts");
    }

    /**
     * The column read here is "old_basic_ts", the counterpart of "basic_ts" read by getTagBasicTs,
     * not of "ts".
     */
    public Object getPreTagTs(RecordSet rs, String entityMark, String propertyName) {
        return getTagValueByType(rs, entityMark, propertyName, "old_basic_ts");
    }

    public Object getTagCloudTs(RecordSet rs, String entityMark, String propertyName) {
        return getTagValueByType(rs, entityMark, propertyName, "cloud_ts");
    }

    public Object getTagBasicTs(RecordSet rs, String entityMark, String propertyName) {
        return getTagValueByType(rs, entityMark, propertyName, "basic_ts");
    }

    /**
     * A blank mark or property name is a user error. A mark that resolves to a blank entity id
     * gives null instead. The type argument is used as a field key on the tagvalue result, so it
     * must name a field of iiot_thing_entity_tagvalue.
     */
    private Object getTagValueByType(RecordSet rs, String entityMark, String propertyName, String type){
        if(StringUtils.isBlank(entityMark) || StringUtils.isBlank(propertyName)){
            throw new UserException("参数不能为空");
        }

        String entityId = SysFunctionUtils.getEntityIdByMark(rs, entityMark);
        if(StringUtils.isBlank(entityId)){
            return null;
        }

        // 获取物实体关联的物模型id
        String modelId = (String)rs.getMeta().get("iiot_thing_entity").call("getModelId",entityId);
        // 获取物实体关联的custom_property_id
        String customPropertyId = (String)rs.getMeta().get("iiot_thing_property").call("getCustomPropertyId",modelId,propertyName);

        // 根据entity_id,custom_property_id 在iiot_thing_entity_tagvalue中获取值
        RecordSet tagValue = (RecordSet)rs.getMeta().get("iiot_thing_entity_tagvalue").call("getTagValue", entityId, customPropertyId);
        // The lookup may return null or an empty set. Both give null, so get is never called on an
        // empty result.
        if(tagValue != null && tagValue.any()){
            return tagValue.get(type);
        } else {
            return null;
        }
    }

    /**
     * There is no blank-argument check here, and only a null entity id ends the call early. The
     * write path depends on the property_source of the matched property record.
     */
    public void setTagValue(RecordSet rs, String entityMark, String propertyName, Object value) {
        String entityId = SysFunctionUtils.getEntityIdByMark(rs, entityMark);
        if(entityId == null){
            return;
        }

        // 找到属性对应的custom_property_id
        String modelId = (String)rs.getMeta().get("iiot_thing_entity").call("getModelId",entityId);
        String customPropertyId = (String)rs.getMeta().get("iiot_thing_property").call("getCustomPropertyId",modelId,propertyName);

        // The query asks for at most one row (limit 1, offset 0) with only the id, name and
        // property_source fields. Only that first row decides the branch.
        Filter filterProperty = Filter.equal("entity_id", entityId).and(Filter.equal("custom_property_id", customPropertyId));
        List<Map<String, Object>> properties = (List<Map<String, Object>>)rs.getMeta().get("iiot_thing_property").call("search", filterProperty, Arrays.asList("id","name","property_source"), 1, 0, null);

        // When no property record matches, the call returns silently and the value is not written
        // anywhere.
        if(properties == null || properties.size() == 0){
            return;
        }
        Map<String, Object> propertyData = properties.get(0);
        // property_source is compared with the strings "1", "2" and "3". Any other value matches
        // no branch and the call does nothing, including a non-String value such as Integer 1,
        // because String.equals is false for it.
        if("1".equals(propertyData.get("property_source"))){
            // Source "1" builds a property-update message for the entity and property. The
            // message's params supply the client_id and sn that address the device.
            Message msg = MessageHelper.getPropertyUpdateMsg(rs, entityId, customPropertyId, value);
            Entity entity = msg.data.params;
            if(entity == null){
                return;
            }
            String clientId = entity.client_id;
            String sn = entity.sn;
            // Send failures are logged with the mark, custom property id and value, then
            // swallowed, so the calling script continues.
            try{
                rs.getMeta().get("iiot_thing_order").call("sendOrderToDevice",clientId, sn, msg);
            }catch (Exception e){
                logger.error("setTagValue函数执行异常，物标识：{}, 属性:{}, 值:{}", entityMark, customPropertyId, value, e);
            }

        } else if("2".equals(propertyData.get("property_source"))){
            // Source "2" rejects the write with a user error that names the mark and the custom
            // property id.
            throw new UserException("物标识为" + entityMark + "的逻辑变量" + customPropertyId + "不支持setTagValue函数");
        } else if("3".equals(propertyData.get("property_source"))){
            // Source "3" browses the property record found above by its id. It calls
            // updateRealtimeValue with a one-element entity list holding just this entity.
            List<String> entityIds = new ArrayList<>();
            entityIds.add(entityId);
            rs.getMeta().get("iiot_thing_property").browse(new String[]{propertyData.get("id").toString()})
                    .call("updateRealtimeValue", entityIds, value);
        }



    }

    /**
     * Debug writes go to the mock parameters instead of a device. The call returns silently when
     * the mock list is empty or null, the mark or name is blank, or the value is null.
     */
    public void setTagValueDebug(RecordSet rs, String entityMark, String propertyName, Object value, List<MockScriptParam> mockParams) {
        if(mockParams == null || mockParams.size() == 0 || StringUtils.isBlank(entityMark) || StringUtils.isBlank(propertyName) || value==null){
            return;
        }
        String entityId = SysFunctionUtils.getEntityIdByMark(rs, entityMark);

        String modelId = (String)rs.getMeta().get("iiot_thing_entity").call("getModelId",entityId);
        String customPropertyId = (String)rs.getMeta().get("iiot_thing_property").call("getCustomPropertyId",modelId,propertyName);

        // Only mock entries with dataType "1" whose entityMark and dataId match the mark and
        // custom property id qualify. The first match gets the value and wirteFlag set to true.
        // When nothing matches, a user error reports that no virtual assignment is set.
        for(MockScriptParam mockScriptParam:mockParams){
            if(!"1".equals(mockScriptParam.dataType)){
                continue;
            }
            if(!entityMark.equals(mockScriptParam.entityMark) || !customPropertyId.equals(mockScriptParam.dataId)){
                continue;
            }
            mockScriptParam.value = value;
            mockScriptParam.wirteFlag = true;
            return;
        }
        throw new UserException("物标识为" + entityMark + ",属性为"+ propertyName + "的属性没有设置虚拟赋值");
    }

    /**
     * Checks the script call of getTagValue, which takes two arguments, mark and property name. A
     * null list and a wrong count both throw, and rs is not used.
     */
    public void getTagValueCheckParams(RecordSet rs, List<Object> params) {
        if (params == null){
            throw new UserException("参数不能为空");
        }else if (params.size() != 2){
            throw new UserException("参数个数应为2, 当前参数个数为"+params.size());
        }
    }

    public void getPreTagValueCheckParams(RecordSet rs, List<Object> params) {
        if (params == null){
            throw new UserException("参数不能为空");
        }else if (params.size() != 2){
            throw new UserException("参数个数应为2, 当前参数个数为"+params.size());
        }
    }

    /**
     * setTagValue takes three script arguments: mark, property name and value.
     */
    public void setTagValueCheckParams(RecordSet rs, List<Object> params) {
        if (params == null){
            throw new UserException("参数不能为空");
        }else if (params.size() != 3){
            throw new UserException("参数个数应为3, 当前参数个数为"+params.size());
        }
    }

    /**
     * Prefers a mock value. The first mock entry that is a property parameter and matches both the
     * mark and the custom property id wins, even if its value is null. The entity, model and
     * property lookups run even when there are no mocks.
     */
    public Object getTagValueDebug(RecordSet rs, String entityMark, String propertyName, List<MockScriptParam> mockParams) {
        if(StringUtils.isBlank(entityMark) || StringUtils.isBlank(propertyName)){
            throw new UserException("参数不能为空");
        }

        String entityId = SysFunctionUtils.getEntityIdByMark(rs, entityMark);
        String modelId = (String)rs.getMeta().get("iiot_thing_entity").call("getModelId",entityId);
        String customPropertyId = (String)rs.getMeta().get("iiot_thing_property").call("getCustomPropertyId",modelId,propertyName);

        if (mockParams != null && mockParams.size()>0) {
            for (MockScriptParam mockParamItem : mockParams) {
                if(!mockParamItem.isPropertyParam()){
                    continue;
                }
                if(entityMark.equals(mockParamItem.entityMark)&&customPropertyId.equals(mockParamItem.dataId)){
                    return mockParamItem.value;
                }
            }
        }

        // Falls back to the stored tag value for the property name.
        return getTagValue(rs, entityMark, propertyName);
    }

    /**
     * Same mock-first lookup as getTagValueDebug. When no mock matches, it falls back to the
     * stored previous value.
     */
    public Object getPreTagValueDebug(RecordSet rs, String entityMark, String propertyName, List<MockScriptParam> mockParams) {
        if(StringUtils.isBlank(entityMark) || StringUtils.isBlank(propertyName)){
            throw new UserException("参数不能为空");
        }

        String entityId = SysFunctionUtils.getEntityIdByMark(rs, entityMark);
        String modelId = (String)rs.getMeta().get("iiot_thing_entity").call("getModelId",entityId);
        String customPropertyId = (String)rs.getMeta().get("iiot_thing_property").call("getCustomPropertyId",modelId,propertyName);

        if (mockParams != null && mockParams.size()>0) {
            for (MockScriptParam mockParamItem : mockParams) {
                if(!mockParamItem.isPropertyParam()){
                    continue;
                }
                if (entityMark.equals(mockParamItem.entityMark) && customPropertyId.equals(mockParamItem.dataId)) {
                    return mockParamItem.value;
                }
            }
        }

        return getPreTagValue(rs, entityMark, propertyName);
    }

    /**
     * This Debug variant and the ones below ignore mockParams and always read the stored tagvalue
     * column.
     */
    public Object getTagQsDebug(RecordSet rs, String entityMark, String propertyName, List<Map> mockParams) {
        return getTagQs(rs, entityMark, propertyName);
    }

    public Object getTagTsDebug(RecordSet rs, String entityMark, String propertyName, List<Map> mockParams) {
        return getTagTs(rs, entityMark, propertyName);
    }

    public Object getPreTagTsDebug(RecordSet rs, String entityMark, String propertyName, List<Map> mockParams) {
        return getPreTagTs(rs, entityMark, propertyName);
    }

    public Object getTagCloudTsDebug(RecordSet rs, String entityMark, String propertyName, List<Map> mockParams) {
        return getTagCloudTs(rs, entityMark, propertyName);
    }

    public Object getTagBasicTsDebug(RecordSet rs, String entityMark, String propertyName, List<Map> mockParams) {
        return getTagBasicTs(rs, entityMark, propertyName);
    }
}
