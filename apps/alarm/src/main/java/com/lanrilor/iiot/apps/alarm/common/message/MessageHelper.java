/*
 * Builds the alarm service's outgoing messages and parses incoming DataReport text by hand. Each
 * builder stamps a fresh seq from UniqueIdGenerator, the current epoch milliseconds and reporter
 * iiot, then sets type and a Data payload. Parsing runs through parseDataReportMessage, getModels,
 * getEntity, getTsMap, getKv, then getQs and getQsValues. Each step narrows the text by searching
 * for quotes, colons, commas and braces instead of using a JSON library.
 */
package com.lanrilor.iiot.apps.alarm.common.message;

import com.lanrilor.iiot.apps.alarm.common.JSONHelper;
import com.lanrilor.iiot.apps.alarm.common.UniqueIdGenerator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * @Description 生成分析服务返回的消息
 */
public class MessageHelper {

    public MessageHelper() {

    }

    /**
     * Fixed text with no seq or ts, so it does not advance the shared counter.
     */
    public static String getPongMessage() {
        return "{\"reporter\":\"iiot\",\"type\":\"Pong\"}";
    }

    /**
     * 生成分析服务订阅消息
     * @param entityIds 模型ID
     * @return 消息类
     */
    public static Message getAlarmSubscribeMessage(List<String> entityIds) {
        Message result = new Message();
        // The int id is widened to Long. Because the counter is shared with every getId caller,
        // seq values are distinct but may skip numbers.
        result.seq = Long.valueOf(UniqueIdGenerator.getId());
        result.ts = System.currentTimeMillis();
        result.reporter = "iiot";
        result.type = "AlarmSubscribe";
        Data data = new Data();
        data.dataType = "Request";
        ArrayList<Entity> entities = new ArrayList<>();
        // Only a one-element list holding exactly all becomes one entry with id and mode all. Any
        // other list, such as [a, all], gives one mode entity entry per id, and an empty list
        // gives no entries.
        if(entityIds.size() == 1 && "all".equals(entityIds.get(0))) {
            Entity entity = new Entity();
            entity.id = "all";
            entity.mode = "all";
            entities.add(entity);
        } else {
            for (String entityId : entityIds) {
                Entity entity = new Entity();
                entity.id = entityId;
                entity.mode = "entity";
                entities.add(entity);
            }
        }
        data.models = entities;
        result.data = data;
        return result;
    }

    /**
     * 生成取消订阅消息
     * @param isSuccess 取消订阅结果
     * @return 消息类
     */
    public static Message getUnSubResponse(String isSuccess) {
        Message result = new Message();
        result.seq = Long.valueOf(UniqueIdGenerator.getId());
        result.ts = System.currentTimeMillis();
        result.reporter = "iiot";
        result.type = "UnSubscribe";
        Data data = new Data();
        data.dataType = "Response";
        data.value = isSuccess;
        result.data = data;
        return result;
    }

    /**
     * 生成告警订阅响应消息
     * @param value 响应内容
     * @return 消息类
     */
    public static Message getAlarmSubResponse(String value) {
        Message result = new Message();
        result.seq = Long.valueOf(UniqueIdGenerator.getId());
        result.ts = System.currentTimeMillis();
        result.reporter = "iiot";
        // Same type as getAlarmSubscribeMessage; only dataType Response tells the two apart.
        result.type = "AlarmSubscribe";
        Data data = new Data();
        data.dataType = "Response";
        data.value = value;
        result.data = data;
        return result;
    }

    /**
     * 生成告警触发消息
     * @param valueItem 告警数据，序列化为JSON后作为消息内容
     * @return 消息类
     */
    public static Message getAlarmTriggerMessage(Map<String, Object> valueItem) {
        Message result = new Message();
        result.seq = Long.valueOf(UniqueIdGenerator.getId());
        result.ts = System.currentTimeMillis();
        result.reporter = "iiot";
        result.type = "DataReport";
        Data data = new Data();
        data.dataType = "ReportAlarm";
        // The map is serialized first, so the alarm sits in value as an escaped JSON string, not
        // as a nested object.
        data.value = JSONHelper.toJSONString(valueItem);
        result.data = data;
        return result;
    }

    /**
     * Echoes the given list as models. The list itself is stored, not copied, so later changes to
     * it show in the message.
     */
    public static Message getSubscribeResponse(ArrayList<Entity> entities) {
        Message result = new Message();
        result.seq = Long.valueOf(UniqueIdGenerator.getId());
        result.ts = System.currentTimeMillis();
        result.reporter = "iiot";
        result.type = "Subscribe";
        Data data = new Data();
        data.dataType = "Response";
        data.models = entities;
        result.data = data;
        return result;
    }

