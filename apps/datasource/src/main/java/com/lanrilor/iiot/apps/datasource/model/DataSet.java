/*
 * Extends the base data set model so that rows from iiot_thing_entity also show up as virtual data
 * sets of type "API", next to the data sets stored in the database, and so that websocket
 * subscription settings can be built for entities named in a design. search and count turn the
 * caller's filter into an entity filter and add entity rows after the stored rows; paging runs
 * through stored rows first, then entities. create, update and parseParameter refuse or skip ids
 * that start with "iiot_". The websocket methods read "designid" from the request context and
 * collect "Entity.property" references from that design's resource expressions through extracted.
 * For each matched entity they build a Subscribe message, pair it with the iiot_ws_datasource
 * record whose uri is set to the entity's websocket address, and attach the script from
 * generateText; any name without a matching entity falls back to the base implementation.
 */
package com.lanrilor.iiot.apps.datasource.model;

import com.alibaba.fastjson.JSON;
import com.lanrilor.iiot.apps.datasource.common.message.Data;
import com.lanrilor.iiot.apps.datasource.common.message.Entity;
import com.lanrilor.iiot.apps.datasource.common.message.JSONHelper;
import com.lanrilor.iiot.apps.datasource.common.message.Message;
import com.lanrilor.snest.engine.container.Meta;
import com.lanrilor.snest.engine.context.BaseContextHandler;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.exception.AppException;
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
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SDK.Model(name = "mi_base_data_set", parent = "mi_base_data_set")
public class DataSet extends Model {

	/**
	 * Used only by getWebSocketSetInfoByNames2, to log a name whose lookup threw.
	 */
	private static final Logger logger = LoggerFactory.getLogger(DataSet.class);

