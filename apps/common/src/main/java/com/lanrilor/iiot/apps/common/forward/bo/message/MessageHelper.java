/*
 * Builds outgoing protocol messages and reads incoming ones. Each builder fills a Message with a
 * sequence number from UniqueIdGenerator, the current time in milliseconds, reporter "iiot", and a
 * type and Data body chosen per case. Reading uses plain string searches instead of a JSON parser:
 * parseDataReportMessage reads the top-level fields, then passes the models array to getModels,
 * which splits it into one chunk per entity. getEntity reads each chunk's id and ps, getTsMap
 * splits ps into groups, getKv reads each group's properties, and getQs with getQsValues reads qs
 * lists. All methods are static and keep no state between calls.
 */
package com.lanrilor.iiot.apps.common.forward.bo.message;

import com.alibaba.fastjson.JSONObject;
import com.lanrilor.iiot.apps.common.forward.utils.UniqueIdGenerator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class MessageHelper {

    /**
     * A fixed reply with only reporter and type, so it carries no seq or ts.
     */
    public static String getPongMessage() {
        return "{\"reporter\":\"iiot\",\"type\":\"Pong\"}";
    }

    /**
     * Data.value holds the outcome as the text true or false, and models stays null.
     */
    public static Message getUnSubResponse(boolean isSuccess) {
        Message result = new Message();
        result.seq = (long) UniqueIdGenerator.getId();
        result.ts = System.currentTimeMillis();
        result.reporter = "iiot";
        result.type = "UnSubscribe";

        Data data = new Data();
        data.dataType = "Response";
        data.value = Boolean.toString(isSuccess);
        result.data = data;
        return result;
    }

    /**
     * The given list is stored as is, so the message sees any later change to it.
     */
    public static Message getReportDataMessage(ArrayList<Entity> entities) {
        Message result = new Message();
        result.seq = (long) UniqueIdGenerator.getId();
        result.ts = System.currentTimeMillis();
        result.reporter = "iiot";
        result.type = "DataReport";

        Data data = new Data();
        data.dataType = "ReportData";
        data.models = entities;
        result.data = data;
        return result;
    }

    /**
     * Same envelope as a report, but typed Subscribe with dataType Response; the given list is
     * stored as is.
     */
    public static Message getSubscribeResponse(ArrayList<Entity> entities) {
        Message result = new Message();
        result.seq = (long) UniqueIdGenerator.getId();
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
     * Returns the first quoted text after the first occurrence of key at or after fromIndex, or an
     * empty string when the key or either quote is missing. For msg {"type":"Pong"} and key "type"
     * with its quotes, the key is found at 1 and the search moves past it to 7. The next quote is
     * at 8 and the closing one at 13, giving Pong. The result is the key's value only when that
     * value is a string.
     */
    public static String getValueByKey(final String msg, final String key,
            final int fromIndex) {
        final String separator = "\"";
        int keyIndex = msg.indexOf(key, fromIndex);
        if (keyIndex < 0) {
            return "";
        }
        keyIndex += key.length();
        keyIndex = msg.indexOf(separator, keyIndex);
        if (keyIndex < 0) {
            return "";
        }
        keyIndex += separator.length();
        final int keyEndIndex = msg.indexOf(separator, keyIndex);
        if (keyEndIndex < 0) {
            return "";
        } else {
            return msg.substring(keyIndex, keyEndIndex);
        }
    }

    /**
     * The key includes both quotes, so a longer key that merely ends in type does not match; the
     * first match anywhere in the message wins.
     */
    public static String getMessageType(final String msg) {
        return getValueByKey(msg, "\"type\"", 0);
    }

    /**
     * 逐字符解析
     * 
     * @param msg
     *            {"seq":287604745,"ts":1534756628255,"reporter":"iiot","type":
     *            "Subscribe","data":{"dataType":"SubscribeData","models":[{
     *            "id":"p2_1","ps":{}},{"id":"p2_3","ps":{}},{"id":"p2_2","ps":
     *            {"level":{"qs":{"level_name":1,"color":1}}}}]}}
     * @return Message
     */
    public static Message parseDataReportMessage(String msg) {

        // Escaped quotes become || so that the quote searches below don't stop inside a string
        // value. getKv turns || back into a quote, so a literal || in a value also comes back as a
        // quote.
        if (msg.contains("\\\"")) {
            msg = StringUtils.replace(msg, "\\\"", "||");
        }
        Message message = new Message();

        // The offset 5 is the length of seq":, and the number runs to the next comma, so
        // "seq":287604745, gives 287604745. Both seq and ts must be followed by a comma, and text
        // that is not a number makes Long.parseLong throw NumberFormatException.
        int seqStartIndex = msg.indexOf("seq\":") + 5;
        int seqEndIndex = msg.indexOf(",", seqStartIndex);
        String seq = msg.substring(seqStartIndex, seqEndIndex).trim();
        message.seq = Long.parseLong(seq);

        int tsStartIndex = msg.indexOf("ts\":") + 4;
        int tsEndIndex = msg.indexOf(",", tsStartIndex);

        String ts = msg.substring(tsStartIndex, tsEndIndex).trim();
        message.ts = Long.parseLong(ts);

        // For reporter, type and dataType the skip equals the key's length with its closing quote
        // and colon, and the value is then read between the next two quotes; each read uses the
        // key's first occurrence in the message.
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
        message.data.dataType = msg.substring(dataTypeStartIndex,
                dataTypeEndIndex);
        message.data.models = new ArrayList<Entity>();

        // 根据[确认models开始位置
        int modelsStartIndex = msg.indexOf("[") + 1;
        // The models text runs from just after the first [ to the last ], so nested qs arrays stay
        // inside it as long as no [ appears before the models array.
        int modelsEndIndex = msg.lastIndexOf("]");
        String modelsStr = msg.substring(modelsStartIndex, modelsEndIndex);

        // Each chunk becomes one Entity with only id and ps set, added in message order.
        List<String> models = getModels(modelsStr);

        for (String model : models) {

            Entity entity = getEntity(model);

            message.data.models.add(entity);
        }

        return message;
    }

    /**
     * fastjson serializes the alarm map into Data.value as a JSON string; models stays null.
     */
    public static Message getAlarmTriggerMessage(Map<String, Object> valueItem) {
        Message result = new Message();
        result.seq = (long) UniqueIdGenerator.getId();
        result.ts = System.currentTimeMillis();
        result.reporter = "iiot";
        result.type = "DataReport";

        Data data = new Data();
        data.dataType = "ReportAlarm";
        data.value = JSONObject.toJSONString(valueItem);
        result.data = data;
        return result;
    }

    /**
     * Cuts the models text into one chunk per entity, each starting at a "id" token and ending
     * four characters before the next one, with the last chunk running to the end. Returns an
     * empty list when no "id" appears.
     */
    private static List<String> getModels(String modelsStr) {
        List<String> result = new ArrayList<String>();

        int modelsLength = modelsStr.length();
        int modelStartIndex = 0;
        int modelEndIndex = 0;
        while (modelStartIndex < modelsLength) {
            modelStartIndex = modelsStr.indexOf("\"id\"", modelStartIndex);
            if (modelStartIndex == -1) {
                break;
            }

            // Subtracting 4 drops the separator before the next entity, such as the }},{ after
            // {"id":"p2_1","ps":{}}, which leaves the chunk "id":"p2_1","ps":{. A missing next id
            // gives -1 - 4 = -5.
            modelEndIndex = modelsStr.indexOf("\"id\"", modelStartIndex + 4)
                    - 4;
            if (modelEndIndex <= -5) {
                modelEndIndex = modelsLength;
            } else if (modelEndIndex <= modelStartIndex) {
                modelEndIndex = modelStartIndex + 4;
            }
            String modelStr = modelsStr.substring(modelStartIndex,
                    modelEndIndex);
            result.add(modelStr);
            // The next search starts where this chunk ended, just before the next "id", so that
            // token is found next.
            modelStartIndex = modelEndIndex;
        }
        return result;
    }

    /**
     * Reads the id between the quotes after id": and passes everything after ps": to getTsMap;
     * "id":"p2_2","ps":{"level":{...}} gives id p2_2 and the text {"level":{...}}.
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
     * Splits ps text into groups: each key is the first quoted text, and its body runs from the
     * next { to the second "qs" token, or to the end when there is none. Text with no quotes, such
     * as the { left from an empty ps, yields an empty map, and the loop stops at a group with no {
     * or "qs".
     */
    private static Map<String, Map<String, Object>> getTsMap(String psStr) {

        Map<String, Map<String, Object>> result = new HashMap<String, Map<String, Object>>();
        int qsLength = psStr.length();
        int tsStartIndex = 0;
        while (tsStartIndex < qsLength) {
            int tskeyStartIndex = psStr.indexOf("\"", tsStartIndex) + 1;

            if (tskeyStartIndex == 0) {
                break;
            }
            int tsKeyEndIndex = psStr.indexOf("\"", tskeyStartIndex);

            if (tsKeyEndIndex == -1) {
                break;
            }
            String tsKey = psStr.substring(tskeyStartIndex, tsKeyEndIndex);

            int tsValuesStartIndex = psStr.indexOf("{", tsKeyEndIndex) + 1;
            if (tsValuesStartIndex == 0) {
                break;
            }
            int tsValuesEndIndex = psStr.indexOf("\"qs\"", tsValuesStartIndex);
            if (tsValuesEndIndex == -1) {
                break;
            }

            int qs2Index = psStr.indexOf("\"qs\"", tsValuesEndIndex + 4);
            if (qs2Index > -1) {
                tsValuesEndIndex = qs2Index;
            } else {
                tsValuesEndIndex = psStr.length();
            }

            String tsValuesStr = psStr.substring(tsValuesStartIndex,
                    tsValuesEndIndex);

            // With another group ahead, the slice ends with that group's ,"name":{ prefix, and
            // cutting at the last comma removes it; in {"a":{"qs":{"x":1}},"b":{"qs":...}} group a
            // keeps "qs":{"x":1}}.
            if (qs2Index > -1) {
                tsValuesEndIndex = tsValuesStr.lastIndexOf(",");
                tsValuesStr = tsValuesStr.substring(0, tsValuesEndIndex);
            }

            result.put(tsKey, getKv(tsValuesStr));

            // This lands on the cut comma, so the next pass reads the next group's name as its
            // key.
            tsStartIndex = tsValuesStartIndex + tsValuesStr.length();

        }
        return result;
    }

    /**
     * Reads one group's properties into key to value. qs goes to getQs, a quoted value becomes a
     * String, a value starting with true or false becomes a Boolean, and anything else becomes a
     * Double, so 1 is stored as 1.0. Text that is not a number makes Double.parseDouble throw
     * NumberFormatException.
     */
    private static Map<String, Object> getKv(String kvStr) {
        Map<String, Object> result = new HashMap<String, Object>();
        int kvLength = kvStr.length();
        int kvStartIndex = 0;
        while (kvStartIndex < kvLength) {
            int kvkeyStartIndex = kvStr.indexOf("\"", kvStartIndex) + 1;
            if (kvkeyStartIndex == 0) {
                break;
            }

            int kvKeyEndIndex = kvStr.indexOf("\"", kvkeyStartIndex);
            if (kvKeyEndIndex == -1) {
                break;
            }
            String kvKey = kvStr.substring(kvkeyStartIndex, kvKeyEndIndex);

            // Values end at the next key's ": instead of at a comma, so each slice carries the
            // next key's opening text, such as 1,"color for "level_name":1,"color":1.
            int kvValueStartIndex = kvStr.indexOf(":", kvKeyEndIndex) + 1;
            int kvValueEndIndex;
            Object value;
            String kvValue;
            if ("qs".equals(kvKey)) {
                // The qs body ends at its first }, and the slice stops at the next key's ": after
                // that, or at the first } after the key when no key follows.
                int qsEndIndex = kvStr.indexOf("}", kvValueStartIndex);
                kvValueEndIndex = kvStr.indexOf("\":", qsEndIndex);
                if (kvValueEndIndex == -1) {
                    kvValueEndIndex = kvStr.indexOf("}", kvKeyEndIndex);
                }
                kvValue = kvStr.substring(kvValueStartIndex, kvValueEndIndex);
                value = getQs(kvValue);
            } else {
                kvValueEndIndex = kvStr.indexOf("\":", kvValueStartIndex);
                boolean isLastValue = false;
                // With no later key this is the last property, so the slice runs to the last } in
                // the text and the branches below cut at } instead of at a comma.
                if (kvValueEndIndex == -1) {
                    kvValueEndIndex = kvStr.lastIndexOf("}");
                    isLastValue = true;
                }

                kvValue = kvStr.substring(kvValueStartIndex, kvValueEndIndex)
                        .trim();
                if (kvValue.startsWith("\"")) {
                    String tValue;
                    if (isLastValue) {
                        int tIndex = kvValue.lastIndexOf("\"");
                        tValue = kvValue.substring(1, tIndex);
                    } else {
                        // For the non-last value "abc","next the last comma is at 5, and
                        // substring(1, 4) drops both quotes around abc.
                        int valueEndIndex = kvValue.lastIndexOf(",");
                        tValue = kvValue.substring(1, valueEndIndex - 1);
                    }

                    if (tValue.contains("||")) {
                        value = StringUtils.replace(tValue, "||", "\"");
                    } else {
                        value = tValue;
                    }
                } else if (kvValue.startsWith("true")
                        || kvValue.startsWith("false")) {
                    int valueEndIndex = isLastValue ? kvValue.indexOf("}")
                            : kvValue.lastIndexOf(",");
                    String tValue;
                    if (valueEndIndex == -1) {
                        tValue = kvValue;
                    } else {
                        tValue = kvValue.substring(0, valueEndIndex);
                    }
                    value = Boolean.parseBoolean(tValue);
                } else {
                    String tValue;
                    if (isLastValue) {
                        int tIndex = kvValue.indexOf("}");
                        if (tIndex == -1) {
                            tValue = kvValue;
                        } else {
                            tValue = kvValue.substring(0, tIndex);
                        }

                    } else {
                        // Cutting at the last comma removes the next key's tail, so 1,"color
                        // becomes 1.
                        int valueEndIndex = kvValue.lastIndexOf(",");
                        tValue = kvValue.substring(0, valueEndIndex);
                    }

                    value = Double.parseDouble(tValue);
                }
            }

            // In the step back below, 1,"color has its last quote at 2 of 8 characters, so the
            // scan moves 6 back from the closing quote of color to its opening quote. The max with
            // kvKeyEndIndex + 1 keeps the scan moving forward when the value holds no quote.
            result.put(kvKey, value);

            // step back to the opening quote of the next key
            kvStartIndex = Math.max(kvValueEndIndex
                    - (kvValue.length() - kvValue.lastIndexOf("\"")),
                    kvKeyEndIndex + 1);

        }

        return result;
    }

    /**
     * Reads a qs slice of the form "k":["a","b"] into key to list, continuing after each ]. It
     * stops at the first key with no [ after it, such as the next key's name that getKv leaves at
     * the end of the slice.
     */
    private static Map<String, List<String>> getQs(String qsStr) {
        Map<String, List<String>> result = new HashMap<String, List<String>>();
        int qsLength = qsStr.length();
        int qsStartIndex = 0;
        while (qsStartIndex < qsLength) {
            int qskeyStartIndex = qsStr.indexOf("\"", qsStartIndex) + 1;
            if (qskeyStartIndex == 0) {
                break;
            }
            int qsKeyEndIndex = qsStr.indexOf("\"", qskeyStartIndex);
            if (qsKeyEndIndex == -1) {
                break;
            }
            String qsKey = qsStr.substring(qskeyStartIndex, qsKeyEndIndex);

            int qsValuesStartIndex = qsStr.indexOf("[", qsKeyEndIndex) + 1;
            if (qsValuesStartIndex == 0) {
                break;
            }
            int qsValuesEndIndex = qsStr.indexOf("]", qsValuesStartIndex);
            if (qsValuesEndIndex == -1) {
                break;
            }
            String qsValuesStr = qsStr.substring(qsValuesStartIndex,
                    qsValuesEndIndex);
            result.put(qsKey, getQsValues(qsValuesStr));
            qsStartIndex = qsValuesEndIndex + 1;
        }
        return result;
    }

    /**
     * Collects each double-quoted string in order and skips text outside quotes, so "a", 2, "b"
     * gives a and b and the unquoted number is dropped.
     */
    private static List<String> getQsValues(String qsValuesStr) {
        List<String> result = new ArrayList<String>();
        int qsLength = qsValuesStr.length();
        int qsStartIndex = 0;
        while (qsStartIndex < qsLength) {
            qsStartIndex = qsValuesStr.indexOf("\"", qsStartIndex) + 1;
            if (qsStartIndex == 0) {
                break;
            }
            int qsEndIndex = qsValuesStr.indexOf("\"", qsStartIndex);
            if (qsEndIndex == -1) {
                break;
            }
            String qs = qsValuesStr.substring(qsStartIndex, qsEndIndex);
            result.add(qs);
            qsStartIndex = qsEndIndex + 1;
        }

        return result;
    }

}