    /**
     * Finds key at or after fromIndex and returns the text between the next two double quotes, or
     * an empty string if the key or either quote is missing. An unquoted value yields the next
     * quoted text instead. For {"type":"Ping"} with key "type", the key ends at 7 and the quotes
     * sit at 8 and 13, giving Ping.
     */
    public static String getValueByKey(final String msg, final String key, final int fromIndex) {
        String separator = "\"";
        int keyIndex = msg.indexOf(key, fromIndex);
        //前缀不匹配
        if (keyIndex < 0) {
            return "";
        }
        keyIndex += key.length();

        //寻找值前缀
        keyIndex = msg.indexOf(separator, keyIndex);
        if (keyIndex < 0) {
            return "";
        }
        keyIndex += separator.length();
        //寻找值后缀
        int keyEndIndex = msg.indexOf(separator, keyIndex);
        if(keyEndIndex < 0) {
            return "";
        }
        return msg.substring(keyIndex, keyEndIndex);
    }

    /**
     * Because the key carries its quotes, a key that merely ends in type does not match; the first
     * exact match wins.
     */
    public static String getMessageType(final String msg) {
        return getValueByKey(msg, "\"type\"", 0);
    }

    public static Message parseDataReportMessage(String msg) {
        // Escaped quotes become || so that later quote searches see only structural quotes. getKv
        // turns || back into a quote in string values, including any || that was there before.
        if (msg.contains("\\\"")) {
            msg = StringUtils.replace(msg, "\\\"", "||");
        }

        Message message = new Message();
        // Each header field starts after the first occurrence of its name plus quote and colon,
        // and the added constant is that text's length. seq and ts run to the next comma, so each
        // needs one after it.
        int seqStartIndex = msg.indexOf("seq\":") + 5;
        int seqEndIndex = msg.indexOf(",", seqStartIndex);
        message.seq = Long.parseLong(msg.substring(seqStartIndex, seqEndIndex).trim());

        int tsStartIndex = msg.indexOf("ts\":") + 4;
        int tsEndIndex = msg.indexOf(",", tsStartIndex);
        message.ts = Long.parseLong(msg.substring(tsStartIndex, tsEndIndex).trim());

        // String fields skip to the first quote after the colon, so spaces there are allowed.
        int reporterStartIndex = msg.indexOf("reporter\":") + 10;
        reporterStartIndex = msg.indexOf("\"", reporterStartIndex) + 1;
        int reporterEndIndex = msg.indexOf("\"", reporterStartIndex);
        message.reporter = msg.substring(reporterStartIndex, reporterEndIndex);

        int typeStartIndex = msg.indexOf("type\":") + 6;
        typeStartIndex = msg.indexOf("\"", typeStartIndex) + 1;
        int typeEndIndex = msg.indexOf("\"", typeStartIndex);
        message.type = msg.substring(typeStartIndex, typeEndIndex);

        int dataTypeStartIndex = msg.indexOf("dataType\":") + 10;

        dataTypeStartIndex = msg.indexOf("\"", dataTypeStartIndex) + 1;
        int dataTypeEndIndex = msg.indexOf("\"", dataTypeStartIndex);

        message.data = new Data();
        message.data.dataType = msg.substring(dataTypeStartIndex, dataTypeEndIndex);

        message.data.models = new ArrayList<>();
        // The models text spans from the first [ to the last ] of the whole message; with no ] the
        // substring call throws. Only id and ps are then set on each entity.
        int modelsStartIndex = msg.indexOf("[") + 1;
        int modelsEndIndex = msg.lastIndexOf("]");
        String modelsStr = msg.substring(modelsStartIndex, modelsEndIndex);
        List<String> models = getModels(modelsStr);
        for (String model : models) {
            Entity entity = getEntity(model);
            message.data.models.add(entity);
        }
        return message;
    }

    /**
     * Cuts one chunk per quoted id key, from that key to four characters before the next one: with
     * the next key at 40, the chunk ends at 36 exclusive. When no key follows, -1 minus 4 gives -5
     * and the chunk runs to the end. Nested id keys start chunks too.
     */
    private static List<String> getModels(String modelsStr) {
        List<String> result = new ArrayList<>();
        int modelsLength = modelsStr.length();
        for (int startIndex = 0; startIndex < modelsLength; ) {
            int modelStartIndex = modelsStr.indexOf("\"id\"", startIndex);
            if (modelStartIndex == -1) {
                return result;
            }
            int modelEndIndex = modelsStr.indexOf("\"id\"", modelStartIndex + 4);
            modelEndIndex -= 4;
            if (modelEndIndex <= -5) {
                modelEndIndex = modelsLength;
            }
            String modelStr = modelsStr.substring(modelStartIndex, modelEndIndex);

            result.add(modelStr);
            startIndex = modelEndIndex;
        }
        return result;
    }