	/**
	 * 查询所有的topic，包括IIOT实体生成的API数据集
	 */
	@SuppressWarnings("unchecked")
	public List<Map<String, Object>> search(RecordSet rs, Filter filter, List<String> properties, Integer limit, Integer offset, String order) {
		// Read from the request arguments; it becomes true only when the argument is present and
		// true, and any other value keeps the plain-string form of dataSource below.
		Boolean useDisplayForModel = false;
		if (rs.getMeta().getArguments().get("useDisplayForModel") != null && (Boolean) rs.getMeta().getArguments().get("useDisplayForModel")) {
			useDisplayForModel = (Boolean) rs.getMeta().getArguments().get("useDisplayForModel");
		}
		// Filter for the iiot_thing_entity query. Only conditions on id or name carry over;
		// conditions on any other field are not applied to entities.
		Filter entityFilter = new Filter();
		if (filter != null) {
			// Entries that are not FilterOp are skipped, so only top-level simple conditions can
			// shape the entity query; the original filter still goes unchanged to the stored-row
			// search.
			for (Object filterOp : filter) {
				if (!(filterOp instanceof Filter.FilterOp)) {
					continue;
				}
				Filter.FilterOp child = (Filter.FilterOp) filterOp;
				String field = child.getField().toString();
				Object value = child.getValue();
				String op = child.getOp();
				if (field.equals("id") || field.equals("name")) {
					// Each id or name condition is rebuilt with the same op and value and ANDed,
					// so several such conditions must all hold for an entity.
					entityFilter.and(Filter.where(field, op, value));
				} else if (field.equals("type") && op.equals("=") && !value.equals("API")) {
					//filter过滤数据集类型不是API时候，直接返回空数据
					entityFilter.and(Filter.where("id", "=", ""));
				} else if(field.equals("aiQuery")) {
					// An aiQuery condition gets the same id = "" condition as a non-API type
					// filter, so entities are handled as in the branch above.
					entityFilter.and(Filter.where("id", "=", ""));
				}

			}
		}

		// A limit of 0 is read as a page of 1000, which the size check and entity limit below then
		// use; limit and offset must be non-null because they are unboxed.
		if (limit == 0) {
			limit = 1000;
		}

		// Stored data sets are fetched first with the caller's filter, offset and order. Entity
		// rows are later appended to this same returned list.
		List<Map<String, Object>> result = (List<Map<String, Object>>) rs.callSuper(DataSet.class, "search",
				filter, properties, limit, offset, order);

		// A full page means stored rows alone fill it, so no entities are fetched and no count is
		// needed.
		if (result.size() == limit) {
			return result;
		}
		// Count of stored rows for the same filter, used to find where the offset falls inside the
		// entity list.
		long db_data_count = (long) rs.callSuper(DataSet.class, "count", filter);

		// Worked example with limit 10 and 25 stored rows: offset 20 returns 5 stored rows, so
		// entity_limit is 5 and entity_offset is 0; offset 30 returns none, so entity_limit stays
		// 10 and entity_offset is 30 - 25 = 5.
		Integer entity_limit = limit;
		Integer entity_offset = 0;
		if (result.size() > 0 && result.size() < limit) {
			entity_limit = limit - result.size();
		} else {
			// Math.toIntExact throws ArithmeticException if the difference does not fit in an int.
			entity_offset = Math.toIntExact(offset - db_data_count);
		}
		// Entities are fetched with the translated filter and the computed window, with an empty
		// order; each row's id and name are copied into the data set row below.
		List<Map<String, Object>> entities = rs.getMeta().get("iiot_thing_entity").search(entityFilter, Arrays.asList("name"), entity_limit, entity_offset, "");
		for (Map<String, Object> entity : entities) {
			// Every entity becomes an API data set with the same fixed data source, organization,
			// group, endpoint and header; only id, name and the entity id inside the request
			// template differ.
			Map<String, Object> entityMap = new HashMap<>();
			entityMap.put("id", entity.get("id"));
			entityMap.put("type", "API");
			entityMap.put("name", entity.get("name"));
			entityMap.put("description", "");
			// Double-brace initialisation: each loop pass creates a new anonymous HashMap subclass
			// instance.
			Map<String, String> dsMap = new HashMap<String, String>() {{
				put("label", "本地数据源");
				put("value", "localhost_das");
			}};
			// With useDisplayForModel the data source is given as a label/value pair, otherwise as
			// its value alone; organization and group always use the pair form.
			if (useDisplayForModel) {
				entityMap.put("dataSource", dsMap);
			} else {
				entityMap.put("dataSource", "localhost_das");
			}
			Map<String, String> orgMap = new HashMap<String, String>() {{
				put("label", "示例组织");
				put("value", "iiot_mi_organ");
			}};
			entityMap.put("organization", orgMap);
			Map<String, String> groupMap = new HashMap<String, String>() {{
				put("label", "IIOT");
				put("value", "iiot_mi_group");
			}};
			entityMap.put("group", groupMap);
			// These fields, with header, describe the HTTP call a client makes to fetch this data
			// set's rows.
			entityMap.put("stationAddress", "/api/root/rpc/service");
			entityMap.put("methodType", "POST");
			entityMap.put("header", "{\"Content-Type\":\"application/json;charset=utf-8\",\"Authorization\":\"Bearer YOUR_ACCESS_TOKEN\"}");
			// A JSON-RPC 2.0 request template that calls search on iiot_thing_property, filtered
			// to this entity's id and a custom_property_id LIKE pattern. @keyWord, @pageSize and
			// @currentPage stay as literal tokens in the text.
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
			// A JavaScript body that parses resultData as the raw response text and maps each
			// result.data item to {id, name, description, topic, type}, with topic from
			// custom_property_id and type from data_type, inside a success envelope.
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
			// Appended after the stored rows, so a page can hold both: stored rows first, then
			// entity rows.
			result.add(entityMap);
		}
		return result;

	}

	/**
	 * 创建数据集，IIOT生成的数据集（id以iiot_开头）不允许创建
	 */
	@SuppressWarnings("unchecked")
	public RecordSet create(RecordSet rs, List<Map<String, Object>> valuesList) {
		// One id starting with "iiot_" in any row rejects the whole batch before anything is
		// created. Id values must be Strings because of the cast.
		boolean exists = valuesList.stream().anyMatch(map -> map.containsKey("id") && ((String) map.get("id")).startsWith("iiot_"));
		if (exists) {
			throw new AppException("该IIOT生成数据不允许操作");
		}
		// Rows without an iiot_ id go to the base create unchanged.
		return (RecordSet) rs.callSuper(DataSet.class, "create", valuesList);

	}

