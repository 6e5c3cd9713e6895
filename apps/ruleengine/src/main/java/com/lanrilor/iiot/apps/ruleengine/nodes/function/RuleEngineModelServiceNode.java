/*
 * Calls one service of a platform model from a rule-engine node and stores the service's return
 * value in the outgoing message. The constructor reads the model name, service name and a list of
 * key/value parameter entries from the node's settings. processMessage hands the message to
 * getCallResult, which resolves the model and service through the shared Meta and builds a call
 * script with placeholders. Each placeholder is filled from a configured entry, converted by
 * transformType to the parameter's type. The script is run through a script-processor model, and
 * its result is stored as text or JSON by runtime type. getModelServiceParams supplies the
 * parameter order, trying a reflective method, then the method meta, then the in-parameter
 * properties.
 */
package com.lanrilor.iiot.apps.ruleengine.nodes.function;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.lanrilor.iiot.apps.ruleengine.common.Message;
import com.lanrilor.iiot.apps.ruleengine.context.RuntimeContext;
import com.lanrilor.iiot.apps.ruleengine.nodes.AbsNode;
import com.lanrilor.iiot.apps.ruleengine.utils.DateUtil;
import com.lanrilor.iiot.apps.ruleengine.utils.PropertyUtils;
import com.lanrilor.snest.engine.container.Meta;
import com.lanrilor.snest.engine.context.BaseContextHandler;
import com.lanrilor.snest.engine.exception.AppException;
import com.lanrilor.snest.engine.model.BaseMeta;
import com.lanrilor.snest.engine.model.ModelMeta;
import com.lanrilor.snest.engine.model.PropertyMeta;
import com.lanrilor.snest.engine.model.ServiceMeta;
import com.lanrilor.snest.engine.model.service.node.InParameterMeta;
import com.lanrilor.snest.engine.rule.Filter;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Timestamp;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @Desc 模型出参节点
 */
public class RuleEngineModelServiceNode extends AbsNode {
    private final static Logger LOGGER = LoggerFactory.getLogger(RuleEngineModelServiceNode.class);
    /**
     * 模型名称
     */
    private String modelName;
    /**
     * 模型服务名称
     */
    private String service;
    /**
     * 模型服务参数
     */
    private List<Map<String, Object>> serviceParams;

    /**
     * Key of the configured entry whose value, when present, adds a browse step to the script. Its
     * value is turned into a List of strings by getParamValue instead of going through
     * transformType.
     */
    private static final String IDS_PARAM = "_ids_";
    public RuleEngineModelServiceNode(Map<String,Object> ruleEngineNodeMap){
        super(ruleEngineNodeMap);
        // When ruleEngineNodeMap has no "settings" map, the two getString calls give null but the
        // serviceParams line dereferences settings and throws NullPointerException, so settings is
        // required.
        Map<String,Object> settings = MapUtils.getMap(ruleEngineNodeMap, "settings");
        this.modelName = MapUtils.getString(settings, "modelName");
        this.service = MapUtils.getString(settings, "service");
        // Unchecked cast; each entry is later read through its "key", "value" and "dataType"
        // entries by getParamValue.
        this.serviceParams = (List<Map<String,Object>>) settings.get("serviceParams");
    }
    @Override
    public void init(RuntimeContext context) {
        super.init(context);
    }

    @Override
    public void start() {
        super.start();
        // An inactive node only produces an info log; start has no further steps in either case.
        if(!this.getActive()){
            LOGGER.info("规则引擎【{}】过滤器节点【{}】未激活",this.getFlowName(),this.getName());
            return;
        }
    }

    @Override
    public void stop() {
        super.stop();
    }

    @Override
    public void complete(Message message) {
        super.complete(message);
    }

