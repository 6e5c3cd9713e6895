/*
 * Runs one trial forward of an API forwarding configuration and returns a log of what was sent and
 * what came back. debugConfig checks the form values and builds a temporary transfer record from
 * them. It then picks one entity and one property and renders a message, either from a fixed JSON
 * template or through the transfer record's getVariables, getReadyDataInfo and transfer calls.
 * Marked segments are then either SM4-encrypted or unwrapped, and the first message goes to
 * callThird. getDebugLog stamps the early-exit messages, and getVal supplies the random value for
 * the template path.
 */
package com.lanrilor.iiot.apps.dataserviceapi.model.main;

import com.alibaba.fastjson.JSONObject;
import com.lanrilor.iiot.apps.dataserviceapi.common.DataServiceAPIConstant;
import com.lanrilor.iiot.apps.dataserviceapi.common.RandomHelper;
import com.lanrilor.iiot.apps.dataserviceapi.common.Sm4Util;
import com.lanrilor.iiot.apps.dataserviceapi.common.TransferHelper;
import com.lanrilor.iiot.apps.dataserviceapi.common.message.Data;
import com.lanrilor.iiot.apps.dataserviceapi.common.message.Entity;
import com.lanrilor.iiot.apps.dataserviceapi.common.message.Message;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.exception.AppException;
import com.lanrilor.snest.engine.model.Bool;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.sdk.BaseModel;
import com.lanrilor.snest.sdk.annotation.meta.MethodService;
import com.lanrilor.snest.sdk.annotation.meta.Model;
import com.lanrilor.snest.sdk.annotation.meta.Property;
import com.lanrilor.snest.sdk.annotation.orm.Option;
import com.lanrilor.snest.sdk.annotation.orm.Selection;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.Set;
import java.util.regex.Matcher;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * API转发配置
 */
@Model(
        name = "iiot_dataservice_forwardconfig_api",
        parent = "iiot_dataservice_forwardconfig_api",
        type = Model.ModelType.Buss,
        isAutoLog = Bool.True,
        displayName = "API转发配置"
)
public class ApiForwardConfigForDebug extends BaseModel<ApiForwardConfigForDebug> {

    /**
     * Not stored (store = false), so it exists only on the form; "0", the default and only option,
     * selects a simulated condition report.
     */
    @Property(displayName = "调试", defaultValue = "0", length = 20, store = false)
    @Selection(values = {@Option(label = "模拟上报工况", value = "0"),})
    private String debug;

    private static final Logger logger = LoggerFactory.getLogger(ApiForwardConfigForDebug.class);