	/**
	 * Rejects values whose id starts with "iiot_". Values without an id key pass straight to the
	 * base update.
	 */
	@SuppressWarnings("unchecked")
	public RecordSet update(RecordSet rs, Map<String, Object> values) {
		if (values.containsKey("id") && ((String) values.get("id")).startsWith("iiot_")) {
			throw new AppException("IIOT数据集不允许修改");
		}
		return (RecordSet) rs.callSuper(DataSet.class, "update", values);
	}

	/**
	 * For iiot_ data sets this returns null, not an empty list, and the base parser is never
	 * called.
	 */
	@SuppressWarnings("unchecked")
	public List<Map<String, Object>> parseParameter(RecordSet rs, Map<String, Object> dataSet) {
		if (dataSet.containsKey("id") && ((String) dataSet.get("id")).startsWith("iiot_")) {
			return null;
		}
		return (List<Map<String, Object>>) rs.callSuper(DataSet.class, "parseParameter", dataSet);
	}

	/**
	 * Uses the same filter translation as search, so the total equals the stored rows plus the
	 * entities that search pages through.
	 */
	@SuppressWarnings("unchecked")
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
					// The original FilterOp is added as it stands, keeping its op and value.
					entityFilter.add(child);
				} else if ((field.equals("type") && child.getOp().equals("=") && !child.getValue().equals("API")) || field.equals("aiQuery")) {
					// Entities are excluded here as in search.
					entityFilter.and(Filter.where("id", "=", ""));
				}
			}
		}
		long entity_count = (long) rs.getMeta().get("iiot_thing_entity").call("count", entityFilter);
		long db_count = (long) rs.callSuper(DataSet.class, "count", filter);
		// Example: 25 stored rows and 7 matching entities give 32, and search serves the 25 stored
		// rows first, then the 7 entities.
		return db_count + entity_count;
	}

	/**
	 * Batch form of getWebSocketSetInfoByName. It runs one entity search for all names and one
	 * address lookup for all matched ids, then builds one result per entity, keyed by entity name.
	 */
	@SDK.MethodService(description = "getWebSocketSetInfoByNames")
	public Map<String, Map<String, Object>> getWebSocketSetInfoByNames(RecordSet rs, List<String> names) {
		Map<String, Object> context = rs.getMeta().getContext();
		//Name 对应的 result
		Map<String, Map<String, Object>> result = new HashMap<>();
		// Without a design id, each name goes through the single-name method, which then falls
		// back to the base implementation.
		if (!context.containsKey("designid")) {
			for (String name : names) {
				Map<String, Object> info = this.getWebSocketSetInfoByName(rs, name);
				result.put(name, info);
			}
			return result;
		}
		//批量检索IIOT实体
		List<Map<String, Object>> entities = (List<Map<String, Object>>) rs.getMeta()
				.get("iiot_thing_entity")
				.call("search", Filter.in("name", names),
						Arrays.asList("name"),
						names.size(),
						0,
						"");
		// Matched entity rows, in the order of names. Unmatched names are answered right away from
		// the base method.
		List<Map<String, Object>> iotEntityMapList = new ArrayList<>();

		for (String name : names) {
			// An empty entity search sends every name to the base method.
			if (CollectionUtils.isEmpty(entities)) {
				Map<String, Object> superResult = (Map<String, Object>) rs.callSuper(DataSet.class, "getWebSocketSetInfoByName", name);
				result.put(name, superResult);
				continue;
			}
			// The search is limited to names.size() rows; the first row whose name equals the
			// requested name is used.
			Optional<Map<String, Object>> optionalMap = entities.stream().filter(u -> name.equals(u.get("name"))).findFirst();

			if (!optionalMap.isPresent()) {
				Map<String, Object> superResult = (Map<String, Object>) rs.callSuper(DataSet.class, "getWebSocketSetInfoByName", name);
				result.put(name, superResult);
				continue;
			}

			iotEntityMapList.add(optionalMap.get());
		}

		// The shared websocket data source. It is required even when every name fell back, so if
		// it is missing the whole call fails.
		List<Map<String, Object>> searchResult = rs.getMeta().get("mi_base_data_source")
				.search(Filter.equal("id", "iiot_ws_datasource"),
						Arrays.asList("actualTimeType", "mqProperties",
								"clientId", "databaseName",
								"description", "type",
								"uri", "url",
								"vhost", "password",
								"isInStorage", "host",
								"name", "user"), 1, 0, "");
		if (Objects.isNull(searchResult) || searchResult.isEmpty()) {
			throw new AppException("缺少iot_ws数据源，请检查数据源");
		}
		String designid = (String) context.get("designid");
		// Resources whose id equals the design id. The first one's name is used as every set's
		// name, so at least one must exist once any entity has matched.
		List<Map<String, Object>> resources = rs.getMeta().get("mi_ida_resource")
				.search(Filter.equal("id", designid), Arrays.asList("expression", "name"), 0, 0, "");

		// Maps each entity name to the property ids referenced across all of the design's
		// expressions; extracted accumulates into it.
		Map<String, Set<String>> temp_map = new LinkedHashMap<>();
		for (Map<String, Object> resource : resources) {
			String expression = (String) resource.get("expression");
			expression = StringUtils.isBlank(expression) ? "" : expression;
			// A brace-wrapped expression is parsed as a JSON object and only its keys are used,
			// joined by commas into the form extracted reads. For example, {"x:Pump.temp":1}
			// yields "x:Pump.temp".
			if (expression.startsWith("{") && expression.endsWith("}")) {
				Map map = JSON.parseObject(expression, Map.class);
				String exp = String.join(",", map.keySet());
				extracted(temp_map, exp);
			} else {
				extracted(temp_map, expression);
			}
		}
		// getIpAddressByIds returns a map from address to entity ids; the loop below reads it that
		// way.
		List<String> entityIds = iotEntityMapList.stream().map(u -> (String) u.get("id")).collect(Collectors.toList());
		Map<String, List<String>> ip2EntityIds = (Map<String, List<String>>) rs.getMeta()
				.get("iiot_thing_entity")
				.call("getIpAddressByIds",
						entityIds, "websocket");
		//数据集：实体ID 对应的 topic列表
		//实体ID 对应topic列表
		for (Map<String, Object> entityMap : iotEntityMapList) {
			Map<String, Object> tempResult = new LinkedHashMap<>();
			Map<String, Set<String>> entity_properties_map = new LinkedHashMap<>();
			Set<String> custom_property_ids = new HashSet<>();
			String entityId = (String) entityMap.get("id");
			String entityName = (String) entityMap.get("name");
			// When no expression mentions this entity, temp_map has no entry; an empty set is used
			// then.
			Set<String> property_ids = temp_map.getOrDefault(entityName, new HashSet<>());
			entity_properties_map.put(entityId, property_ids);
			custom_property_ids.addAll(property_ids);

			// seq and ts share one millisecond clock reading.
			long ts = System.currentTimeMillis();
			Message subMsg = new Message();
			subMsg.seq = ts;
			subMsg.reporter = "smi";
			subMsg.ts = ts;
			subMsg.type = "Subscribe";
			subMsg.data = new Data();
			subMsg.data.dataType = "Request";
			subMsg.data.models = new ArrayList<Entity>();

			// entity_properties_map holds exactly one entry here. So models gets one Entity whose
			// subps maps "valueChanged" to {"0": property ids}, listed in HashSet order.
			for (Map.Entry<String, Set<String>> entityMapEntry : entity_properties_map.entrySet()) {
				Entity entity = new Entity();
				entity.id = entityMapEntry.getKey();
				entity.mode = "entity";
				entity.subps = new HashMap<>();

				Map<String, ArrayList<String>> Properties = new HashMap<>();
				Properties.put("0", new ArrayList(entityMapEntry.getValue()));
				entity.subps.put("valueChanged", Properties);
				subMsg.data.models.add(entity);
			}
			Map<String, Object> originalMap = searchResult.get(0);
			// The record is copied per entity, so writing uri does not touch the searched row or
			// any other entity's result.
			Map<String, Object> dataSourceMap = new HashMap<>(originalMap);
			//获取uri
			for (Map.Entry<String, List<String>> entry : ip2EntityIds.entrySet()) {
				if (entry.getValue().contains(entityId)) {
					dataSourceMap.put("uri", entry.getKey());
					break;
				}
			}

			// Each set needs the data source id, the entity id, the first resource's name, the
			// subscribe message as JSON, fixed ping and pong texts, the dealFun script, and a bind
			// function.
			Map<String, Object> setMap = new LinkedHashMap<>();
			//websocketsource ID
			setMap.put("dataSource", dataSourceMap.get("id"));
			//entity ID
			setMap.put("id", entityId);
			//resource Name
			setMap.put("name", resources.get(0).get("name"));
			//发送内容
			setMap.put("sendContent", JSONHelper.toJSONString(subMsg, true));
			setMap.put("pingContent", "{\"reporter\":\"iiot\",\"type\":\"Ping\"}");
			setMap.put("pongContent", "{\"reporter\":\"iiot\",\"type\":\"Pong\"}");
			String deal_func = generateText(entityId, custom_property_ids);
			setMap.put("dealFun", deal_func);
			// A JavaScript body that returns the entity id as a quoted literal.
			setMap.put("bindFunction", String.format("return '%s'", entityId));

			tempResult.put("websocketSet", setMap);
			tempResult.put("websocketSource", dataSourceMap);

			//将结果集放入map中
			result.put(entityName, tempResult);
		}
		// Holds base results for unmatched names and built results for matched entities, each
		// under its name.
		return result;

	}

	/**
	 * Looks up each name in parallel through getWebSocketSetInfoByName. Each task gets a fresh
	 * Meta bound to its thread and flushed on success. A name whose lookup throws is logged and
	 * left out of the result.
	 */
	@SDK.MethodService(description = "getWebSocketSetInfoByNames2")
	public Map<String, Map<String, Object>> getWebSocketSetInfoByNames2(RecordSet rs, List<String> names) {
		// A ConcurrentHashMap because worker threads write to it at the same time; it rejects null
		// values, so a null single-name result throws, which is caught and logged.
		Map<String, Map<String, Object>> result = new ConcurrentHashMap<>();
		names.stream().parallel().forEach(name -> {

			Meta meta = rs.getMeta().createNewMeta();
			try {
				// Bound before the call and removed in finally. Parallel streams run on pooled
				// threads, so a Meta left bound would remain for the next task on that thread.
				BaseContextHandler.setMeta(meta);
				result.put(name, this.getWebSocketSetInfoByName(rs, name));
				meta.flush();

			} catch (Exception ex) {
				logger.error("getWebSocketSetInfoByName 发生异常，参数:{}", name, ex);
			} finally {
				if (meta != null) {
					// The Meta is closed whether the name succeeded or failed; only successful
					// names are flushed.
					meta.close();
				}
				BaseContextHandler.remove();
			}
		});

		return result;
	}

	/**
	 * Follows the same steps as getWebSocketSetInfoByNames: fall back without a design id, batch
	 * the entity search, then build one websocket set per matched entity.
	 */
	@SDK.MethodService(description = "getWebSocketSetInfoByNames1")
	public Map<String, Map<String, Object>> getWebSocketSetInfoByNames1(RecordSet rs, List<String> names) {
		Map<String, Object> context = rs.getMeta().getContext();
		//Name 对应的 result
		Map<String, Map<String, Object>> result = new HashMap<>();
		if (!context.containsKey("designid")) {
			for (String name : names) {
				Map<String, Object> info = this.getWebSocketSetInfoByName(rs, name);
				result.put(name, info);
			}
			return result;
		}
		//批量检索IIOT实体
		List<Map<String, Object>> entities = (List<Map<String, Object>>) rs.getMeta()
				.get("iiot_thing_entity")
				.call("search", Filter.in("name", names),
						Arrays.asList("name"),
						names.size(),
						0,
						"");
		List<Map<String, Object>> iotEntityMapList = new ArrayList<>();

		for (String name : names) {
			// An empty entity search answers the name from the base method.
			if (CollectionUtils.isEmpty(entities)) {
				Map<String, Object> superResult = (Map<String, Object>) rs.callSuper(DataSet.class, "getWebSocketSetInfoByName", name);
				result.put(name, superResult);
			}
			Optional<Map<String, Object>> optionalMap = entities.stream().filter(u -> name.equals(u.get("name"))).findFirst();

			// A name with no matching entity is answered by the base method and skipped.
			if (!optionalMap.isPresent()) {
				Map<String, Object> superResult = (Map<String, Object>) rs.callSuper(DataSet.class, "getWebSocketSetInfoByName", name);
				result.put(name, superResult);
				continue;
			}

			iotEntityMapList.add(optionalMap.get());
		}

		List<Map<String, Object>> searchResult = rs.getMeta().get("mi_base_data_source")
				.search(Filter.equal("id", "iiot_ws_datasource"),
						Arrays.asList("actualTimeType", "mqProperties",
								"clientId", "databaseName",
								"description", "type",
								"uri", "url",
								"vhost", "password",
								"isInStorage", "host",
								"name", "user"), 1, 0, "");
		if (Objects.isNull(searchResult) || searchResult.isEmpty()) {
			throw new AppException("缺少iot_ws数据源，请检查数据源");
		}
		String designid = (String) context.get("designid");
		List<Map<String, Object>> resources = rs.getMeta().get("mi_ida_resource")
				.search(Filter.equal("id", designid), Arrays.asList("expression", "name"), 0, 0, "");

		// Entity name to the property ids referenced in the design's expressions, filled by
		// extracted.
		Map<String, Set<String>> temp_map = new LinkedHashMap<>();
		for (Map<String, Object> resource : resources) {
			String expression = (String) resource.get("expression");
			expression = StringUtils.isBlank(expression) ? "" : expression;
			if (expression.startsWith("{") && expression.endsWith("}")) {
				Map map = JSON.parseObject(expression, Map.class);
				String exp = String.join(",", map.keySet());
				extracted(temp_map, exp);
			} else {
				extracted(temp_map, expression);
			}
		}
		List<String> entityIds = iotEntityMapList.stream().map(u -> (String) u.get("id")).collect(Collectors.toList());
		// Same as the first batch method.
		Map<String, List<String>> ip2EntityIds = (Map<String, List<String>>) rs.getMeta()
				.get("iiot_thing_entity")
				.call("getIpAddressByIds",
						entityIds, "websocket");
		//数据集：实体ID 对应的 topic列表
		//实体ID 对应topic列表
		for (Map<String, Object> entityMap : iotEntityMapList) {
			Map<String, Object> tempResult = new LinkedHashMap<>();
			Map<String, Set<String>> entity_properties_map = new LinkedHashMap<>();
			Set<String> custom_property_ids = new HashSet<>();
			String entityId = (String) entityMap.get("id");
			String entityName = (String) entityMap.get("name");
			Set<String> property_ids = temp_map.getOrDefault(entityName, new HashSet<>());
			entity_properties_map.put(entityId, property_ids);
			custom_property_ids.addAll(property_ids);

			long ts = System.currentTimeMillis();
			Message subMsg = new Message();
			subMsg.seq = ts;
			subMsg.reporter = "smi";
			subMsg.ts = ts;
			subMsg.type = "Subscribe";
			subMsg.data = new Data();
			subMsg.data.dataType = "Request";
			subMsg.data.models = new ArrayList<Entity>();

			for (Map.Entry<String, Set<String>> entityMapEntry : entity_properties_map.entrySet()) {
				Entity entity = new Entity();
				entity.id = entityMapEntry.getKey();
				entity.mode = "entity";
				entity.subps = new HashMap<>();

				Map<String, ArrayList<String>> Properties = new HashMap<>();
				Properties.put("0", new ArrayList(entityMapEntry.getValue()));
				entity.subps.put("valueChanged", Properties);
				subMsg.data.models.add(entity);
			}
			Map<String, Object> originalMap = searchResult.get(0);
			// Copied per entity so that each entity's uri stays separate.
			Map<String, Object> dataSourceMap = new HashMap<>(originalMap);
			//获取uri
			for (Map.Entry<String, List<String>> entry : ip2EntityIds.entrySet()) {
				if (entry.getValue().contains(entityId)) {
					dataSourceMap.put("uri", entry.getKey());
					break;
				}
			}

			Map<String, Object> setMap = new LinkedHashMap<>();
			//websocketsource ID
			setMap.put("dataSource", dataSourceMap.get("id"));
			//entity ID
			setMap.put("id", entityId);
			//resource Name
			setMap.put("name", resources.get(0).get("name"));
			//发送内容
			setMap.put("sendContent", JSONHelper.toJSONString(subMsg, true));
			setMap.put("pingContent", "{\"reporter\":\"iiot\",\"type\":\"Ping\"}");
			setMap.put("pongContent", "{\"reporter\":\"iiot\",\"type\":\"Pong\"}");
			String deal_func = generateText(entityId, custom_property_ids);
			setMap.put("dealFun", deal_func);
			// A JavaScript body that returns the entity id literal.
			setMap.put("bindFunction", String.format("return '%s'", entityId));

			tempResult.put("websocketSet", setMap);
			tempResult.put("websocketSource", dataSourceMap);

			//将结果集放入map中
			result.put(entityName, tempResult);
		}
		return result;

	}

	/**
	 * Builds the websocket set for one name. It falls back to the base method when there is no
	 * design id or no entity with that exact name; otherwise it subscribes to the properties the
	 * design references for that entity.
	 */
	public Map<String, Object> getWebSocketSetInfoByName(RecordSet rs, String name) {
		Map<String, Object> context = rs.getMeta().getContext();
		if (!context.containsKey("designid")) {
			return (Map<String, Object>) rs.callSuper(DataSet.class, "getWebSocketSetInfoByName", name);
		}
		// Limited to one row, so only the first entity with this name is considered.
		List<Map<String, Object>> entities = (List<Map<String, Object>>) rs.getMeta()
				.get("iiot_thing_entity")
				.call("search", Filter.equal("name", name),
						Arrays.asList("name"),
						1,
						0,
						"");
		if (Objects.isNull(entities) || entities.isEmpty()) {
			return (Map<String, Object>) rs.callSuper(DataSet.class, "getWebSocketSetInfoByName", name);
		}
		String designid = (String) context.get("designid");
		// The first resource's name becomes the set's name, so at least one resource must exist
		// for the design id.
		List<Map<String, Object>> resources = rs.getMeta().get("mi_ida_resource")
				.search(Filter.equal("id", designid), Arrays.asList("expression", "name"), 0, 0, "");

		Map<String, Set<String>> temp_map = new LinkedHashMap<>();
		for (Map<String, Object> resource : resources) {
			String expression = (String) resource.get("expression");
			expression = StringUtils.isBlank(expression) ? "" : expression;
			if (expression.startsWith("{") && expression.endsWith("}")) {
				Map map = JSON.parseObject(expression, Map.class);
				String exp = String.join(",", map.keySet());
				extracted(temp_map, exp);
			} else {
				extracted(temp_map, expression);
			}
		}
		//数据集：实体ID 对应的 topic列表
		Map<String, Object> result = new LinkedHashMap<>();
		//实体ID 对应topic列表
		Map<String, Set<String>> entity_properties_map = new LinkedHashMap<>();
		Set<String> custom_property_ids = new HashSet<>();
		String entityId = null;
		// entities is non-empty here because of the return above, so entityId comes from its
		// single row.
		if (!Objects.isNull(entities) && !entities.isEmpty()) {
			Map<String, Object> entityMap = entities.get(0);
			entityId = (String) entityMap.get("id");
			// When no expression names this entity, temp_map has no entry; an empty set is used
			// then.
			Set<String> property_ids = temp_map.getOrDefault(name, new HashSet<>());
			entity_properties_map.put(entityId, property_ids);
			custom_property_ids.addAll(property_ids);
		}

		long ts = System.currentTimeMillis();
		// The subscribe message has one Entity for the matched id, with the design's property ids
		// under "valueChanged" and key "0".
		Message subMsg = new Message();
		subMsg.seq = ts;
		subMsg.reporter = "smi";
		subMsg.ts = ts;
		subMsg.type = "Subscribe";
		subMsg.data = new Data();
		subMsg.data.dataType = "Request";
		subMsg.data.models = new ArrayList<Entity>();

		for (Map.Entry<String, Set<String>> entityMap : entity_properties_map.entrySet()) {
			Entity entity = new Entity();
			entity.id = entityMap.getKey();
			entity.mode = "entity";
			entity.subps = new HashMap<>();

			Map<String, ArrayList<String>> Properties = new HashMap<>();
			Properties.put("0", new ArrayList(entityMap.getValue()));
			entity.subps.put("valueChanged", Properties);
			subMsg.data.models.add(entity);
		}

		List<Map<String, Object>> searchResult = rs.getMeta().get("mi_base_data_source")
				.search(Filter.equal("id", "iiot_ws_datasource"),
						Arrays.asList("actualTimeType", "mqProperties",
								"clientId", "databaseName",
								"description", "type",
								"uri", "url",
								"vhost", "password",
								"isInStorage", "host",
								"name", "user"), 1, 0, "");
		if (Objects.isNull(searchResult) || searchResult.isEmpty()) {
			throw new AppException("缺少iot_ws数据源，请检查数据源");
		}
		// Not copied: uri is written into the searched row itself, and that row is returned as
		// websocketSource.
		Map<String, Object> dataSourceMap = searchResult.get(0);
		String wsAddress = "";
		// A blank entityId leaves the stored uri in place.
		if (StringUtils.isNotBlank(entityId)) {
			// Single-address lookup by entity id over the "websocket" channel; the result replaces
			// uri.
			wsAddress = (String) rs.getMeta().get("iiot_thing_entity").call("getIpAddressById", entityId, "websocket");
			dataSourceMap.put("uri", wsAddress);
		}

		Map<String, Object> setMap = new LinkedHashMap<>();
		//websocketsource ID
		setMap.put("dataSource", dataSourceMap.get("id"));
		//entity ID
		setMap.put("id", entityId);
		//resource Name
		setMap.put("name", resources.get(0).get("name"));
		//发送内容
		setMap.put("sendContent", JSONHelper.toJSONString(subMsg, true));
		setMap.put("pingContent", "{\"reporter\":\"iiot\",\"type\":\"Ping\"}");
		setMap.put("pongContent", "{\"reporter\":\"iiot\",\"type\":\"Pong\"}");
		// The script filters incoming models by this entity id.
		String deal_func = generateText(entityId, custom_property_ids);
		setMap.put("dealFun", deal_func);
		// A JavaScript body that returns the entity id literal; for a null id, String.format
		// writes "null".
		setMap.put("bindFunction", String.format("return '%s'", entityId));

		result.put("websocketSet", setMap);
		result.put("websocketSource", dataSourceMap);

		return result;
	}

	/**
	 * Parses comma-separated "prefix:Entity.property" items into temp_map, adding to existing
	 * sets. Example: "a:Pump.temp,b:Pump.speed,c:Valve.open" adds {Pump:[temp, speed],
	 * Valve:[open]}. A repeated property collapses into its set.
	 */
	private void extracted(Map<String, Set<String>> temp_map, String expression) {
		String[] exps = expression.split(",");
		for (String exp : exps) {
			if (StringUtils.isBlank(exp)) {
				continue;
			}
			// Only the part after the first colon is used; anything after a second colon is
			// ignored.
			String[] split = exp.split(":");
			if (split.length < 2) {
				continue;
			}
			String dataset = split[1];
			// The part must split into exactly two pieces on ".", so "Pump" and "Pump.temp.max"
			// are skipped. String.split drops a trailing empty piece, so "Pump." is skipped too.
			String[] dataset_split_result = dataset.split("\\.");
			if (dataset_split_result.length != 2) {
				continue;
			}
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
	 * Returns a JavaScript body that destructures {type, data, ts} from resultData. For models
	 * whose id equals entity_id, it pushes every key in each ps group, except "qs", into
	 * designData as {key, value, time: ts}. The entity id is inserted between single quotes.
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
	 * Builds the script from the given property ids instead of matching the entity id. For every
	 * model and every ps group, each listed property present is pushed as {key, value, time: ts}.
	 * With {temp}, one hasOwnProperty('temp') check is emitted; an empty set emits no checks, so
	 * designData stays empty.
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
			// One line per property id, with the id placed in three spots; lines follow the set's
			// iteration order.
			sb.append(String.format("            if(item.ps[key].hasOwnProperty('%s')){arr.push({key:'%s',value:item.ps[key]['%s'],time:ts})}\n", property_id, property_id, property_id));
		}

		sb.append("        }\n");
		sb.append("    })\n");
		sb.append("    miData.designData = [...arr];\n");
		sb.append("}\n");
		sb.append("return miData");

		// The closing braces and return match the fixed opening lines above, so the script stays
		// balanced for any number of property ids.
		return sb.toString();
	}

}