    @Override
    public Message processMessage(Message message) {
        // The payload is written to the object returned by clone, and that object is returned,
        // while getCallResult reads parameters from the original message. Result types not named
        // in the branches take the toString path, so a Boolean true becomes the text "true" and a
        // BigDecimal becomes its decimal string.
        Message newMessage = message.clone();
        //执行模型出参服务
        Object callResult = getCallResult(message);
        //处理处理结果
        if(callResult == null){
            //为空，则设置text为结果字符串
            newMessage.setTextPayload(callResult);
        }else if(callResult instanceof Integer || callResult instanceof Long || callResult instanceof Float || callResult instanceof Double || callResult instanceof String){
            //如果是基本类型数字，文本类型，则设置结果的原值
            newMessage.setTextPayload(callResult);
        }else if(callResult instanceof Map || callResult instanceof List || callResult instanceof Set){
            //map数组、集合，设置为json
            newMessage.setJsonPayload(callResult);
        }else{
            //其他放到文本中
            newMessage.setTextPayload(callResult.toString());
        }
        return newMessage;
    }

    /**
     * 获取模型服务输出结果
     * @param message
     * @return
     */
    private Object getCallResult(Message message) {
        //初始化服务环境
        Meta meta = BaseContextHandler.getMeta();
        // Missing model or service raises AppException, so a misconfigured node throws out of
        // processMessage rather than returning a message.
        ModelMeta modelMeta = meta.get(this.modelName).getModel();
        if(modelMeta == null){
            throw new AppException("模型【"+this.modelName+"】不存在");
        }
        ServiceMeta serviceByModel = modelMeta.getService(this.service);
        if(serviceByModel == null){
            throw new AppException("模型【"+this.modelName+"】不存在服务【"+this.service+"】");
        }
        //获取httpParameter
        serviceByModel.getHttpParameterNames();
        InParameterMeta metaInParam = serviceByModel.getInParamMeta();
        Collection<BaseMeta> baseMetas = metaInParam.listCompositions();
        // Maps each in-parameter column name to a descriptor with name, type, dataType,
        // defaultValue, javaType, description and isRequired. Only javaType and dataType are read
        // further down in this method. A repeated column name keeps the last descriptor.
        Map<String,Map<String,Object>> name2Map = new HashMap<>();
        for (BaseMeta baseMeta : baseMetas) {
            // Every composition is cast to PropertyMeta; any other kind throws ClassCastException.
            PropertyMeta propertyMeta = (PropertyMeta) baseMeta;
            Map<String,Object> resultItem = new HashMap<>();
            resultItem.put("name",propertyMeta.getColumnName());
            // For example, a dataType of "Map" gives "Json" and "Integer" gives "String".
            String type = getColumnType(propertyMeta.getDataType());
            resultItem.put("type",type);
            resultItem.put("dataType",propertyMeta.getDataType());
            resultItem.put("defaultValue",propertyMeta.getDefaultValue());
            resultItem.put("javaType",propertyMeta.getJavaType());
            resultItem.put("description",propertyMeta.getDescription());
            // An unset required flag is stored as false.
            Boolean isRequired = propertyMeta.isRequired();
            if(isRequired == null){
                isRequired = false;
            }
            resultItem.put("isRequired",isRequired);
            name2Map.put(propertyMeta.getColumnName(),resultItem);
        }
        //模型参数name列表
        List<String> nameList = getModelServiceParams(serviceByModel);
        // Builds a script of the form
        // iiot.rs.getMeta().get($model$)[.browse($ids$)].call($service$,$params_x$,...). The
        // placeholders are filled from groovyParams, which are passed to execScript alongside the
        // script.
        StringBuilder groovyStr = new StringBuilder();
        groovyStr.append("iiot.rs.getMeta().get($model$)");
        //是否使用_ids_参数
        Object idsValue = getParamValue(message, IDS_PARAM,"List");
        if(idsValue != null){
            groovyStr.append(".browse($ids$)");
        }
        //拼接.call(参数名称）
        groovyStr.append(".call($service$");
        Map<String,Object> groovyParams = new HashMap<>();
        //模型服务方法的参数类型列表
        Class<?>[] parameterTypes = serviceByModel.getMethodMeta().getMethod().getParameterTypes();
        // Parameter i is matched by position to parameterTypes[i]. When the in-parameter meta has
        // no entry for a name, its type is taken from the Java method signature, or marked
        // "unknown" when the name list is longer than the signature.
        for(int i = 0;i < nameList.size();i++){
            // Worked case: signature (RecordSet, String), name list [ids, code, extra], none found
            // in name2Map. Index 0 gets javaType RecordSet and is skipped below, index 1 gets
            // dataType "String", and index 2 is past the signature and gets "unknown", which
            // transformType returns unchanged.
            String name = nameList.get(i);
            Map<String,Object> map = name2Map.get(name);
            if(map == null){
                map = new HashMap<>();
                map.put("name",name);
                if(parameterTypes.length > i){
                    Class<?> parameterType = parameterTypes[i];
                    // The simple name is passed, so java.util.Map becomes "Map" and maps to
                    // "Json".
                    String type = getColumnType(parameterType.getSimpleName());
                    map.put("type",type);
                    map.put("dataType",parameterType.getSimpleName());
                    map.put("defaultValue","");
                    map.put("javaType",parameterType.getName());
                    map.put("description","");
                }else{
                    map.put("type","unknown");
                    map.put("dataType","unknown");
                    map.put("defaultValue","");
                    map.put("javaType","unknown");
                    map.put("description","未知，该模型服务的SDK版本过低，没法自动获取参数类型");
                }
            }
            //针对第一个id集合参数，模型会自动识别，所以不需要传递
            if(i == 0 && "com.lanrilor.snest.engine.data.RecordSet".equals(map.get("javaType"))){
                continue;
            }
            // The placeholder is built from the raw name, so the parameter "code" adds
            // ",$params_code$" to the script.
            groovyStr.append(",$params_").append(name).append("$");
            // Each value is converted to the parameter's dataType, and the original string is kept
            // if conversion fails.
            Object valueByName = getParamValue(message, name,map.get("dataType").toString());
            groovyParams.put("$params_"+name+"$",valueByName);
        }
        // With ids configured and one parameter code, the finished script reads
        // iiot.rs.getMeta().get($model$).browse($ids$).call($service$,$params_code$);
        groovyStr.append(");");
        groovyParams.put("$model$",this.modelName);
        groovyParams.put("$service$",this.service);
        // $ids$ is put even when null; the script only refers to it when the browse step was
        // appended.
        groovyParams.put("$ids$",idsValue);
        // The script runs through the "iiot_program_script_processor" model's execScript. After
        // it, the changes are committed and then flushed, and the raw result is returned to
        // processMessage.
        Object execResult = meta.get("iiot_program_script_processor").call("execScript", groovyStr.toString(), groovyParams);
        //释放環境
        meta.commit();
        meta.flush();
        return execResult;
    }

