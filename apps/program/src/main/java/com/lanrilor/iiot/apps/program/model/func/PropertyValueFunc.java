/*
 * Reads an attribute of a property's definition in the entity's model, not its live value. It
 * resolves the mark to an entity id, then to a model id, then to the property's custom property
 * id. It then scans the attribute maps of the model metadata's properties for a matching
 * custom_property_id and returns the requested field. The Debug variant adds blank-argument
 * checks, and the CheckParams method requires three arguments.
 */
package com.lanrilor.iiot.apps.program.model.func;

import com.lanrilor.iiot.apps.program.common.MockScriptParam;
import com.lanrilor.iiot.apps.program.common.ModelUtil;
import com.lanrilor.iiot.apps.program.common.SysFunctionUtils;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.exception.UserException;
import com.lanrilor.snest.engine.model.BaseMeta;
import com.lanrilor.snest.engine.model.ModelMeta;
import com.lanrilor.snest.engine.model.PropertyMeta;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.SDK;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

@SDK.Model(name = "iiot_program_property_value_func", displayName = "物实体获取属性相关值的处理函数", type = SDK.Model.ModelType.Data)
public class PropertyValueFunc extends Model {

    /**
     * Returns null at each step that finds nothing: a blank entity id, a blank model id, missing
     * model metadata, no properties, or no matching property. It also returns null when the
     * matched attributes lack fieldName.
     */
    public Object getPropertyValue(RecordSet rs, String entityMark, String propertyName, String fieldName) {
        String entityId = SysFunctionUtils.getEntityIdByMark(rs, entityMark);
        if(StringUtils.isBlank(entityId)){
            return null;
        }
        // 获取物实体关联的物模型id
        String modelId = (String)rs.getMeta().get("iiot_thing_entity").call("getModelId",entityId);
        if(StringUtils.isBlank(modelId)){
            return null;
        }
        // 获取物实体关联的custom_property_id
        String customPropertyId = (String)rs.getMeta().get("iiot_thing_property").call("getCustomPropertyId",modelId,propertyName);
        ModelMeta modelMeta = ModelUtil.getModelById(rs, modelId);
        if (modelMeta == null){
            return null;
        }
        Collection<PropertyMeta> propertyMetas = modelMeta.getProperties();
        if (propertyMetas==null || propertyMetas.isEmpty()){
            return null;
        }
        // Each PropertyMeta contributes its attribute map. The first map whose custom_property_id
        // equals the resolved id decides the result.
        List<Map<String, Object>> modelProperties = propertyMetas.stream().map(BaseMeta::getAttrs).collect(Collectors.toList());

        for (Map<String,Object> propertyItem:modelProperties) {
            if (customPropertyId.equals(propertyItem.get("custom_property_id"))){
                return propertyItem.get(fieldName);
            }
        }

        return null;
    }

    /**
     * Any blank argument is a user error. After that the call behaves exactly like
     * getPropertyValue, and mockParams is ignored.
     */
    public Object getPropertyValueDebug(RecordSet rs, String entityMark, String propertyName, String fieldName, List<MockScriptParam> mockParams){
        if(StringUtils.isBlank(entityMark)){
            throw new UserException("参数'物标识'不能为空");
        }
        if(StringUtils.isBlank(propertyName)){
            throw new UserException("参数'属性名称'不能为空");
        }
        if(StringUtils.isBlank(fieldName)){
            throw new UserException("参数'属性名称'不能为空");
        }
        return getPropertyValue(rs, entityMark, propertyName, fieldName);
    }

    /**
     * The three script arguments are entity mark, property name and field name. The result is null
     * once the count is right.
     */
    public Object getPropertyValueCheckParams(RecordSet rs, List<Object> params){
        if(params == null){
            throw new UserException("参数不能为空");
        } else if(params.size() != 3){
            throw new UserException("参数个数应为3, 当前参数个数为" + params.size());
        }
        return null;
    }
}
