/*
 * Builds storage names and column definitions for data models. getTableName adds the fabric prefix
 * to a model identify. getSubTableName extends that name with sorted tag values and an entity id,
 * and getEntityIdBySubTableName reads the id back from the last underscore segment. getColumnType
 * maps field types to column types; getDefaultColumnInfo wraps one with a length, and
 * getDefaultColumn combines these into the fixed columns each base model type gets. The other
 * helpers join id lists and turn work-status codes into labels, and no method keeps state.
 */
package com.lanrilor.iiot.apps.datafabric.common;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import static com.lanrilor.iiot.apps.datafabric.common.FabricConstant.BUSINESS_DATA;
import static com.lanrilor.iiot.apps.datafabric.common.FabricConstant.DATA_DICTIONARY;
import static com.lanrilor.iiot.apps.datafabric.common.FabricConstant.ENTITY_ID;
import static com.lanrilor.iiot.apps.datafabric.common.FabricConstant.PRE_IIOT;
import static com.lanrilor.iiot.apps.datafabric.common.FabricConstant.THING_DEVICE;
import static com.lanrilor.iiot.apps.datafabric.common.FabricConstant.TIME;

public class DataModelUtil {

    /**
     * Plain concatenation, so "pump" gives "iiot_data_fabric_pump" and a null identify gives
     * "iiot_data_fabric_null"; getSubTableName builds on this name.
     */
    public static String getTableName(String identify) {
        return PRE_IIOT + identify;
    }

    /**
     * Integer and Long both become Long. Date, the status types, Dimension and the link types are
     * stored as String, and any unlisted type also falls back to String. A null type throws
     * NullPointerException from the string switch.
     */
    public static String getColumnType(String type) {
        String columnType = null;
        switch (type) {
            case "String":
            case "Dimension":
            case "ThingStatus":
            case "WorkStatus":
            case "LinkThingDevice":
            case "LinkBusiness":
            case "LinkDictionary":
                columnType = "String";
                break;
            case "Integer":
            case "Long":
                columnType = "Long";
                break;
            case "Double":
                columnType = "Double";
                break;
            case "BigDecimal":
                columnType = "Decimal";
                break;
            case "Date":
                columnType = "String";
                break;
            case "Boolean":
                columnType = "Boolean";
                break;
            case "Text":
                columnType = "Text";
                break;
            default:
                columnType = "String";
                break;
        }
        return columnType;
    }

    /**
     * Uses 128 as the length, so every column built through this overload carries a length entry.
     */
    public static Map<String, Object> getDefaultColumnInfo(String type) {
        return getDefaultColumnInfo(type, 128);
    }

    /**
     * Returns a new map with "type" from getColumnType. It adds a "length" entry only when length
     * is not null, so passing null yields a map with the type alone.
     */
    public static Map<String, Object> getDefaultColumnInfo(String type, Integer length) {
        Map<String, Object> map = new HashMap<>();
        map.put("type", getColumnType(type));
        if (length != null) {
            map.put("length", length);
        }
        return map;
    }

    public static Map<String, Map<String, Object>> getDefaultColumn(String type) {
        return getDefaultColumn(type, false);
    }

    /**
     * A null isTimeSeries is treated as false. The "tags" column gets length 128 in both branches,
     * because the one-argument getDefaultColumnInfo also uses 128; the branches differ only in
     * which columns they add. Any type other than the three base model names returns an empty map.
     */
    public static Map<String, Map<String, Object>> getDefaultColumn(String type, Boolean isTimeSeries) {
        if (isTimeSeries == null){
            isTimeSeries = false;
        }
        Map<String, Map<String, Object>> columns = new HashMap<>();
        Integer defaultLength = 128;
        switch (type) {
            case THING_DEVICE:
                // Time-series device tables get only tags and entity_id, while plain device tables
                // also get model_id and entity_mark.
                if (isTimeSeries){
                    columns.put("tags", getDefaultColumnInfo("String", defaultLength));
                    columns.put("entity_id", getDefaultColumnInfo("String", defaultLength));
                } else {
                    columns.put("tags", getDefaultColumnInfo("String"));
                    columns.put("model_id", getDefaultColumnInfo("String"));
                    columns.put("entity_id", getDefaultColumnInfo("String"));
                    columns.put("entity_mark", getDefaultColumnInfo("String"));
                }

                break;
            case BUSINESS_DATA:
            case DATA_DICTIONARY:
                if (isTimeSeries){
                    columns.put("tags", getDefaultColumnInfo("String", defaultLength));
                } else {
                    columns.put("tags", getDefaultColumnInfo("String"));
                }

                break;
            default:
                break;
        }
        return columns;
    }

