/*
 * Extends the mi_base_data_set model so that entities from iiot_thing_entity appear as extra API
 * data sets next to the stored ones. search pages through stored rows through the parent first,
 * then fills what is left of the page with rows built from entities, and count adds both totals
 * using the same filter translation. create, update and parseParameter stop rows whose id starts
 * with iiot_ before the parent sees them. getWebSocketSetInfoByName reads the expressions of the
 * design named by the context's designid to collect the property ids bound to one entity. It then
 * returns a websocket set holding a Subscribe message and a JavaScript handler from generateText.
 */
package com.lanrilor.iiot.apps.datasource.model;

import com.alibaba.fastjson.JSON;
import com.lanrilor.iiot.apps.datasource.common.message.Data;
import com.lanrilor.iiot.apps.datasource.common.message.Entity;
import com.lanrilor.iiot.apps.datasource.common.message.JSONHelper;
import com.lanrilor.iiot.apps.datasource.common.message.Message;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.exception.UserException;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.SDK;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SDK.Model(name = "mi_base_data_set", parent = "mi_base_data_set")
public class DataSet extends Model {

    private static final Logger logger = LoggerFactory.getLogger(DataSet.class);

    /**
     * Returns the stored data sets for the requested page and, when that page is not full, appends
     * entity rows after them, so in the combined paging all entities come after all stored rows.
     */
    public List<Map<String, Object>> search(RecordSet rs, Filter filter, List<String> properties, Integer limit,
                                            Integer offset, String order) {
        // useDisplayForModel stays false unless the call arguments carry it as true; it decides
        // whether dataSource is a label/value map or a bare id.
        Boolean useDisplayForModel = false;
        if (rs.getMeta().getArguments().get("useDisplayForModel") != null &&
                (Boolean) rs.getMeta().getArguments().get("useDisplayForModel")) {
            useDisplayForModel = (Boolean) rs.getMeta().getArguments().get("useDisplayForModel");
        }
        // Only id and name conditions are copied into the entity query; every other condition
        // applies to stored rows only, because the full filter still goes to the parent.
        Filter entityFilter = new Filter();
        if (filter != null) {
            for (Object filterOp : filter) {
                if (!(filterOp instanceof Filter.FilterOp)) {
                    continue;
                }
                Filter.FilterOp child = (Filter.FilterOp) filterOp;
                String field = child.getField().toString();
                Object value = child.getValue();
                String op = child.getOp();
                if (field.equals("id") || field.equals("name")) {
                    entityFilter.and(Filter.where(field, op, value));
                }
                // A type = X condition with X other than API adds an id = "" condition to the
                // entity filter; count applies the same translation.
                if (field.equals("type") && op.equals("=") && !value.equals("API")) {
                    entityFilter.and(Filter.where("id", "=", ""));
                }
            }
        }
        // A limit of 0 becomes a page of 1000, and that value goes to both the parent search and
        // the entity search.
        if (limit == 0) {
            limit = 1000;
        }
        // The parent gets the original filter, not entityFilter, together with the adjusted limit.
        List<Map<String, Object>> result = (List<Map<String, Object>>) rs.callSuper(DataSet.class, "search", new Object[]{filter, properties, limit, offset, order});

        // A full page of stored rows leaves no room for entities, so neither the count nor the
        // entity search runs; for example, limit 20 with 20 rows returns at once.
        if (result.size() == limit) {
            return result;
        }
        // The total of stored rows matching the filter is needed to turn the page offset into an
        // offset into the entity list.
        long db_data_count = (long) rs.callSuper(DataSet.class, "count", new Object[]{filter});

        Integer entity_limit = limit;
        Integer entity_offset = 0;

        // On a partial page, entities start from the first one and fill the gap: limit 20 with 15
        // stored rows gives entity_limit 5 and offset 0. On an empty page the stored rows are used
        // up, so the offset moves back by the stored total: offset 40 with 25 stored rows gives
        // entity offset 15 with the full limit of 20. toIntExact throws ArithmeticException if the
        // difference leaves int range.
        if ((result.size() > 0) && (result.size() < limit)) {
            entity_limit = limit - result.size();
        } else {
            entity_offset = Math.toIntExact(offset - db_data_count);
        }

        // Entities are read with the translated filter and an empty order string.
        List<Map<String, Object>> entities = (List<Map<String, Object>>) rs.getMeta().get("iiot_thing_entity").search(entityFilter, Arrays.asList("name"), entity_limit, entity_offset, "");

        // Each entity becomes a row shaped like a stored API data set: its own id and name, plus
        // fixed data source, organization, group, endpoint, method and header values.
        for (Map<String, Object> entity : entities) {
            Map<String, Object> entityMap = new HashMap<String, Object>();
            entityMap.put("id", entity.get("id"));
            entityMap.put("type", "API");
            entityMap.put("name", entity.get("name"));
            entityMap.put("description", "");
            // Double-brace initialisation creates an anonymous HashMap subclass that holds the
            // label/value pair.
            Map<String, String> dsMap = new HashMap<String, String>() {{
                put("label", "本地数据源");
                put("value", "localhost_das");
            }};
            if (useDisplayForModel) {
                entityMap.put("dataSource", dsMap);
            } else {
                entityMap.put("dataSource", "localhost_das");
            }
            Map<String, String> orgMap = new HashMap<String, String>() {{
                put("label", "示例机构");
                put("value", "iiot_mi_organ");
            }};
            entityMap.put("organization", orgMap);
            Map<String, String> groupMap = new HashMap<String, String>() {{
                put("label", "IIOT");
                put("value", "iiot_mi_group");
            }};
            entityMap.put("group", groupMap);
            entityMap.put("stationAddress", "/api/root/rpc/service");
            entityMap.put("methodType", "POST");
            entityMap.put("header", "{\"Content-Type\":\"application/json;charset=utf-8\",\"Authorization\":\"Bearer YOUR_ACCESS_TOKEN\"}");
            // The request body template embeds the entity id as a filter value, while the
            // @keyWord, @pageSize and @currentPage tokens stay in the text unchanged here.
            String parameters = "{\n" +
                    "  \"id\": \"guid\",\n" +
                    "  \"jsonrpc\": \"2.0\",\n" +
                    "  \"method\": \"service\",\n" +
                    "  \"params\": {\n" +
                    "    \"args\": {\n" +
                    "      \"useDisplayForModel\": true,\n" +
                    "      \"order\": \"\",\n" +
                    "      \"filter\": [\n" +
                    "        [\n" +
                    "          \"entity_id\",\n" +
                    "          \"=\",\n" +
                    "          \"" + entity.get("id") + "\"\n" +
                    "        ],\n" +
                    "\t\t[\n" +
                    "           \"custom_property_id\",\"like\",\"%@keyWord%\"\n" +
                    "        ]\n" +
                    "      ],\n" +
                    "      \"limit\": @pageSize,\n" +
                    "      \"offset\": @currentPage,\n" +
                    "      \"properties\": [\n" +
                    "        \"basic_timeStr\",\n" +
                    "        \"name\",\n" +
                    "        \"custom_property_id\",\n" +
                    "        \"value\",\n" +
                    "        \"data_type\",\n" +
                    "        \"property_source\",\n" +
                    "        \"labels\",\n" +
                    "        \"description\"\n" +
                    "      ]\n" +
                    "    },\n" +
                    "    \"context\": {\n" +
                    "      \"uid\": \"\",\n" +
                    "      \"lang\": \"zh_CN\"\n" +
                    "    },\n" +
                    "    \"model\": \"iiot_thing_property\",\n" +
                    "    \"tag\": \"master\",\n" +
                    "    \"service\": \"search\",\n" +
                    "    \"app\": \"iiot_thing\"\n" +
                    "  }\n" +
                    "}";

            entityMap.put("requiredParameters", parameters);
            // dealFun is JavaScript text that parses resultData and copies each result.data item
            // into miData.data, with custom_property_id renamed to topic and data_type renamed to
            // type.
            String deal_func = "//ws#ws数据集//ws#\n" +
                    "let miData= {\n" +
                    "    success: true,\n" +
                    "    message: null,\n" +
                    "    data: []\n" +
                    "};\n" +
                    "let datas = JSON.parse(resultData);\n" +
                    "for(let i=0;i<datas.result.data.length;i++) {\n" +
                    "    let item = datas.result.data[i];\n" +
                    "    miData.data.push({\n" +
                    "id:item.id,\n" +
                    "name:item.name,\n" +
                    "description:item.description,\n" +
                    "topic:item.custom_property_id,\n" +
                    "type:item.data_type\n" +
                    "\n" +
                    "});\n" +
                    "}\n" +
                    "return miData;";
            entityMap.put("dealFun", deal_func);
            // Rows are appended to the list the parent returned, so stored rows keep their place
            // ahead of entities.
            result.add(entityMap);
        }
        return result;
    }

