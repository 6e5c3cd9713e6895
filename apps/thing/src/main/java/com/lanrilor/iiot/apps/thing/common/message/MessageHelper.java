/*
 * Builds outgoing Message envelopes and parses incoming data-report JSON by hand with index
 * searches, without a JSON library. The three builders each stamp seq from
 * UniqueIdGenerator.getId(), the current time in milliseconds and the fixed reporter, then set
 * type and dataType. parseDataReportMessage reads the header fields and slices out the models
 * array. It then hands that text down the chain getModels, getEntity, getTsMap, getKv, getQs,
 * getQsValues, and each stage cuts a substring for the next. The parser depends on exact key
 * spelling and layout, finding keys by their first occurrence, and it swaps escaped quotes for ||
 * first so the quote scanning is not thrown off.
 */
package com.lanrilor.iiot.apps.thing.common.message;

import com.lanrilor.iiot.apps.thing.common.UniqueIdGenerator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class MessageHelper {

    /**
     * Reporter name written into every built message and into the pong text.
     */
    private static final String REPORTER = "iiot";

    private static final String DATA_TYPE = "dataType";

    /**
     * Built by string concatenation, so the pong carries only reporter and type, with no seq, ts
     * or data.
     */
    public static String getPongMessage() {
        return "{\"reporter\":\"" + REPORTER + "\",\"type\":\"Pong\"}";
    }

    /**
     * No models are set here; the outcome goes into value as the text true or false.
     */
    public static Message getUnSubResponse(boolean isSuccess) {
        Message result = new Message();
        result.seq = (long) UniqueIdGenerator.getId();
        result.ts = System.currentTimeMillis();
        result.reporter = REPORTER;
        result.type = "UnSubscribe";

        Data data = new Data();
        data.dataType = "Response";
        data.value = Boolean.toString(isSuccess);
        result.data = data;

        return result;
    }

    /**
     * The caller's list is assigned as is, not copied, so later changes to it show up in the
     * message.
     */
    public static Message getReportDataMessage(ArrayList<Entity> entities) {
        Message result = new Message();
        result.seq = (long) UniqueIdGenerator.getId();
        result.ts = System.currentTimeMillis();
        result.reporter = REPORTER;
        result.type = "DataReport";

        Data data = new Data();
        data.dataType = "ReportData";
        data.models = entities;
        result.data = data;

        return result;
    }

    /**
     * Differs from the report builder only in type Subscribe and dataType Response.
     */
    public static Message getSubscribeResponse(ArrayList<Entity> entities) {
        Message result = new Message();
        result.seq = (long) UniqueIdGenerator.getId();
        result.ts = System.currentTimeMillis();
        result.reporter = REPORTER;
        result.type = "Subscribe";

        Data data = new Data();
        data.dataType = "Response";
        data.models = entities;
        result.data = data;

        return result;
    }

    /**
     * Finds key from fromIndex, skips to the next double quote after it and returns the text up to
     * the following quote; any failed search gives "". Example: for msg {"type":"Pong"} and key
     * "type", the key is at 1, the opening quote at 8 and the closing one at 13, giving Pong.
     */
    public static String getValueByKey(final String msg, final String key, final int fromIndex) {
        String separator = "\"";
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

        int keyEndIndex = msg.indexOf(separator, keyIndex);
        if (keyEndIndex < 0) {
            return "";
        }
        return msg.substring(keyIndex, keyEndIndex);
    }

    public static String getMessageType(final String msg) {
        // The surrounding quotes and the lowercase t keep this from matching dataType; only the
        // first type key in msg is read.
        return getValueByKey(msg, "\"type\"", 0);
    }

    public static Message parseDataReportMessage(String msg) {
        // Escaped quotes become || so the quote searches below treat them as plain text; getKv
        // turns || back into a quote in string values.
        if (msg.contains("\\\"")) {
            msg = StringUtils.replace(msg, "\\\"", "||");
        }

        int seqStartIndex, seqEndIndex, tsStartIndex, tsEndIndex, reporterStartIndex, reporterEndIndex;
        int typeStartIndex, typeEndIndex, dataTypeStartIndex, dataTypeEndIndex, modelsStartIndex, modelsEndIndex;

        Message message = new Message();

        // Each header value is taken at the first occurrence of its key text, and the offsets 5
        // and 4 skip past seq": and ts":. Both values must be followed by a comma, and key
        // presence is never checked before the index arithmetic.
        seqStartIndex = msg.indexOf("seq\":") + 5;
        seqEndIndex = msg.indexOf(",", seqStartIndex);
        message.seq = Long.parseLong(msg.substring(seqStartIndex, seqEndIndex).trim());

        tsStartIndex = msg.indexOf("ts\":") + 4;
        tsEndIndex = msg.indexOf(",", tsStartIndex);
        message.ts = Long.parseLong(msg.substring(tsStartIndex, tsEndIndex).trim());

        // For reporter and type the offset lands after the colon, and the next quote opens the
        // string value; the case-sensitive search for type": cannot hit dataType": because of its
        // capital T.
        reporterStartIndex = msg.indexOf("reporter\":") + 10;
        reporterStartIndex = msg.indexOf("\"", reporterStartIndex) + 1;
        reporterEndIndex = msg.indexOf("\"", reporterStartIndex);
        message.reporter = msg.substring(reporterStartIndex, reporterEndIndex);

        typeStartIndex = msg.indexOf("type\":") + 6;
        typeStartIndex = msg.indexOf("\"", typeStartIndex) + 1;
        typeEndIndex = msg.indexOf("\"", typeStartIndex);
        message.type = msg.substring(typeStartIndex, typeEndIndex);

        String tag = DATA_TYPE + "\":";
        dataTypeStartIndex = msg.indexOf(tag) + tag.length();
        dataTypeStartIndex = msg.indexOf("\"", dataTypeStartIndex) + 1;
        dataTypeEndIndex = msg.indexOf("\"", dataTypeStartIndex);

        message.data = new Data();
        message.data.dataType = msg.substring(dataTypeStartIndex, dataTypeEndIndex);
        message.data.models = new ArrayList<>();

        // The slice runs from the first [ in msg to the last ], so nested brackets inside the
        // models, such as qs arrays, stay inside it.
        modelsStartIndex = msg.indexOf("[") + 1;
        modelsEndIndex = msg.lastIndexOf("]");
        String modelsStr = msg.substring(modelsStartIndex, modelsEndIndex);
        List<String> models = getModels(modelsStr);
        for (String model : models) {
            Entity entity = getEntity(model);
            message.data.models.add(entity);
        }

        return message;
    }

    /**
     * Splits the models text into one slice per entity, each starting at an "id" key. For
     * {"id":"a",...},{"id":"b",...} the first slice starts at the first "id" and ends four
     * characters before the second, which drops the separator text. A failed search gives -1, and
     * -1 minus 4 is -5, which marks the last entity; its slice runs to the end.
     */
    private static List<String> getModels(String modelsStr) {
        List<String> result = new ArrayList<>();
        int modelStartIndex = 0, modelEndIndex, modelsLength = modelsStr.length();
        while (modelStartIndex < modelsLength) {
            modelStartIndex = modelsStr.indexOf("\"id\"", modelStartIndex);
            if (modelStartIndex == -1) {
                break;
            }

            modelEndIndex = modelsStr.indexOf("\"id\"", modelStartIndex + 4) - 4;
            if (modelEndIndex <= -5) {
                modelEndIndex = modelsLength;
            }

            String modelStr = modelsStr.substring(modelStartIndex, modelEndIndex);
            result.add(modelStr);
            // Resuming from the cut point, which lies before the next "id", makes that key the
            // next one found.
            modelStartIndex = modelEndIndex;
        }

        return result;
    }

    /**
     * Only id and ps are filled, while mode, unsubps and subps stay null. id is the first quoted
     * text after id":, and everything after ps": goes to getTsMap.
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
     * Maps each ps key to its parsed value map. An entry is handled only while a "qs" key follows
     * it, and the loop stops once none is found.
     */
    private static Map<String, Map<String, Object>> getTsMap(String psStr) {
        Map<String, Map<String, Object>> result = new HashMap<>();
        String tsKey, tsValuesStr;
        int tsStartIndex = 0, qsLength = psStr.length(), tsValuesStartIndex, tsValuesEndIndex;
        while (tsStartIndex < qsLength) {
            int tskeyStartIndex = psStr.indexOf("\"", tsStartIndex) + 1;// tskey开始索引
            if (tskeyStartIndex == 0) {
                break;
            }

            int tsKeyEndIndex = psStr.indexOf("\"", tskeyStartIndex);// tskey结束索引
            if (tsKeyEndIndex == -1) {
                break;
            }

            tsKey = psStr.substring(tskeyStartIndex, tsKeyEndIndex);// tskey

            tsValuesStartIndex = psStr.indexOf("{", tsKeyEndIndex) + 1;
            tsValuesEndIndex = psStr.indexOf("\"qs\"", tsValuesStartIndex);
            if (tsValuesEndIndex == -1) {
                break;
            }

            // A second "qs" means another entry follows; without one, this entry runs to the end
            // of psStr, trailing braces included, and getKv copes with those.
            int qs2Index = psStr.indexOf("\"qs\"", tsValuesEndIndex + 4);
            if (qs2Index > -1) {
                tsValuesEndIndex = qs2Index;
            } else {
                tsValuesEndIndex = psStr.length();
            }

            tsValuesStr = psStr.substring(tsValuesStartIndex, tsValuesEndIndex);
            // Example: for psStr {"t1":{"qs":{...},"v":1},"t2":{"qs":{...},"v":2}}, the t1 slice
            // runs from after its { up to the "qs" of t2. Cutting that slice at its last comma
            // leaves "qs":{...},"v":1} and drops ,"t2":{.
            if (qs2Index > -1) { // 截掉下一个"qs"之前的部分
                tsValuesEndIndex = tsValuesStr.lastIndexOf(",");
                tsValuesStr = tsValuesStr.substring(0, tsValuesEndIndex);
            }

            result.put(tsKey, getKv(tsValuesStr));

            // Advancing by the kept length lands on the cut comma, so the next quote found opens
            // the next entry's key.
            tsStartIndex = tsValuesStartIndex + tsValuesStr.length();
        }

        return result;
    }

    /**
     * Parses flat key/value pairs. A value ends where the next "\": appears, that is, at the end
     * of the next key. A quoted value keeps its embedded brackets, braces and commas. true/false
     * become Boolean, null becomes null, and anything else is parsed as a Double, or kept as its
     * raw text when it is not a number.
     */
    private static Map<String, Object> getKv(String kvStr) {
        Map<String, Object> result = new HashMap<>();
        int kvStartIndex = 0, kvLength = kvStr.length(), kvValueStartIndex, kvValueEndIndex;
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

            kvValueStartIndex = kvStr.indexOf(":", kvKeyEndIndex) + 1;// 开始索引
            String kvValue;
            Object value;
            // The qs object is taken to end at its first }, and its slice then runs to the ": of
            // the following key. That slice therefore carries the next key's opening quote and
            // name, which getQs skips because that quote is never closed. With no following key,
            // the slice ends at the } itself.
            if ("qs".equals(kvKey)) {
                int qsEndIndex = kvStr.indexOf("}", kvValueStartIndex);
                kvValueEndIndex = kvStr.indexOf("\":", qsEndIndex);
                if (kvValueEndIndex == -1) {
                    kvValueEndIndex = kvStr.indexOf("}", kvKeyEndIndex);
                }

                kvValue = kvStr.substring(kvValueStartIndex, kvValueEndIndex);
                value = getQs(kvValue);
            } else {
                // Other values end at the ": of the next key, so a slice such as 1,"w holds the
                // value, a comma and the start of the next key. With no next key, the slice runs
                // to the last } of kvStr and may carry closing braces of outer objects.
                kvValueEndIndex = kvStr.indexOf("\":", kvValueStartIndex);
                boolean isLastValue = false;
                if (kvValueEndIndex == -1) {
                    kvValueEndIndex = kvStr.lastIndexOf("}");
                    isLastValue = true;
                }

                kvValue = kvStr.substring(kvValueStartIndex, kvValueEndIndex).trim();
                if (kvValue.startsWith("\"")) { // 可以包含"["、"{"、","
                    String tValue;
                    // Example: "a,b","w has its last comma at 5, so substring(1, 4) gives a,b,
                    // dropping both quotes and the next key while keeping the inner comma. A last
                    // value is cut at its final quote instead, which sheds the trailing braces.
                    if (isLastValue) {
                        int tIndex = kvValue.lastIndexOf("\"");
                        tValue = kvValue.substring(1, tIndex);
                    } else {
                        int valueEndIndex = kvValue.lastIndexOf(",");
                        tValue = kvValue.substring(1, valueEndIndex - 1);
                    }

                    if (tValue.contains("||")) {
                        value = StringUtils.replace(tValue, "||", "\"");
                    } else {
                        value = tValue;
                    }
                } else if (kvValue.startsWith("true") || kvValue.startsWith("false")) {
                    String tValue;
                    // A last value is cut at its first } to shed outer braces, and any other value
                    // at its last comma. Boolean.parseBoolean then yields true only for the text
                    // true, in any letter case.
                    int valueEndIndex = isLastValue ? kvValue.indexOf("}") : kvValue.lastIndexOf(",");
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
                        int valueEndIndex = kvValue.lastIndexOf(",");
                        tValue = valueEndIndex == -1 ? kvValue : kvValue.substring(0, valueEndIndex);
                    }

                    // Double.parseDouble ignores surrounding spaces, and text that is not a number
                    // is kept as the raw String.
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

            result.put(kvKey, value);

            // Steps back from the slice end to the opening quote of the next key. For 1,"w, the
            // length 4 minus the quote's index 2 gives a step of 2, which lands on that quote.
            kvStartIndex = kvValueEndIndex - (kvValue.length() - kvValue.lastIndexOf("\""));
        }

        return result;
    }

    /**
     * Maps each quoted key in the qs text to the strings in the [ ] after it, so {"k":["a","b"]}
     * gives k mapped to [a, b]. Each array is read up to its first ], and the scan resumes after
     * it.
     */
    private static Map<String, List<String>> getQs(String qsStr) {
        Map<String, List<String>> result = new HashMap<>();
        String qsKey, qsValuesStr;
        int qsStartIndex = 0, qsLength = qsStr.length(), qsValuesStartIndex, qsValuesEndIndex;
        while (qsStartIndex < qsLength) {
            int qskeyStartIndex = qsStr.indexOf("\"", qsStartIndex) + 1;
            if (qskeyStartIndex == 0) {
                break;
            }

            int qsKeyEndIndex = qsStr.indexOf("\"", qskeyStartIndex);
            if (qsKeyEndIndex == -1) {
                break;
            }
            qsKey = qsStr.substring(qskeyStartIndex, qsKeyEndIndex);

            qsValuesStartIndex = qsStr.indexOf("[", qsKeyEndIndex) + 1;
            qsValuesEndIndex = qsStr.indexOf("]", qsValuesStartIndex);
            qsValuesStr = qsStr.substring(qsValuesStartIndex, qsValuesEndIndex);

            result.put(qsKey, getQsValues(qsValuesStr));

            qsStartIndex = qsValuesEndIndex + 1;
        }

        return result;
    }

    /**
     * Collects every quoted string in order, so "a","b" gives [a, b]. An empty array gives an
     * empty list, and an unclosed quote ends the scan.
     */
    private static List<String> getQsValues(String qsValuesStr) {
        List<String> result = new ArrayList<>();
        int qsStartIndex = 0, qsLength = qsValuesStr.length(), qsEndIndex;
        while (qsStartIndex < qsLength) {
            qsStartIndex = qsValuesStr.indexOf("\"", qsStartIndex) + 1;
            if (qsStartIndex == 0) {
                break;
            }

            qsEndIndex = qsValuesStr.indexOf("\"", qsStartIndex);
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