    @MethodService(description = "转发配置调试")
    public List<String> debugConfig(RecordSet rs, Map<String, Object> values) {
        // These two checks test only that the keys are present; thing_model_id must also be
        // non-null.
        if (!values.containsKey("debug")) {
            throw new IllegalArgumentException("缺少debug字段传递");
        }
        if (!values.containsKey("use_all_entity")) {
            throw new IllegalArgumentException("缺少use_all_entity字段传递");
        }

        if (!values.containsKey("thing_model_id") || Objects.isNull(values.get("thing_model_id"))) {
            throw new IllegalArgumentException("关联物模型不能为空");
        }

        String eventMode = (String) values.get("event_mode");
        // Alarm mode is rejected before any temporary record is created, so nothing needs cleaning
        // up.
        if ("alarm".equals(eventMode)) {
            throw new AppException("报警事件暂不支持调试");
        }

        List<String> result = new ArrayList<>();

        String apiCode = (String) values.get("api_code");
        String modelId = (String) values.get("thing_model_id");

        String message_format = (String) values.get("message_format");
        String terminator = (String) values.get("terminator");
        String variable_flag = (String) values.get("variable_flag");
        Map data_binding = (Map) values.get("data_binding");
        String expression = (String) values.get("expression");

        // The millisecond suffix gives each debug run its own bus_id for the temporary transfer
        // record.
        String debug_id = "debug_" + System.currentTimeMillis();

        // The temporary "forward" transfer record carries the form's format, terminator, variable
        // flag, binding and expression, with a fixed ":" key-value separator. This lets the
        // transfer model's own variable parsing and rendering be reused.
        RecordSet transfer_model = rs.getMeta().get("iiot_messagetransfer_api");
        RecordSet transferRs = transfer_model.create(new HashMap<String, Object>() {
            {
                put("bus_id", debug_id);
                put("type", "forward");
                put("message_format", message_format);
                put("terminator", terminator);
                put("variable_flag", variable_flag);
                put("kv_separator", ":");
                put("data_binding", data_binding);
                put("expression", expression);
            }
        });
        String sendContent = null;
        String readyEntityId = null;
        String readyCustomPropertyId = null;
        String readyCustomPropertyIdType = null;

        // 若自定义消息中未指定属性，则取这个模型绑定的任意物实体的任意一个物属性
        if (!StringUtils.isBlank(message_format)) {
            // A property is taken from the message only when no variable contains "#". In that
            // case the pids are derived from the variables, "._entityId" is dropped, and the first
            // remaining pid is used. For example, pids {"._entityId", "p1"} yield p1.
            Set<String> variables = (Set<String>) transferRs.call("getVariables");
            if (!variables.stream().anyMatch(u -> u.contains("#"))) {
                Set<String> pids = TransferHelper.getPidsByVariables(variables);
                if (pids.size() == 0) {
                    // 当自定义消息中不含规则变量时
                    sendContent = message_format;
                } else {
                    pids.remove("._entityId");
                    if (pids.size() > 0) {
                        readyCustomPropertyId = pids.iterator().next();
                    }
                }
            }
        }
        // The same timestamp keys the simulated entity's ps map and stamps the message.
        long ts = System.currentTimeMillis();

        // With use_all_entity, the first entity the query returns for the model is used. Otherwise
        // the id of the first map in thing_entity_ids is used.
        if ((boolean) values.get("use_all_entity")) {
            RecordSet entities = rs.getMeta().get("iiot_thing_entity").find(
                    Filter.AND(Filter.equal("model_id", modelId)), 1, 0, "");
            // 选取的物模型没有任何实体信息的情况下的返回值
            if (entities == null || !entities.any()) {
                result.add(getDebugLog("关联物模型没有任何实体信息，模型id:【" + modelId + "】，调试结束"));
                return result;
            }
            readyEntityId = entities.getId();
        } else {
            // 获取已选实体id
            if (values.get("thing_entity_ids") == null) {
                result.add(getDebugLog("关联物模型没有任何已选实体信息，模型id:【" + modelId + "】，调试结束"));
                return result;
            }
            readyEntityId = (String)((Map) ((ArrayList) values.get("thing_entity_ids")).get(0)).get("id");
        }

        // With no property taken from the message, the entity's first property and its data_type
        // are used. In the template path message_format is blank, so this branch always runs there
        // and the type getVal needs is always set.
        if (StringUtils.isBlank(readyCustomPropertyId)) {
            List<Map<String, Object>> propertyResult = rs.getMeta().get("iiot_thing_property").search(
                    Filter.equal("entity_id", readyEntityId),
                    Arrays. asList("name", "custom_property_id", "data_type"), 1, 0, ""
            );
            if (propertyResult.size() == 0) {
                result.add(getDebugLog("物实体属性列表为空，请检查，实体id:【" + readyEntityId + "】，调试结束"));
                return result;
            } else {
                readyCustomPropertyId = (String) propertyResult.get(0).get("custom_property_id");
                readyCustomPropertyIdType = (String) propertyResult.get(0).get("data_type");
            }
        }
        Message oriMsg = new Message();
        oriMsg.reporter = "iiot_dataservice";
        oriMsg.ts = ts;
        oriMsg.type = "DataReport";
        oriMsg.data = new Data();
        oriMsg.data.type = "ReportData";
        oriMsg.data.models = new ArrayList<>();
        Entity entity = new Entity();
        entity.id = readyEntityId;
        entity.ps = new HashMap<>();
        Map<String, Object> ps = new HashMap<>();
        // The random value is drawn once and reused as the "value" field of originalMsg below.
        Object randomValue = RandomHelper.getRandomValue(rs, readyEntityId, readyCustomPropertyId);
        ps.put(readyCustomPropertyId, randomValue);
        entity.ps.put(ts, ps);
        oriMsg.data.models.add(entity);

        // The shape is entityId -> propertyId -> {value, _propertyName, ts, qs}. The property id
        // is copied to a final local because the anonymous map initializer below captures it.
        Map<String, HashMap<String, Map<String, Object>>> originalMsg = new HashMap<>();
        String finalReadyCustomPropertyId = readyCustomPropertyId;
        String propertyName;
        try {
            // A lookup failure is logged and rethrown as AppException. A blank name also aborts,
            // because the property does not exist on the model.
            propertyName = (String) rs.getMeta().get("iiot_thing_property").
                    call("getNameByCustomPropertyId", modelId, readyCustomPropertyId);
        } catch (Exception e) {
            logger.error("API调试异常, modelId:{}, readyCustomPropertyId:{}", modelId, readyCustomPropertyId, e);
            throw new AppException("API调试异常" + e.getMessage(), e);
        }
        if (StringUtils.isBlank(propertyName)) {
            throw new AppException("API调试异常," +  "属性:" + readyCustomPropertyId + "不存在");
        }

        originalMsg.put(readyEntityId, new HashMap<String, Map<String, Object>>() {
            {
                put(finalReadyCustomPropertyId, new HashMap<String, Object>(){
                    {
                        put("value", randomValue);
                        put("_propertyName", propertyName);
                        put("ts", System.currentTimeMillis());
                        put("qs", null);
                    }
                });
            }
        });

        // 未配置自定义消息的情况
        if (StringUtils.isBlank(message_format)) {
            // The template is filled with the entity id, a timestamp as the ps key, the property
            // id, the value, and the same timestamp as ts. Because the value is quoted, an Integer
            // 42 from getVal is sent as the JSON string "42".
            String config_message = "{\"data\":{\"dataType\":\"ReportData\",\"models\":[{\"id\":\"%s\",\"ps\":{\"%s\":{\"%s\":\"%s\"}}}]},\"reporter\":\"iiot_dataservice\",\"ts\":%s,\"type\":\"DataReport\"}";
            long timestamp = System.currentTimeMillis();
            sendContent = String.format(config_message, readyEntityId, timestamp, readyCustomPropertyId, getVal(readyCustomPropertyIdType), timestamp);
        } else {
            // getReadyDataInfo turns originalMsg into the per-entity, per-property field maps that
            // transfer renders. An empty result aborts the run.
            Map<String, Map<String, Map<String, Object>>> dataMap =
                    (Map<String, Map<String, Map<String, Object>>>) transferRs.call("getReadyDataInfo", originalMsg);
            if (ObjectUtils.isEmpty(dataMap)) throw new IllegalArgumentException("获取实体工况实时信息数据失败,本次调试失败");

            for (Map.Entry<String, Map<String, Map<String, Object>>> data : dataMap.entrySet()) {
                String entity_id = data.getKey();
                for (Map.Entry<String, Map<String, Object>> property : data.getValue().entrySet()) {
                    String property_id = property.getKey();

                    // The latest real data for this entity/property pair is fetched once and used
                    // for the "value" field below.
                    List<Map<String, Object>> valueList = (List<Map<String, Object>>)
                            rs.getMeta().get("iiot_thing_property").call("searchRealData", Arrays.asList(entity_id), Arrays.asList(property_id));
                    for (Map.Entry<String, Object> entry : property.getValue().entrySet()) {
                        String key = entry.getKey();
                        Object value = entry.getValue();
                        // Only null fields are filled. _propertyId gets the property key. "value"
                        // gets the first real-data row's value, or "" when there is none. Other
                        // keys are looked up in originalMsg under the chosen entity. A lookup that
                        // still gives null leaves the field null.
                        if (!Objects.isNull(value)) {
                            continue;
                        } else if ("_propertyId".equals(key)) {
                            value = property_id;
                        } else if ("_propertyName".equals(key)) {
                            value = originalMsg.get(readyEntityId).get("_propertyName");
                        } else if ("value".equals(key)) {
                            if (CollectionUtils.isEmpty(valueList)) {
                                value = "";
                            } else {
                                value = valueList.get(0).get("value");
                            }
                        } else {
                            value = originalMsg.get(readyEntityId).get(key);
                        }
                        if (value != null) {
                            entry.setValue(value);
                        }
                    }
                }
            }
            // transfer renders the filled data into one or more outgoing message strings.
            List<String> sendmsgs = (List<String>) transferRs.call("transfer", dataMap);

            if (CollectionUtils.isNotEmpty(sendmsgs)) {
                // Encryption applies only when the config map exists and has a non-blank "type".
                Map<String, Object> encryptionAlgorithmConfig = MapUtils.getMap(values, "encryption_algorithm_config");
                // 用户配置了加密算法的情况
                if (MapUtils.isNotEmpty(encryptionAlgorithmConfig) &&
                        StringUtils.isNotBlank(MapUtils.getString(encryptionAlgorithmConfig, "type"))) {
                    List<String> encryptedMessages = new ArrayList<>();
                    for (String sendMessage : sendmsgs) {
                        Matcher matcher = DataServiceAPIConstant.PAT_FOR_SM4.matcher(sendMessage);
                        // Each marked segment is replaced by its SM4 ciphertext; replace() swaps
                        // every identical occurrence at once. On failure the debug run is aborted
                        // and nothing is sent.
                        while (matcher.find()) {
                            // The type is re-read for each match. Any type other than SM4
                            // (case-insensitive) leaves the marked segment untouched.
                            String type = MapUtils.getString(encryptionAlgorithmConfig, "type");
                            if (StringUtils.equalsIgnoreCase(type, "SM4")) {
                                try {
                                    String mode = MapUtils.getString(encryptionAlgorithmConfig, "mode");
                                    String padding = MapUtils.getString(encryptionAlgorithmConfig, "padding");
                                    String key = MapUtils.getString(encryptionAlgorithmConfig, "key");
                                    String salt = MapUtils.getString(encryptionAlgorithmConfig, "salt");
                                    // group(1) is the text inside the marker. Mode, padding, key
                                    // and salt all come from the same config map.
                                    String encryptedData = Sm4Util.encrypt(mode, padding, key, salt, matcher.group(1));
                                    sendMessage = sendMessage.replace(matcher.group(0), encryptedData);
                                } catch (Exception e) {
                                    logger.error(String.format("消息【%s】执行SM4加密失败", sendMessage), e);
                                    throw new AppException("SM4加密失败" + e.getMessage(), e);
                                }
                            }
                        }
                        encryptedMessages.add(sendMessage);
                    }
                    sendmsgs = encryptedMessages;
                } else {
                    // 用户未配置加密算法，去除SM4标记格式，仅保留其内部内容
                    List<String> noEncryptedMessages = new ArrayList<>();
                    // Without encryption, each marked segment is replaced by its inner text, so no
                    // marker syntax reaches the API.
                    for (String sendMessage : sendmsgs) {
                        Matcher matcher = DataServiceAPIConstant.PAT_FOR_SM4.matcher(sendMessage);
                        while (matcher.find()) {
                            sendMessage = sendMessage.replace(matcher.group(0), matcher.group(1));
                        }
                        noEncryptedMessages.add(sendMessage);
                    }
                    sendmsgs = noEncryptedMessages;
                }

            }
            // A debug run sends only the first rendered message, even when transfer produced
            // several.
            sendContent = sendmsgs.get(0);
        }

        // The text must be valid JSON because it is parsed into a map. The map and apiCode go to
        // the third-party model's callThird, and its response is serialized for the log.
        Map<String, Object> msgMap = JSONObject.parseObject(sendContent, Map.class);
        Object res = rs.getMeta().get(DataServiceAPIConstant.API_INFO_THIRD).call("callThird", apiCode, msgMap);

        String respBody = JSONObject.toJSONString(res);
        String reqBody = null;
        // The request is logged as the re-serialized map, falling back to the raw text if
        // serialization throws.
        try {
            reqBody = JSONObject.toJSONString(msgMap);
        } catch (Exception e) {
            reqBody = sendContent;
        }

        // Request and response form a single result line. The temporary transfer record is deleted
        // only on this completed path.
        result.add("请求参数:" + reqBody + "\n返回结果:" + respBody);
        transferRs.delete();
        return result;
    }