    /**
     * The whole batch is refused if any values map has an id starting with iiot_, and the check
     * runs before the parent creates anything.
     */
    public RecordSet create(RecordSet rs, List<Map<String, Object>> valuesList) {
        boolean exists = valuesList.stream().anyMatch(map -> map.containsKey("id") && ((String) map.get("id")).startsWith("iiot_"));
        if (exists) {
            throw new UserException("该IIOT生成数据不允许操作");
        }
        RecordSet result = (RecordSet) rs.callSuper(DataSet.class, "create", new Object[]{valuesList});
        return result;
    }

    /**
     * Applies the same iiot_ prefix check as create to a single values map before the parent
     * update runs.
     */
    public RecordSet update(RecordSet rs, Map<String, Object> values) {
        if (values.containsKey("id") && ((String) values.get("id")).startsWith("iiot_")) {
            throw new UserException("IIOT数据集不允许修改");
        }
        return (RecordSet) rs.callSuper(DataSet.class, "update", new Object[]{values});
    }

    /**
     * Data sets whose id starts with iiot_ get null instead of the parent's parsed parameter list.
     */
    public List<Map<String, Object>> parseParameter(RecordSet rs, Map<String, Object> dataSet) {
        if (dataSet.containsKey("id") && ((String) dataSet.get("id")).startsWith("iiot_")) {
            return null;
        }
        return (List<Map<String, Object>>) rs.callSuper(DataSet.class, "parseParameter", new Object[]{dataSet});
    }