    /**
     * Gives 512 for thingDevice, 128 for businessData and dataDictionary, and 0 for any other
     * type; a null type throws NullPointerException.
     */
    public static long getDefaultColumnLength(String type) {
        long length = 0;
        switch (type) {
            case THING_DEVICE:
                length = 512L;
                break;
            case BUSINESS_DATA:
            case DATA_DICTIONARY:
                length = 128L;
                break;
            default:
                break;
        }
        return length;
    }

    /**
     * Appends each element followed by a comma, then trims the last comma, so ["a", a map whose
     * value is "b"] gives "a,b". A map contributes its "value" entry, other element kinds are
     * skipped, and an empty list gives an empty string.
     */
    public static String getUniqueIdentify(List<String> ids) {
        String uniqueIdentify = "";
        if (!ids.isEmpty()) {
            StringBuilder sb = new StringBuilder();
            for (Object id : ids) {
                if (id instanceof String) {
                    sb.append(id).append(",");
                } else if (id instanceof Map) {
                    Map<String, Object> idMap = (Map<String, Object>) id;
                    sb.append(idMap.get("value")).append(",");
                }
            }
            // The length check keeps setLength from going negative when no element was appended.
            if (sb.length() > 0) {
                sb.setLength(sb.length() - 1);
            }
            uniqueIdentify = sb.toString();
        }
        return uniqueIdentify;
    }

    /**
     * Same joining rule as getUniqueIdentify, for lists typed as Object.
     */
    public static String getUniqueIdentifyByObject(List<Object> ids) {
        String uniqueIdentify = "";
        if (!ids.isEmpty()) {
            StringBuilder sb = new StringBuilder();
            for (Object id : ids) {
                if (id instanceof String) {
                    sb.append(id).append(",");
                } else if (id instanceof Map) {
                    Map<String, Object> idMap = (Map<String, Object>) id;
                    sb.append(idMap.get("value")).append(",");
                }
            }
            if (sb.length() > 0) {
                sb.setLength(sb.length() - 1);
            }
            uniqueIdentify = sb.toString();
        }
        return uniqueIdentify;
    }

    // 数字类型转换为对应含义
    public static String getWorkStatus(String val) {
        // Codes outside "0" to "4" keep the "UKnown" default, and a null code throws
        // NullPointerException from the switch.
        String res = "UKnown";
        switch (val) {
            case "0":
                res = "UKnown";
                break;
            case "1":
                res = "Running";
                break;
            case "2":
                res = "Standby";
                break;
            case "3":
                res = "Fault";
                break;
            case "4":
                res = "Off";
                break;

        }
        return res;
    }

    public static String getSubTableName(String dataModelIdentify, String entityId) {
        return getSubTableName(dataModelIdentify, entityId, null);
    }

    /**
     * Example: identify "pump", entity "e1" and tags {zone: "z.1", line: "A", entity_id: "e1"}.
     * Removing entity_id and sorting leaves line, zone, which gives
     * "iiot_data_fabric_pump_A_z.1_e1" and then "iiot_data_fabric_pump_A_z_1_e1" once dots are
     * replaced.
     */
    public static String getSubTableName(String dataModelIdentify, String entityId, Map<String, Object> tagValueMap) {
        String superTableName = getTableName(dataModelIdentify);
        String finalSubTableName = "";
        if (tagValueMap == null || tagValueMap.isEmpty()) {
            finalSubTableName = superTableName + "_" + entityId;
        } else {
            // Sorting the keys makes the name independent of the map's iteration order, so the
            // same tags always produce the same sub-table name.
            List<String> tagKeyList = tagValueMap.keySet().stream().sorted().collect(Collectors.toList());
            // entity_id and time are kept out of the tag part; the entity id is appended on its
            // own at the end.
            tagKeyList.remove(ENTITY_ID);
            tagKeyList.remove(TIME);

            if (tagKeyList.size() > 0) {
                List<String> tagValueList = new ArrayList<>();
                for (String tagKey : tagKeyList) {
                    // A key whose value is null adds nothing to the name, so a null tag and a
                    // missing tag give the same sub-table name.
                    if (tagValueMap.get(tagKey) != null) {
                        tagValueList.add(tagValueMap.get(tagKey).toString());
                    }

                }
                String tagValueStr = String.join("_", tagValueList);
                finalSubTableName = superTableName + "_" + tagValueStr + "_" + entityId;
            } else {
                finalSubTableName = superTableName + "_" + entityId;
            }
        }

        // Dots anywhere in the identify, the tag values or the entity id become underscores.
        return finalSubTableName.replace(".","_");
    }

    /**
     * Returns the text after the last underscore, so "iiot_data_fabric_pump_A_e1" gives "e1". It
     * recovers the entity id only when the id contains no underscore or dot.
     */
    public static String getEntityIdBySubTableName(String subTableName) {
        String[] split = subTableName.split("_");
        return split[split.length - 1];
    }
}