    /**
     * Prefixes the message with the local time to the second (yyyy-MM-dd HH:mm:ss) and a colon.
     */
    private String getDebugLog(String msg) {
        LocalDateTime now = LocalDateTime.now();
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
        String secondString = now.format(formatter);
        return secondString + ":" + msg;
    }

    /**
     * Returns a random sample for a property data type. String gives six characters drawn from the
     * 62 letters and digits; DateTime gives the current epoch millis; Integer, Long, Double and
     * Boolean use java.util.Random. Unknown types are logged and return null, which String.format
     * writes as "null".
     */
    private Object getVal(String type) {
        switch (type) {
            case "String": {
                String characters = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
                int length = 6;
                Random random = new Random();
                StringBuilder sb = new StringBuilder(length);
                for (int i = 0; i < length; i++) {
                    int index = random.nextInt(characters.length());
                    char randomChar = characters.charAt(index);
                    sb.append(randomChar);
                }
                return sb.toString();
            }
            case "DateTime":
                return System.currentTimeMillis();

            case "Integer":
                return new Random().nextInt();
            case "Long":
                return new Random().nextLong();
            case "Double":
                return new Random().nextDouble();

            case "Boolean":
                return new Random().nextBoolean();

            default:
                logger.error("未支持的类型：{}", type);
                return null;
        }

    }

}