    /**
     * The id is the quoted text after the chunk's leading id key. The ps text is everything after
     * the first key ending in ps, which subps and unsubps would also match.
     */
    private static Entity getEntity(String model) {
        Entity entity = new Entity();

        int idStartIndex = model.indexOf("id\":") + 4;
        idStartIndex = model.indexOf("\"", idStartIndex) + 1;
        int idEndIndex = model.indexOf("\"", idStartIndex);
        entity.id = model.substring(idStartIndex, idEndIndex);

        int psStartIndex = model.indexOf("ps\":") + 4;
        String psStr = model.substring(psStartIndex);
        entity.ps = getTsMap(psStr);
        return entity;
    }

    /**
     * Reads each ps group, a quoted key followed by a brace-enclosed pair list. A missing quote,
     * or a group with no qs key, ends parsing and returns what was collected.
     */
    private static Map<String, Map<String, Object>> getTsMap(String psStr) {
        Map<String, Map<String, Object>> result = new HashMap<>();
        int qsLength = psStr.length();
        for (int startIndex = 0; startIndex < qsLength; ) {
            int tskeyStartIndex = psStr.indexOf("\"", startIndex) + 1;
            if (tskeyStartIndex == 0) {
                return result;
            }
            int tsKeyEndIndex = psStr.indexOf("\"", tskeyStartIndex);
            if (tsKeyEndIndex == -1) {
                return result;
            }
            String tsKey = psStr.substring(tskeyStartIndex, tsKeyEndIndex);
            int tsValuesStartIndex = psStr.indexOf("{", tsKeyEndIndex) + 1;
            int tsValuesEndIndex = psStr.indexOf("\"qs\"", tsValuesStartIndex);
            if (tsValuesEndIndex == -1) {
                return result;
            }
            // For {"t1":{"qs":{..},"v":1},"t2":{"qs":{..},"v":2}}, t1's slice runs to t2's qs, and
            // cutting at its last comma drops ,"t2":{ so the next pass starts at t2's key. The
            // last group has no later qs and runs to the end, trailing braces included.
            int qs2Index = psStr.indexOf("\"qs\"", tsValuesEndIndex + 4);
            if (qs2Index > -1) {
                tsValuesEndIndex = qs2Index;
            } else {
                tsValuesEndIndex = psStr.length();
            }
            String tsValuesStr = psStr.substring(tsValuesStartIndex, tsValuesEndIndex);
            if (qs2Index > -1) {
                tsValuesEndIndex = tsValuesStr.lastIndexOf(",");
                tsValuesStr = tsValuesStr.substring(0, tsValuesEndIndex);
            }
            result.put(tsKey, getKv(tsValuesStr));
            startIndex = tsValuesStartIndex + tsValuesStr.length();
        }
        return result;
    }