    /**
     * Total is stored data sets plus entities matching the id and name conditions of the
     * filter; a type condition other than API excludes entities, as in search.
     */
    public long count(RecordSet rs, Filter filter) {
        Filter entityFilter = new Filter();
        if (filter != null) {
            for (Object filterOp : filter) {
                if (!(filterOp instanceof Filter.FilterOp)) {
                    continue;
                }
                Filter.FilterOp child = (Filter.FilterOp) filterOp;
                String field = child.getField().toString();
                if (field.equals("id") || field.equals("name")) {
                    // Unlike in search, id and name conditions are added as the original FilterOp
                    // objects rather than rebuilt with Filter.where.
                    entityFilter.add(child);
                }
                if (field.equals("type") && child.getOp().equals("=") && !child.getValue().equals("API")) {
                    entityFilter.and(Filter.where("id", "=", ""));
                }
            }
        }
        // The entity total comes from the entity model's count service, and the stored total comes
        // from the parent with the original filter.
        long entity_count = (long) rs.getMeta().get("iiot_thing_entity").call("count", new Object[]{entityFilter});

        long db_count = (long) rs.callSuper(DataSet.class, "count", new Object[]{filter});
        return db_count + entity_count;
    }

    /**
     * If the context has no designid, or no entity has the given name, the parent handles the
     * call; otherwise the method builds a websocket set that subscribes to that entity.
     */
    public Map<String, Object> getWebSocketSetInfoByName(RecordSet rs, String name) {

        Map<String, Object> context = rs.getMeta().getContext();

        if (!context.containsKey("designid")) {
            return (Map<String, Object>) rs.callSuper(DataSet.class, "getWebSocketSetInfoByName", new Object[]{name});
        }

        List<Map<String, Object>> entities = (List<Map<String, Object>>) rs.getMeta().get("iiot_thing_entity").call("search", new Object[]{Filter.equal("name", name), Arrays.asList("name"), 1, 0, ""});

        if (Objects.isNull(entities) || entities.isEmpty()) {
            return (Map<String, Object>) rs.callSuper(DataSet.class, "getWebSocketSetInfoByName", new Object[]{name});
        }

        String designid = (String) context.get("designid");
        // Resources whose id equals the designid supply the expressions that name which entity
        // properties the design uses.
        List<Map<String, Object>> resources = rs.getMeta().get("mi_ida_resource").search(Filter.equal("id", designid), Arrays.asList("expression", "name"), 0, 0, "");

        //key:entity name, value:property ids
        Map<String, Set<String>> temp_map = new LinkedHashMap<>();

        for (Map<String, Object> resource : resources) {
            String expression = (String) resource.get("expression");
            expression = StringUtils.isBlank(expression) ? "" : expression;
            // A plain expression is read as comma-separated items; one wrapped in braces is parsed
            // as a JSON object whose keys are joined with commas and read the same way, so only
            // the keys matter.
            if (!(expression.startsWith("{") && expression.endsWith("}"))) {
                extracted(temp_map, expression);
            } else {
                Map map = JSON.parseObject(expression, Map.class);
                String exp = String.join(",", map.keySet());
                extracted(temp_map, exp);
            }
        }

        Map<String, Object> result = new LinkedHashMap<>();

        //key:entity_id, value:property_id
        Map<String, Set<String>> entity_properties_map = new LinkedHashMap<>();
        Set<String> custom_property_ids = new HashSet<>();
        String entityId = null;
        if (!Objects.isNull(entities) && !entities.isEmpty()) {
            // Only the first matching entity is used, and its property ids are looked up under the
            // requested name because temp_map is keyed by entity name.
            Map<String, Object> entityMap = entities.get(0);
            entityId = (String) entityMap.get("id");
            // temp_map has no entry when no resource refers to this entity; an empty set is used
            // then.
            Set<String> property_ids = temp_map.getOrDefault(name, new HashSet<>());
            entity_properties_map.put(entityId, property_ids);
            custom_property_ids.addAll(property_ids);
        }

        // The Subscribe request uses the current time in milliseconds for both seq and ts.
        long ts = System.currentTimeMillis();
        Message subMsg = new Message();
        subMsg.seq = ts;
        subMsg.reporter = "smi";
        subMsg.ts = ts;
        subMsg.type = "Subscribe";
        subMsg.data = new Data();
        subMsg.data.dataType = "Request";
        subMsg.data.models = new ArrayList<>();
        // Each entity gets one valueChanged subscription with its property ids listed under key
        // "0"; here the map holds at most one entity.
        for (Map.Entry<String, Set<String>> entityMap : entity_properties_map.entrySet()) {
            Entity entity = new Entity();
            entity.id = entityMap.getKey();
            entity.mode = "entity";
            entity.subps = new HashMap<>();
            Map<String, ArrayList<String>> Properties = new HashMap<>();
            Properties.put("0", new ArrayList<>(entityMap.getValue()));
            entity.subps.put("valueChanged", Properties);
            subMsg.data.models.add(entity);
        }

        // The websocket source is the stored data source with id iiot_ws_datasource; if it is
        // missing, a UserException is thrown.
        List<Map<String, Object>> searchResult = rs.getMeta().get("mi_base_data_source").search(Filter.equal("id", "iiot_ws_datasource"), Arrays.asList("actualTimeType", "mqProperties", "clientId", "databaseName", "description", "type", "uri", "url", "vhost", "password", "isInStorage", "host", "name", "user"), 1, 0, "");
        if (!Objects.isNull(searchResult) && !searchResult.isEmpty()) {
            Map<String, Object> dataSourceMap = searchResult.get(0);
            String wsAddress = "";
            // The stored uri is replaced in the returned map by the entity's websocket address
            // from getIpAddressById.
            if (StringUtils.isNotBlank(entityId)) {
                wsAddress = (String) rs.getMeta().get("iiot_thing_entity").call("getIpAddressById", new Object[]{entityId, "websocket"});
                dataSourceMap.put("uri", wsAddress);
            }
            Map<String, Object> setMap = new LinkedHashMap<>();
            setMap.put("dataSource", dataSourceMap.get("id"));
            setMap.put("id", entityId);
            // The set name comes from the first design resource found.
            setMap.put("name", resources.get(0).get("name"));
            setMap.put("sendContent", JSONHelper.toJSONString(subMsg, true));
            setMap.put("pingContent", "{\"reporter\":\"iiot\",\"type\":\"Ping\"}");
            setMap.put("pongContent", "{\"reporter\":\"iiot\",\"type\":\"Pong\"}");
            // dealFun and bindFunction are JavaScript text; bindFunction returns the entity id as
            // a quoted string literal.
            String deal_func = generateText(entityId, custom_property_ids);
            setMap.put("dealFun", deal_func);
            setMap.put("bindFunction", String.format("return '%s'", entityId));
            result.put("websocketSet", setMap);
            result.put("websocketSource", dataSourceMap);
        } else {
            throw new UserException("缺少iot_ws数据源，请检查数据源");
        }
        return result;
    }