    /**
     * 根据java类型获取字段类型，Map和List为Json，其余为String
     * @param javaType
     * @return
     */
    private String getColumnType(String javaType) {
        // The match is exact and case-sensitive, so "java.util.Map" or "map" gives "String".
        if("Map".equals(javaType) || "List".equals(javaType)){
            return "Json";
        }else{
            return "String";
        }
    }


    /**
     * 获取指定字段名的字段值，原值类型不匹配，则进行类型转换，转换不成功，则返回原值
     * @param message
     * @param paramName
     * @param dataType
     * @return
     */
    private Object getParamValue(Message message,String paramName,String dataType){
        // Returns null when no params are configured, when the key is absent, when the value is
        // blank, or when the ids value is neither a List nor a String.
        if(CollectionUtils.isEmpty(this.serviceParams)){
            return null;
        }
        // Only the first entry whose key matches is used. An entry with no "key" throws a
        // NullPointerException here.
        Map<String, Object> paramsItem = this.serviceParams.stream().filter(param -> param.get("key").equals(paramName)).findFirst().orElse(null);
        if(paramsItem == null){
            return null;
        }
        // The configured value must be a String; any other type throws ClassCastException.
        String propertyValue = (String) paramsItem.get("value");
        if(StringUtils.isNotBlank(propertyValue)){
            String propertyType = (String)paramsItem.get("dataType");
            // The entry's own dataType is passed to PropertyUtils together with the runtime
            // context and the message. The method's dataType argument is applied only afterwards
            // by transformType.
            Object valueObj = PropertyUtils.getPropertyValue(propertyType,propertyValue,getRuntimeContext(),message,null);
            if(!IDS_PARAM.equals(paramName)){
                return transformType(valueObj, dataType);
            }else if(valueObj instanceof List){
                return (List<String>) valueObj;
            }else if(valueObj instanceof String) {
                String ids = ((String) valueObj).trim();
                // "[\"a\",\"b\"]" is parsed as a JSON array into [a, b]. Any other text becomes a
                // one-element list, so "a,b" gives ["a,b"].
                if(ids.startsWith("[")){
                    return JSONObject.parseArray(ids, String.class);
                }else{
                    List<String> idList = new ArrayList<>();
                    idList.add(ids);
                    return idList;
                }
            }
        }
        return null;
    }