    /**
     * Parses a flat key:value list. A quoted value becomes a String with "||" restored to a quote,
     * true/false becomes a Boolean, null becomes null, and anything else is parsed as a Double,
     * or kept as its raw text when it is not a number.
     */
    private static Map<String, Object> getKv(String kvStr) {
        Map<String, Object> result = new HashMap<>();
        int kvLength = kvStr.length();
        for (int startIndex = 0; startIndex < kvLength; ) {
            int kvkeyStartIndex = kvStr.indexOf("\"", startIndex) + 1;
            if (kvkeyStartIndex == 0) {
                break;
            }
            int kvKeyEndIndex = kvStr.indexOf("\"", kvkeyStartIndex);
            if (kvKeyEndIndex == -1) {
                break;
            }
            String kvKey = kvStr.substring(kvkeyStartIndex, kvKeyEndIndex);
            int kvValueStartIndex = kvStr.indexOf(":", kvKeyEndIndex) + 1;
            int kvValueEndIndex;
            String kvValue;
            Object value;
            // A qs value runs past its first } up to the next key's ": marker, or ends at that }
            // when no key follows; getQs skips the trailing key text.
            if ("qs".equals(kvKey)) {
                int qsEndIndex = kvStr.indexOf("}", kvValueStartIndex);
                kvValueEndIndex = kvStr.indexOf("\":", qsEndIndex);
                if (kvValueEndIndex == -1) {
                    kvValueEndIndex = kvStr.indexOf("}", kvKeyEndIndex);
                }
                kvValue = kvStr.substring(kvValueStartIndex, kvValueEndIndex);
                value = getQs(kvValue);
            } else {
                // Other values end at the next key's ": marker. When none is left, the value is
                // the group's last and ends at its final }.
                kvValueEndIndex = kvStr.indexOf("\":", kvValueStartIndex);
                boolean isLastValue = false;
                if (kvValueEndIndex == -1) {
                    kvValueEndIndex = kvStr.lastIndexOf("}");
                    isLastValue = true;
                }
                kvValue = kvStr.substring(kvValueStartIndex, kvValueEndIndex).trim();
                // A quoted middle value is cut at its last comma minus one, which drops the
                // closing quote and keeps inner commas: "ab,c","w gives ab,c. A last value ends at
                // its final quote.
                if (kvValue.startsWith("\"")) {
                    String tValue;
                    if (isLastValue) {
                        int tIndex = kvValue.lastIndexOf("\"");
                        tValue = kvValue.substring(1, tIndex);
                    } else {
                        int tIndex = kvValue.lastIndexOf(",");
                        tValue = kvValue.substring(1, tIndex - 1);
                    }
                    int tIndex = tValue.indexOf("||");
                    if (tIndex > -1) {
                        value = StringUtils.replace(tValue, "||", "\"");
                    } else {
                        value = tValue;
                    }
                } else {
                    // Text starting with true or false ends at its last comma, or for a last value
                    // at its first }, then goes through Boolean.parseBoolean.
                    if (kvValue.startsWith("true") || kvValue.startsWith("false")) {
                        int tIndex = isLastValue ? kvValue.indexOf("}") : kvValue.lastIndexOf(",");
                        String tValue;
                        if (tIndex == -1) {
                            tValue = kvValue;
                        } else {
                            tValue = kvValue.substring(0, tIndex);
                        }
                        value = Boolean.parseBoolean(tValue);
                    } else {
                        // A last value ends at its first }, which strips the final group's extra
                        // braces, so 2}} gives 2; a middle value ends at its last comma.
                        String tValue;
                        if (isLastValue) {
                            int tIndex = kvValue.indexOf("}");
                            if (tIndex == -1) {
                                tValue = kvValue;
                            } else {
                                tValue = kvValue.substring(0, tIndex);
                            }
                        } else {
                            int tIndex = kvValue.lastIndexOf(",");
                            tValue = tIndex == -1 ? kvValue : kvValue.substring(0, tIndex);
                        }
                        if ("null".equals(tValue.trim())) {
                            value = null;
                        } else {
                            try {
                                value = Double.parseDouble(tValue);
                            } catch (NumberFormatException e) {
                                value = tValue;
                            }
                        }
                    }
                }
            }
            // 下一次从当前值末尾的下一个键开始解析
            kvValueEndIndex -= kvValue.length() - kvValue.lastIndexOf("\"");
            result.put(kvKey, value);
            // The step-back above moves the end from the next key's closing quote onto its opening
            // quote. For the value text 1,"w the last quote is two from the end, so the end moves
            // back two and the next pass reads w.
            startIndex = kvValueEndIndex;
        }
        return result;
    }

    /**
     * Maps each quoted key to the list between the next [ and the first ] after it, then resumes
     * past that ]. For example, "a":["x"],"b":[] gives a to [x] and b to an empty list.
     */
    private static Map<String, List<String>> getQs(String qsStr) {
        Map<String, List<String>> result = new HashMap<>();
        int qsLength = qsStr.length();
        for (int startIndex = 0; startIndex < qsLength;) {
            int qskeyStartIndex = qsStr.indexOf("\"", startIndex) + 1;
            if(qskeyStartIndex == 0) {
                return result;
            }
            int qsKeyEndIndex = qsStr.indexOf("\"", qskeyStartIndex);
            if(qsKeyEndIndex == -1) {
                return result;
            }
            String qsKey = qsStr.substring(qskeyStartIndex, qsKeyEndIndex);
            int qsValuesStartIndex = qsStr.indexOf("[", qsKeyEndIndex) + 1;
            int qsValuesEndIndex = qsStr.indexOf("]", qsValuesStartIndex);
            String qsValuesStr = qsStr.substring(qsValuesStartIndex, qsValuesEndIndex);

            result.put(qsKey, getQsValues(qsValuesStr));
            startIndex = qsValuesEndIndex + 1;
        }
        return result;
    }

    /**
     * Keeps each quoted string in order and skips unquoted text, so "x",5,"y" gives [x, y].
     */
    private static List<String> getQsValues(String qsValuesStr) {
        List<String> result = new ArrayList<>();
        int qsLength = qsValuesStr.length();
        for (int startIndex = 0; startIndex < qsLength; ) {
            int qsStartIndex = qsValuesStr.indexOf("\"", startIndex) + 1;
            if (qsStartIndex == 0) {
                return result;
            }
            int qsEndIndex = qsValuesStr.indexOf("\"", qsStartIndex);
            if (qsEndIndex == -1) {
                return result;
            }
            String qs = qsValuesStr.substring(qsStartIndex, qsEndIndex);
            result.add(qs);
            startIndex = qsEndIndex + 1;
        }
        return result;
    }
}