    /**
     * Adds entity-to-property pairs from items shaped like label:Entity.property; for example,
     * "t:Pump1.temp,p:Pump1.press" gives Pump1 -> {temp, press}. Blank items, items without a
     * colon and second segments that do not split into exactly two parts on dots are skipped, and
     * segments after a second colon are ignored.
     */
    private void extracted(Map<String, Set<String>> temp_map, String expression) {
        String[] exps = expression.split(",");
        for (String exp : exps) {
            if (StringUtils.isBlank(exp)) continue;
            String[] split = exp.split(":");
            if (split.length < 2) continue;
            String dataset = split[1];
            String[] dataset_split_result = dataset.split("\\.");
            if (dataset_split_result.length != 2) continue;
            String entityName = dataset_split_result[0];
            String propertyId = dataset_split_result[1];

            if (temp_map.containsKey(entityName)) {
                temp_map.get(entityName).add(propertyId);
            } else {
                Set<String> list = new HashSet<>();
                list.add(propertyId);
                temp_map.put(entityName, list);
            }
        }
    }

    /**
     * Returns a handler script that, for each model whose id equals entity_id, flattens the
     * item.ps groups into {key, value, time} rows in designData, skipping the qs key.
     */
    public String generateText(String entity_id, Set<String> custom_property_ids) {
        String dealFunc = "let { type,data,ts } = resultData\n" +
                "let miData = {\n" +
                "    success: true,\n" +
                "    message: null,\n" +
                "    data: [],\n" +
                "    designData: []\n" +
                "}\n" +
                "if(data !== null && data.models.length > 0){\n" +
                "    let arr = [];\n" +
                "    data.models.forEach(item => {\n" +
                "        if(item.id === '" + entity_id + "'){\n" +
                "            for (const key in item.ps) {\n" +
                "                for (const pskey in item.ps[key]) {\n" +
                "                    console.log(pskey)\n" +
                "                    if(pskey == 'qs') continue;\n" +
                "                    arr.push({key:pskey,value:item.ps[key][pskey],time:ts})\n" +
                "                }\n" +
                "            }\n" +
                "        }\n" +
                "    })\n" +
                "    miData.designData = [...arr];\n" +
                "}\n" +
                "return miData";

        return dealFunc;
    }

    /**
     * Builds a handler that emits one hasOwnProperty check per property id, so only the listed
     * properties reach designData; a HashSet input gives the checks no fixed order.
     */
    public String generateText1(String entity_id, Set<String> custom_property_ids) {
        StringBuilder sb = new StringBuilder();
        sb.append("let { type,data,ts } = resultData\n");
        sb.append("let miData = {\n");
        sb.append("    success: true,\n");
        sb.append("    message: null,\n");
        sb.append("    data: [],\n");
        sb.append("    designData: []\n");
        sb.append("}\n");
        sb.append("if(data !== null && data.models.length > 0){\n");
        sb.append("    let arr = [];\n");
        sb.append("    data.models.forEach(item => {\n");
        sb.append("        for (const key in item.ps) {\n");
        for (String property_id : custom_property_ids) {
            sb.append(String.format("            if(item.ps[key].hasOwnProperty('%s')){arr.push({key:'%s',value:item.ps[key]['%s'],time:ts})}\n", property_id, property_id, property_id));
        }
        sb.append("        }\n");
        sb.append("    })\n");
        sb.append("    miData.designData = [...arr];\n");
        sb.append("}\n");
        sb.append("return miData");

        return sb.toString();
    }
}