    /**
     * 获取ServiceMeta的参数对象
     * @param serviceByModel
     * @return
     */
    public static List<String> getModelServiceParams(ServiceMeta serviceByModel){
        //使用低版本sdk，SDK没有getParameterNames方法，通过反射，来获取
        List<String> nameList = getParameterNamesIfExists(serviceByModel,"getParameterNames");
        // Sources are tried in order: the reflective getParameterNames, then the method meta's
        // names, then the in-parameter properties. The first non-empty list wins.
        if(CollectionUtils.isNotEmpty(nameList)){
            return nameList;
        }
        nameList = serviceByModel.getMethodMeta().getParameterNames();
        if(CollectionUtils.isNotEmpty(nameList)){
            return nameList;
        }
        // An empty list from the method meta is reused and filled; a null one is replaced so the
        // property loop can add to it.
        if(nameList == null){
            nameList = new ArrayList<>();
        }
        InParameterMeta metaInParam = serviceByModel.getInParamMeta();
        Collection<BaseMeta> baseMetas = metaInParam.listCompositions();
        for (BaseMeta baseMeta : baseMetas) {
            PropertyMeta propertyMeta = (PropertyMeta) baseMeta;
            // A RecordSet property is inserted at index 0 so that it lines up with the position-0
            // skip in getCallResult.
            if("com.lanrilor.snest.engine.data.RecordSet".equals(propertyMeta.getJavaType())){
                //byBrowse将第一个id集合参数剔除，加到第一个
                nameList.add(0,propertyMeta.getColumnName());
            }else{
                nameList.add(propertyMeta.getColumnName());
            }
        }
        return nameList;
    }
    /***
     * 调用指定方法获取参数名列表，方法不存在或调用失败时返回null
     * @param serviceByModel
     * @param methodName
     * @return
     */
    private static List<String> getParameterNamesIfExists(ServiceMeta serviceByModel,String methodName) {
        try {
            // This first lookup acts as the existence check, so a missing method goes to the
            // NoSuchMethodException branch and returns null.
            serviceByModel.getClass().getMethod(methodName);
            // A return value that is not a List fails the cast with ClassCastException, which the
            // general catch turns into null.
            return (List<String>) serviceByModel.getClass().getMethod(methodName).invoke(serviceByModel);
        } catch (NoSuchMethodException e) {
            LOGGER.info("ServiceMeta实例不存在方法getParameterNames",serviceByModel.getClass().getName(),methodName);
            return null;
        } catch (Exception e) {
            // Any failure during invocation is logged with its stack trace and treated as "no
            // names", so the caller falls back to the method meta.
            LOGGER.error("调用方法【{}】失败",methodName,e);
            return null;
        }
    }
        /**
     * 根据指定数据类型转换Object值，如果转换失败，则返回原值
     * @param valueObj
     * @param dataType
     * @return
     */
    public static Object transformType(Object valueObj,String dataType) {
        // Null input returns null before any type lookup.
        if(valueObj == null){
            return null;
        }
        // Only String input is converted. Values that already have a non-string type are returned
        // unchanged.
        if(!(valueObj instanceof String)) {
            //非String类型，不用转换，直接返回
            return valueObj;
        }
        // The text is trimmed for the scalar and date types but passed as is to the JSON parsers.
        String value = valueObj.toString();
        try {
            // A null dataType makes the switch throw, and the catch then returns the original
            // value. Simple names and fully qualified names map to the same conversion.
            switch (dataType) {
                case "String":
                case "java.lang.String":
                    return valueObj.toString();
                case "Integer":
                case "java.lang.Integer":
                case "int":
                    // " 42 " gives 42, while "4.2" throws NumberFormatException and the catch
                    // returns the original string.
                    return Integer.parseInt(value.trim());
                case "Long":
                case "java.lang.Long":
                case "long":
                    return Long.parseLong(value.trim());
                case "Double":
                case "java.lang.Double":
                case "double":
                    return Double.parseDouble(value.trim());
                case "Float":
                case "java.lang.Float":
                case "float":
                    return Float.parseFloat(value.trim());
                case "Boolean":
                case "java.lang.Boolean":
                case "boolean":
                    // parseBoolean does not throw: only "true", in any letter case, gives true, so
                    // "yes" gives false.
                    return Boolean.parseBoolean(value.trim());
                case "Short":
                case "java.lang.Short":
                case "short":
                    return Short.parseShort(value.trim());
                case "Byte":
                case "java.lang.Byte":
                case "byte":
                    return Byte.parseByte(value.trim());
                case "Character":
                case "java.lang.Character":
                case "char":
                    // "abc" gives 'a'; text that is empty after trimming throws
                    // StringIndexOutOfBoundsException and the original string is returned.
                    return value.trim().charAt(0);
                case "BigDecimal":
                case "java.math.BigDecimal":
                    return new BigDecimal(value.trim());
                case "BigInteger":
                case "java.math.BigInteger":
                    return new BigInteger(value.trim());
                case "Date":
                case "java.util.Date":
                    return DateUtil.toDate(value.trim());
                case "LocalDateTime":
                case "java.time.LocalDateTime":
                    // Expects ISO-8601 text; other formats throw DateTimeParseException and fall
                    // through to the catch.
                    return LocalDateTime.parse(value.trim());
                case "LocalDate":
                case "java.time.LocalDate":
                    return LocalDate.parse(value.trim());
                case "LocalTime":
                case "java.time.LocalTime":
                    return LocalTime.parse(value.trim());
                case "Instant":
                case "java.time.Instant":
                    return Instant.parse(value.trim());
                case "Timestamp":
                case "java.sql.Timestamp":
                    // Timestamp.valueOf requires the JDBC escape form with date and time separated
                    // by a space; other text throws IllegalArgumentException.
                    return Timestamp.valueOf(value.trim());
                case "UUID":
                case "java.util.UUID":
                    return UUID.fromString(value.trim());
                case "List":
                case "java.util.List":
                    // JSON values are parsed without trimming. Note that fastjson returns null for
                    // empty text.
                    return JSONObject.parseObject(value, List.class);
                case "Map":
                case "java.util.Map":
                    return JSONObject.parseObject(value, Map.class);
                case "Set":
                case "java.util.Set":
                    return JSONObject.parseObject(value, Set.class);
                case "JSONObject":
                case "com.alibaba.fastjson.JSONObject":
                    return JSON.parseObject(value);
                case "JSONArray":
                case "com.alibaba.fastjson.JSONArray":
                    return JSON.parseArray(value);
                case "Filter":
                    // Unlike the other cases, only the simple name is matched here.
                    return Filter.parse(value);
                default:
                    // Unlisted names, including "unknown" and "Json", return the string unchanged.
                    return valueObj; // 如果类型不支持，返回原始字符串
            }
        } catch (Exception e) {
            // Parse failures of every case end here, are logged at info level with the exception,
            // and the original string is returned.
            LOGGER.info("类型转换失败：无法将 '" + value + "' 转换为 " + dataType,e);
            return valueObj; // 转换失败返回原始字符串
        }
    }
}
