/*
 * Keeps binding rules whose two user scripts, one for entity binding and one for property binding,
 * live as records in iiot_program_user_program, linked to the rule by entity_program_id and
 * property_program_id. create, update and delete create, rewrite or remove those program records
 * alongside the rule, and the script text is computed back on read from the linked program's
 * content. execute takes one rule and a smdc_id and finds the edge project. Depending on type, it
 * loads IO tags or engine tags and runs the entity script before the property script. For IO the
 * order matters: the entity step writes the new thing_entity into the in-memory tag maps that the
 * property step then reads. If the entity step throws, the entity script is run through the
 * property step instead, and the regular property step is skipped.
 */
package com.lanrilor.iiot.apps.edgeproject.model;

import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.exception.AppException;
import com.lanrilor.snest.engine.exception.ArgumentNullException;
import com.lanrilor.snest.engine.model.Bool;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.Property;
import com.lanrilor.snest.sdk.SDK;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SDK.Model(name = "iiot_edgesync_binding_rule", displayName = "绑定规则")
public class BindingRule extends Model {

    static Property name = Property.String().displayName("规则名称").isRequired();

    /**
     * 绑定代码id
     */
    static Property entity_program_id = Property.String().displayName("实体绑定脚本ID");

    /**
     * 属性绑定代码id
     */
    static Property property_program_id = Property.String().displayName("属性绑定脚本ID");

    /**
     * type类型，桥接的绑定规则和tag的绑定规则不一样
     */
    static Property type = Property.Enum().displayName("类型").isRequired().values(new HashMap<String, String>() {
        {
            // Only these two keys select a branch in execute; a rule stored with any other type
            // makes execute bind nothing and still return true.
            put("io", "io");
            put("tag", "tag");
        }
    });

    static Property desc = Property.String().displayName("描述");

    /**
     * 绑定实例
     */
    static Property use_entity_program = Property.Boolean().displayName("启用绑定实体脚本").defaultValue(false);

    /**
     * 绑定属性
     */
    static Property use_property_program = Property.Boolean().displayName("启用绑定属性脚本").defaultValue(false);

    /**
     * Not stored on the rule: on read, get_entity_program_script fills it from the linked program,
     * and on create or update the text given here becomes or rewrites a program record.
     */
    static Property entity_program_script = Property.String().displayName("实体绑定脚本").isStore(Bool.False)
            .computeMethod("get_entity_program_script");

    /**
     * Not stored on the rule; computed by get_property_program_script from property_program_id,
     * and turned into a program record by create and update just like the entity script.
     */
    static Property property_program_script = Property.String().displayName("属性绑定脚本").isStore(Bool.False)
            .computeMethod("get_property_program_script");

    /**
     * Used by bindIO and bindTag to report an entity-step failure before they fall back to the
     * property step.
     */
    private static final Logger logger = LoggerFactory.getLogger(BindingRule.class);

    /**
     * Computed value for entity_program_script: a blank id gives "", otherwise the content of the
     * first program row with that id is returned, and "" is returned when no row matches, for
     * example after the program record was removed.
     */
    public String get_entity_program_script(RecordSet rs, String propertyName) {
        String entityProgramId = rs.getStr("entity_program_id");
        if (StringUtils.isBlank(entityProgramId)) {
            return "";
        }

        RecordSet program_rs = rs.getMeta().get("iiot_program_user_program");

        // Only the content column is requested, and the arguments 1 and 0 keep this to a single
        // row, as the id identifies one program.
        List<Map<String, Object>> result = program_rs.search(Filter.equal("id", entityProgramId),
                Arrays.asList("content"), 1, 0, "");

        if (Objects.isNull(result) || result.isEmpty()) {
            return "";
        }

        return (String) result.get(0).get("content");
    }

    /**
     * Same lookup as get_entity_program_script, keyed by property_program_id; blank id or no
     * matching program gives "".
     */
    public String get_property_program_script(RecordSet rs, String propertyName) {
        String propertyProgramId = rs.getStr("property_program_id");
        if (StringUtils.isBlank(propertyProgramId)) {
            return "";
        }

        RecordSet program_rs = rs.getMeta().get("iiot_program_user_program");

        List<Map<String, Object>> result = program_rs.search(Filter.equal("id", propertyProgramId),
                Arrays.asList("content"), 1, 0, "");

        if (Objects.isNull(result) || result.isEmpty()) {
            return "";
        }

        return (String) result.get(0).get("content");
    }

    /**
     * For each values map, stores every non-blank script as a new enabled program tagged with
     * source edge_project and writes the new id into the map, so the base create saves the link.
     * Example: entity script "x" with a blank property script creates one program and sets only
     * entity_program_id.
     */
    public RecordSet create(RecordSet rs, List<Map<String, Object>> valuesList) {

        RecordSet program_rs = rs.getMeta().get("iiot_program_user_program");

        for (Map<String, Object> map : valuesList) {
            final String entityScript = (String) map.get("entity_program_script");
            final String propertyScript = (String) map.get("property_program_script");

            // Rejects the whole call before the base create runs; programs already created for
            // earlier maps in the same list are not removed here.
            if (StringUtils.isBlank(entityScript) && StringUtils.isBlank(propertyScript)) {
                throw new AppException("实体绑定脚本和属性绑定脚本不能同时为空");
            }

            if (StringUtils.isNotBlank(entityScript)) {
                RecordSet createResult = program_rs.create(new HashMap<String, Object>() {
                    {
                        put("name", "工程协同绑定实体脚本");
                        put("content", entityScript);
                        put("is_enable", "1");
                        put("source", "edge_project");
                    }
                });

                // Writing the id into the caller's map is what ties the program to the rule when
                // the base create reads these values.
                map.put("entity_program_id", createResult.getId());
            }

            if (StringUtils.isNotBlank(propertyScript)) {
                RecordSet createResult = program_rs.create(new HashMap<String, Object>() {
                    {
                        put("name", "工程协同绑定属性脚本");
                        put("content", propertyScript);
                        put("is_enable", "1");
                        put("source", "edge_project");
                    }
                });

                map.put("property_program_id", createResult.getId());
            }
        }

        // Runs the base model create on the maps now carrying the program ids.
        return (RecordSet) rs.callSuper(BindingRule.class, "create", valuesList);
    }

    /**
     * Each script is reconciled against the current record's program id. Missing id plus script
     * creates a program. Id plus script rewrites its content. Id plus a given blank script
     * deletes the program and clears the id. A key missing from values leaves that program as it
     * is.
     */
    public RecordSet update(RecordSet rs, Map<String, Object> values) {
        RecordSet program_rs = rs.getMeta().get("iiot_program_user_program");

        // A key absent from values gives null here. Null and "" both count as blank in the create
        // and rewrite checks, but the delete step below uses containsKey to tell "not given" from
        // "given blank".
        final String entityScript = (String) values.get("entity_program_script");
        final String propertyScript = (String) values.get("property_program_script");

        // Ids come from the stored record before the base update, so every check below compares
        // against what is saved, not against ids set in values during this call.
        final String entityProgramId = rs.getStr("entity_program_id");
        final String propertyProgramId = rs.getStr("property_program_id");
        // 存在即更新
        if (StringUtils.isBlank(entityProgramId) && StringUtils.isNotBlank(entityScript)) {

            // The create branch and the rewrite branch below test the same stored id for blank and
            // not blank, so for each script at most one of them runs.
            RecordSet createResult = program_rs.create(new HashMap<String, Object>() {
                {
                    put("name", "工程协同绑定实体脚本");
                    put("content", entityScript);
                    put("is_enable", "1");
                    put("source", "edge_project");
                }
            });

            // The new id travels in values so the base update stores the link.
            values.put("entity_program_id", createResult.getId());
        }

        if (StringUtils.isBlank(propertyProgramId) && StringUtils.isNotBlank(propertyScript)) {
            RecordSet createResult = program_rs.create(new HashMap<String, Object>() {
                {
                    put("name", "工程协同绑定属性脚本");
                    put("content", propertyScript);
                    put("is_enable", "1");
                    put("source", "edge_project");
                }
            });

            values.put("property_program_id", createResult.getId());
        }

        // Only the content changes; the program keeps its id, so the rule's link stays valid.
        if (StringUtils.isNotBlank(entityProgramId) && StringUtils.isNotBlank(entityScript)) {
            program_rs.browse(entityProgramId).update(new HashMap<String, Object>() {
                {
                    put("content", entityScript);
                }
            });
        }

        if (StringUtils.isNotBlank(propertyProgramId) && StringUtils.isNotBlank(propertyScript)) {
            program_rs.browse(propertyProgramId).update(new HashMap<String, Object>() {
                {
                    put("content", propertyScript);
                }
            });
        }

        // 删除
        if (StringUtils.isNotBlank(entityProgramId) && values.containsKey("entity_program_script") && StringUtils.isBlank(entityScript)) {
            // Example: stored id "p1" with values {entity_program_script: ""} deletes program p1
            // and saves a null entity_program_id; values without that key leave p1 alone.
            program_rs.browse(entityProgramId).delete();
            values.put("entity_program_id", null);
        }
        if (StringUtils.isNotBlank(propertyProgramId) && values.containsKey("property_program_script") && StringUtils.isBlank(propertyScript)) {
            program_rs.browse(propertyProgramId).delete();
            values.put("property_program_id", null);
        }

        // 从values中删除entity_program_script和property_program_script属性，不在iiot_edgesync_binding_rule中存储
        values.remove("entity_program_script");
        values.remove("property_program_script");

        // The base update receives the adjusted ids without the two script keys.
        return (RecordSet) rs.callSuper(BindingRule.class, "update", values);
    }

    /**
     * For every rule in rs, deletes its linked entity and property programs before the base delete
     * removes the rules themselves.
     */
    public boolean delete(RecordSet rs) {
        RecordSet program_rs = rs.getMeta().get("iiot_program_user_program");

        for (RecordSet r : rs) {
            final String entityProgramId = r.getStr("entity_program_id");
            final String propertyProgramId = r.getStr("property_program_id");

            if (StringUtils.isNotBlank(entityProgramId)) {
                program_rs.browse(entityProgramId).delete();
            }

            if (StringUtils.isNotBlank(propertyProgramId)) {
                program_rs.browse(propertyProgramId).delete();
            }
        }

        // The base delete's result is returned as is.
        return (boolean) rs.callSuper(BindingRule.class, "delete");
    }

    /**
     * 触发运行绑定规则的方法
     */
    @SDK.MethodService(description = "绑定规则执行")
    public boolean execute(RecordSet rs, String smdc_id, Filter filter) {
        // 输入验证
        validateInput(rs, smdc_id);
        // 获取边缘ID
        String edge_id = getEdgeId(rs, smdc_id);

        // validateInput has already ensured rs holds exactly one record, so these reads are that
        // rule's values.
        String bindType = rs.getStr("type");
        String entityProgramId = rs.getStr("entity_program_id");
        String propertyProgramId = rs.getStr("property_program_id");

        // The caller's filter decides which tags are loaded; bindIO and bindTag add the edge_id
        // condition to it.
        if ("io".equals(bindType)) {
            // 绑定IO的逻辑
            bindIO(rs, smdc_id, edge_id, entityProgramId, propertyProgramId, filter);
        } else if ("tag".equals(bindType)) {
            // 绑定标签的逻辑
            bindTag(rs, smdc_id, edge_id, entityProgramId, propertyProgramId, filter);
        }
        // Returns true whenever no exception escapes, whichever branch ran, including none.
        return true;
    }

    /**
     * Rejects a null or multi-record rs, as well as a blank smdc_id, before anything is read or
     * written.
     */
    private void validateInput(RecordSet rs, String smdc_id) {
        if (Objects.isNull(rs) || rs.size() != 1) {
            throw new ArgumentNullException("rs期望单一记录");
        }

        if (StringUtils.isBlank(smdc_id)) {
            throw new ArgumentNullException("smdc_id不能为空");
        }
    }

    /**
     * Finds the edge project whose belong_smdc equals smdc_id and returns the id of the first row
     * found; no match throws AppException, so execute stops before touching any tag.
     */
    private String getEdgeId(RecordSet rs, String smdc_id) {
        RecordSet edgesync_rs = rs.getMeta().get("iiot_edgesync");

        List<Map<String, Object>> edgesync = edgesync_rs.search(Filter.equal("belong_smdc", smdc_id),
                Arrays.asList("belong_smdc"), 1, 0, "");

        if (Objects.isNull(edgesync) || edgesync.isEmpty()) {
            throw new AppException("未能找到工程信息");
        }

        return (String) edgesync.get(0).get("id");
    }

    private Filter createFilter(String edge_id, String bindName, List<String> names) {
        Filter filter = Filter.equal("edge_id", edge_id);

        if (!Objects.isNull(names) && !names.isEmpty()) {
            filter.and(Filter.in(bindName, names));
        }
        return filter;
    }

    /**
     * Loads this edge's IO tags with their entity and device name, then runs the entity step
     * followed by the property step on the same list of maps.
     */
    private void bindIO(RecordSet rs, String smdc_id, String edge_id, String entityProgramId, String propertyProgramId, Filter filter) {
        RecordSet iotag_rs = rs.getMeta().get("iiot_edgesync_iotag");

        RecordSet iotag_detail_rs = rs.getMeta().get("iiot_edgesync_iotag_detail");

        RecordSet engintag_detail_rs = rs.getMeta().get("iiot_edgesync_engintag_detail");

        RecordSet userProgram_rs = rs.getMeta().get("iiot_program_user_program");

        filter.and(Filter.equal("edge_id", edge_id));
        // 1000000 is the row cap, so every tag of the edge that matches the filter is loaded in
        // one search.
        List<Map<String, Object>> ioTags = iotag_rs.search(filter, Arrays.asList("edge_id", "thing_entity", "io_tag_details", "device_name"), 1000000, 0, "");

        // 处理实体绑定
        boolean executeProcessProperty = true;
        // Any exception from the entity step is logged. The entity program is then run through the
        // property step, and the flag keeps the rule's own property program from also running.
        // Exceptions from that fallback propagate to the caller.
        try {
            processEntityProgramForIO(rs, smdc_id, entityProgramId, iotag_rs, userProgram_rs, ioTags);
        } catch (Exception e) {
            logger.error("工程协同-->bindIO执行绑定实体逻辑异常：" + e.getMessage());

            logger.info("工程协同-->bindIO尝试将绑定实体脚本进行属性绑定");

            // 如果实体脚本执行失败，则尝试将绑定实体脚本进行属性绑定
            processPropertyProgramForIO(rs, edge_id, entityProgramId, iotag_detail_rs, engintag_detail_rs, userProgram_rs, ioTags);
            // Cleared only on the fallback path; otherwise the property step below runs with
            // property_program_id.
            executeProcessProperty = false;
        }

        if (executeProcessProperty) {
            // 处理属性绑定
            processPropertyProgramForIO(rs, edge_id, propertyProgramId, iotag_detail_rs, engintag_detail_rs, userProgram_rs, ioTags);
        }
    }

    /**
     * Same flow as bindIO on engine tags: loads the edge's tags by tag_name, runs the entity step,
     * then the property step or the fallback.
     */
    private void bindTag(RecordSet rs, String smdc_id, String edge_id, String entityProgramId, String propertyProgramId, Filter filter) {
        RecordSet engintag_rs = rs.getMeta().get("iiot_edgesync_engintag");

        RecordSet engintag_detail_rs = rs.getMeta().get("iiot_edgesync_engintag_detail");

        RecordSet userProgram_rs = rs.getMeta().get("iiot_program_user_program");

        filter.and(Filter.equal("edge_id", edge_id));
        List<Map<String, Object>> tags = engintag_rs.search(filter, Arrays.asList("edge_id", "tag_name"), 1000000, 0, "");

        // 处理实体绑定
        boolean executeProcessProperty = true;
        // On failure the entity program is passed to the property step in place of the property
        // program, and the regular property step is skipped.
        try {
            processEntityProgramForTag(rs, smdc_id, entityProgramId, engintag_detail_rs, userProgram_rs, tags);
        }catch (Exception e){
            logger.error("工程协同-->bindTag执行绑定实体逻辑异常：" + e.getMessage());

            logger.info("工程协同-->bindTag尝试将绑定实体脚本进行属性绑定");

            // 如果实体脚本执行失败，则尝试将绑定实体脚本进行属性绑定
            processPropertyProgramForTag(rs, edge_id, entityProgramId, engintag_detail_rs, userProgram_rs, tags);
            executeProcessProperty = false;
        }

        if (executeProcessProperty) {
            // 处理属性绑定
            processPropertyProgramForTag(rs, edge_id, propertyProgramId, engintag_detail_rs, userProgram_rs, tags);
        }
    }

    @SuppressWarnings("unchecked")
    private void processPropertyProgramForIO(RecordSet rs, String edge_id, String propertyProgramId, RecordSet iotag_detail_rs,
                                             RecordSet engintag_detail_rs, RecordSet userProgram_rs, List<Map<String, Object>> ioTags) {
        if (StringUtils.isBlank(propertyProgramId)) {
            return;
        }
        if (Objects.isNull(ioTags) || ioTags.isEmpty()) {
            return;
        }
        // A null flag counts as disabled, as does false.
        Boolean usePropertyProgram = rs.getBoolean("use_property_program");
        if (Objects.isNull(usePropertyProgram)||!usePropertyProgram) {
            return;
        }
        Map<String, List<Map<String, Object>>> entity_properties_map = new HashMap<>();
        for (Map<String, Object> ioTag : ioTags) {
            String thing_entity_id = (String) ioTag.get("thing_entity");
            String ioTag_id = (String) ioTag.get("id");
            // Tags without an entity are skipped; when the entity step ran first, this value may
            // already be the one it just assigned.
            if (StringUtils.isBlank(thing_entity_id)) {
                continue;
            }

            List<Map<String, Object>> ioTagDetails = iotag_detail_rs.search(Filter.equal("iotag_id", ioTag_id),
                    Arrays.asList("iotag_name"), 10000000, 0, "");
            if (Objects.isNull(ioTagDetails) || ioTagDetails.isEmpty()) {
                continue;
            }

            List<String> tagNames = new LinkedList<>();
            // 遍历ioTagDetails列表，将iotag_name中的 .字符 转换 _ 字符
            for (Map<String, Object> ioTagDetail : ioTagDetails) {
                String tagName = (String) ioTagDetail.get("iotag_name");
                // Example: "PLC1.Temp" becomes "PLC1_Temp". It is written back into the detail map
                // as well, so the lookup in the script's result uses the same normalized name.
                tagName = tagName.replace(".", "_");
                tagNames.add(tagName);
                ioTagDetail.put("iotag_name", tagName);
            }

            // Properties are fetched once per entity and shared by later tags of the same entity.
            // An entity with no properties is not cached, so its query repeats for each such tag.
            if (!entity_properties_map.containsKey(thing_entity_id)) {
                List<Map<String, Object>> properties = rs.getMeta().get("iiot_thing_property").search(Filter
                                .equal("entity_id", thing_entity_id),
                        Arrays.asList("custom_property_id", "name", "description"), 10000000, 0, "");
                if (Objects.isNull(properties) || properties.isEmpty()) {
                    continue;
                }
                properties.forEach(u -> u.put("edge_code_use", false));

                entity_properties_map.put(thing_entity_id, properties);
            }

            Map<String, Object> params = new HashMap<>();
            params.put("deviceNames", tagNames);
            params.put("properties", entity_properties_map.get(thing_entity_id));
            // The script's result is expected to be keyed by normalized detail name, with property
            // maps holding id and edge_code_use as values.
            HashMap matching = (HashMap) userProgram_rs.browse(propertyProgramId).call("execute", params);


            for (Map<String, Object> ioTagDetail : ioTagDetails) {
                if (!Objects.isNull(matching) && matching.containsKey(ioTagDetail.get("iotag_name"))) {
                    Map<String, Object> matchingProperty = (Map<String, Object>) matching.get(ioTagDetail.get("iotag_name"));

                    // A property already marked as used in this run is not bound again.
                    if ((Boolean) matchingProperty.get("edge_code_use")) {
                        continue;
                    }
                    String propertyId = (String) matchingProperty.get("id");

                    // Clears thing_property on engine tag details of this edge already bound to
                    // the same entity and property. Together with the IO detail clearing below,
                    // this leaves the property bound only to the detail set next.
                    List<Map<String, Object>> enginTags = engintag_detail_rs.search(Filter.AND(Filter.equal("edge_id",
                            edge_id), Filter.equal("thing_entity", thing_entity_id), Filter.equal("thing_property",
                            propertyId)),
                            Collections.singletonList("edge_id"), 10000000, 0, "");
                    if (!Objects.isNull(enginTags) && !enginTags.isEmpty()) {
                        for (Map<String, Object> enginTag : enginTags) {
                            engintag_detail_rs.browse((String) enginTag.get("id")).update(new HashMap<String, Object>() {{
                                put("thing_property", "");
                            }});
                        }
                    }

                    // Example: property P1 of entity E1 bound to detail D7 while the script now
                    // matches D3; D7 is cleared here and D3 receives P1 below.
                    List<Map<String, Object>> ioTagsDetailList = iotag_detail_rs.search(Filter.AND(Filter.equal("edge_id",
                            edge_id), Filter.equal("thing_entity", thing_entity_id), Filter.equal("thing_property",
                            propertyId)),
                            Collections.singletonList("edge_id"), 10000000, 0, "");
                    if (!Objects.isNull(ioTagsDetailList) && !ioTagsDetailList.isEmpty()) {
                        for (Map<String, Object> ioTagsDetail : ioTagsDetailList) {
                            iotag_detail_rs.browse((String) ioTagsDetail.get("id")).update(new HashMap<String, Object>() {{
                                put("thing_property", "");
                            }});
                        }
                    }

                    // Both the property and the entity are written to the detail, so it carries
                    // the entity of its parent tag.
                    iotag_detail_rs.browse((String) ioTagDetail.get("id")).update(new HashMap<String, Object>() {{
                        put("thing_property", matchingProperty.get("id"));
                        put("thing_entity", thing_entity_id);
                    }});

                    // Marks the returned property map. If the script hands back the same maps it
                    // was given, the mark also holds for later tags of this entity, through the
                    // cache.
                    matchingProperty.put("edge_code_use", true);
                }
            }
        }
    }

    @SuppressWarnings("unchecked")
    private void processEntityProgramForIO(RecordSet rs, String smdc_id, String entityProgramId, RecordSet iotag_rs,
                                           RecordSet userProgram_rs, List<Map<String, Object>> ioTags) {
        if (StringUtils.isBlank(entityProgramId)) {
            return;
        }
        if (Objects.isNull(ioTags) || ioTags.isEmpty()) {
            return;
        }
        Boolean useEntityProgram = rs.getBoolean("use_entity_program");
        if (Objects.isNull(useEntityProgram)||!useEntityProgram) {
            return;
        }

        // Duplicate and null device names are passed on unchanged.
        List<String> deviceNames = ioTags.stream().map(u -> (String) u.get("device_name")).collect(Collectors.toList());

        List<Map<String, Object>> entityMapList = rs.getMeta().get("iiot_thing_entity").search(Filter.AND(Filter.equal(
                "gateway", smdc_id), Filter.equal("is_enable", "1")), Arrays.asList("name"), 1000000, 0, "");
        if (Objects.isNull(entityMapList) || entityMapList.isEmpty()) {
            return;
        }

        // edge_code_use starts false on every entity and is set true once the entity has been
        // assigned in the loop below.
        entityMapList.forEach(u -> u.put("edge_code_use", false));

        Map<String, Object> params = new HashMap<>();
        params.put("deviceNames", deviceNames);
        params.put("entities", entityMapList);
        Object executeResult = userProgram_rs.browse(entityProgramId).call("execute", params);
        // A null or non-map result ends the step with no writes and without the flush and commit
        // at the end.
        if(!(executeResult instanceof Map)){ return ;}
        Map<String, Object> entityBindingMap = (Map<String, Object>) executeResult;

        for (Map<String, Object> ioTag : ioTags) {
            String deviceName = (String) ioTag.get("device_name");
            if (!Objects.isNull(entityBindingMap) && entityBindingMap.containsKey(deviceName)) {
                Map<String, Object> matchingEntity = (Map<String, Object>) entityBindingMap.get(deviceName);
                // Example: two tags with device "D1" both get the same entity map from the result,
                // so only the first in list order is bound and the second is skipped.
                if ((Boolean) matchingEntity.get("edge_code_use")) {
                    continue;
                }
                String entityId = (String) matchingEntity.get("id");
                iotag_rs.browse((String) ioTag.get("id")).update(new HashMap<String, Object>() {
                    {
                        put("thing_entity", entityId);
                    }
                });
                // Updating the in-memory map is what lets the property step that follows see the
                // new entity without reloading tags.
                ioTag.put("thing_entity", entityId);
                matchingEntity.put("edge_code_use", true);
            }
        }
        // Flush and commit run only after the loop, so they cover all entity assignments of this
        // call.
        rs.getMeta().flush();
        rs.getMeta().commit();
    }

    @SuppressWarnings("unchecked")
    private void processPropertyProgramForTag(RecordSet rs, String edge_id, String propertyProgramId,
                                               RecordSet enginetag_detail_rs, RecordSet userProgram_rs, List<Map<String, Object>> tags) {
        if (StringUtils.isBlank(propertyProgramId)) {
            return;
        }
        if (Objects.isNull(tags) || tags.isEmpty()) {
            return;
        }

        // The IO detail model is used only to clear older bindings of a matched property.
        RecordSet iotag_detail_rs = rs.getMeta().get("iiot_edgesync_iotag_detail");

        Boolean usePropertyProgram = rs.getBoolean("use_property_program");
        if (Objects.isNull(usePropertyProgram) || !usePropertyProgram) {
            return;
        }

        // 遍历tags列表，将tag_name中的 .字符 转换 _ 字符
        List<String> tagNames = new LinkedList<>();
        // Normalizing mutates the shared tag maps; running it again, as on the fallback path after
        // the entity step, changes nothing, since the result has no '.' left.
        for (Map<String, Object> tagDetail : tags) {
            String tagName = (String) tagDetail.get("tag_name");
            tagName = tagName.replace(".", "_");
            tagNames.add(tagName);
            tagDetail.put("tag_name", tagName);
        }

        Map<String, List<Map<String, Object>>> entity_properties_map = new HashMap<>();
        for (Map<String, Object> tag : tags) {
            String engineTagId = (String) tag.get("id");

            if (StringUtils.isBlank(engineTagId)) {
                continue;
            }

            // 关闭显示名称
            rs.getMeta().addArgument("useDisplayForModel", false);

            // "*" requests all fields, so each detail's thing_entity and id are available below.
            List<Map<String, Object>> engineTagDetails = enginetag_detail_rs.search(Filter.equal("engintag_id",
                    engineTagId), Collections.singletonList("*"), 100000, 0, "");

            if (Objects.isNull(engineTagDetails) || engineTagDetails.isEmpty()) {
                continue;
            }

            for (Map<String, Object> engineTagDetail : engineTagDetails) {
                String entityId = (String) engineTagDetail.get("thing_entity");
                if (StringUtils.isBlank(entityId)) {
                    continue;
                }

                if (!entity_properties_map.containsKey(entityId)) {
                    List<Map<String, Object>> properties = rs.getMeta().get("iiot_thing_property").search(Filter
                                    .equal("entity_id", entityId),
                            Arrays.asList("custom_property_id", "name", "description"), 10000000, 0, "");
                    if (Objects.isNull(properties) || properties.isEmpty()) {
                        // With no properties for this entity, this detail is skipped without
                        // caching, and the query repeats for the entity's next detail.
                        continue;
                    }
                    properties.forEach(u -> u.put("edge_code_use", false));
                    entity_properties_map.put(entityId, properties);
                }

                Map<String, Object> params = new HashMap<>();
                params.put("tagNames", tagNames);
                params.put("properties", entity_properties_map.get(entityId));
                // Unlike the IO path, the script runs once per detail, not once per tag.
                HashMap matching = (HashMap) userProgram_rs.browse(propertyProgramId).call("execute", params);

                if (!Objects.isNull(matching) && matching.containsKey(tag.get("tag_name"))) {
                    Map<String, Object> matchingProperty = (Map<String, Object>) matching.get(tag.get("tag_name"));

                    // A property already marked as used in the result is not bound again.
                    if ((Boolean) matchingProperty.get("edge_code_use")) {
                        continue;
                    }
                    String propertyId = (String) matchingProperty.get("id");

                    // Clears thing_property on other engine tag details of this edge bound to the
                    // same entity and property, before this detail takes the property.
                    List<Map<String, Object>> enginTagDetails = enginetag_detail_rs.search(Filter.AND(Filter
                            .equal("edge_id", edge_id), Filter.equal(
                            "thing_entity", entityId), Filter.equal("thing_property", propertyId)),
                            Arrays.asList("edge_id"), 10000000, 0, "");

                    if (!Objects.isNull(enginTagDetails) && !enginTagDetails.isEmpty()) {
                        for (Map<String, Object> io : enginTagDetails) {
                            enginetag_detail_rs.browse((String) io.get("id")).update(new HashMap<String, Object>() {
                                {
                                    put("thing_property", "");
                                }
                            });
                        }
                    }

                    List<Map<String, Object>> ioTagsDetailList = iotag_detail_rs.search(Filter.AND(Filter.equal("edge_id",
                            edge_id), Filter.equal("thing_entity", entityId), Filter.equal("thing_property",
                            propertyId)),
                            Collections.singletonList("edge_id"), 10000000, 0, "");
                    if (!Objects.isNull(ioTagsDetailList) && !ioTagsDetailList.isEmpty()) {
                        for (Map<String, Object> ioTagsDetail : ioTagsDetailList) {
                            iotag_detail_rs.browse((String) ioTagsDetail.get("id")).update(new HashMap<String, Object>() {{
                                put("thing_property", "");
                            }});
                        }
                    }

                    // Only thing_property is set; the detail keeps the entity it already had.
                    enginetag_detail_rs.browse((String) engineTagDetail.get("id")).update(new HashMap<String, Object>() {
                        {
                            put("thing_property", matchingProperty.get("id"));
                        }
                    });

                    matchingProperty.put("edge_code_use", true);
                }
            }
        }
    }

    @SuppressWarnings("unchecked")
    private void processEntityProgramForTag(RecordSet rs, String smdc_id, String entityProgramId,
                                            RecordSet engintag_detail_rs, RecordSet userProgram_rs, List<Map<String, Object>> tags) {

        if (StringUtils.isBlank(entityProgramId)) {
            return;
        }
        if (Objects.isNull(tags) || tags.isEmpty()) {
            return;
        }
        Boolean useEntityProgram = rs.getBoolean("use_entity_program");
        if (Objects.isNull(useEntityProgram) || !useEntityProgram) {
            return;
        }

        List<Map<String, Object>> entityMapList = rs.getMeta().get("iiot_thing_entity").search(Filter.AND(Filter.equal(
                "gateway", smdc_id), Filter.equal("is_enable", "1")), Arrays.asList("name"), 1000000, 0, "");

        if (Objects.isNull(entityMapList) || entityMapList.isEmpty()) {
            return;
        }

        // 遍历tags列表，将tag_name中的 .字符 转换 _ 字符
        List<String> tagNames = new LinkedList<>();
        for (Map<String, Object> tagDetail : tags) {
            String tagName = (String) tagDetail.get("tag_name");
            // The normalized name is written back into the shared tag maps, so a later property
            // step on the same list sees the same names.
            tagName = tagName.replace(".", "_");
            tagDetail.put("tag_name", tagName);
            tagNames.add(tagName);
        }

        entityMapList.forEach(u -> u.put("edge_code_use", false));

        Map<String, Object> params = new HashMap<>();
        params.put("tagNames", tagNames);
        params.put("entities", entityMapList);
        Object executeResult = userProgram_rs.browse(entityProgramId).call("execute", params);

        // A null or non-map result ends the step with no rows created and no commit.
        if (!(executeResult instanceof Map)) {
            return;
        }

        Map<String, Object> entityBindingMap = (Map<String, Object>) executeResult;

        for (Map<String, Object> tag : tags) {
            String tagName = (String) tag.get("tag_name");
            if (!Objects.isNull(entityBindingMap) && entityBindingMap.containsKey(tagName)) {
                Map<String, Object> matchingEntity = (Map<String, Object>) entityBindingMap.get(tagName);
                // edge_code_use is not checked on this path, so one entity can be linked to
                // several tags in a single run.
                String entityId = (String) matchingEntity.get("id");
                List<Map<String, Object>> existsMapList = engintag_detail_rs.search(Filter.AND(Filter. equal
                        ("engintag_id", tag.get("id")), Filter. equal("thing_entity", entityId)),
                        Collections.singletonList("id"), 1, 0, "");
                // A new detail carries only edge_id, engintag_id and thing_entity, and no
                // property; property binding fills thing_property later.
                if (Objects.isNull(existsMapList) || existsMapList.isEmpty()) {
                    engintag_detail_rs.create(new HashMap<String, Object>() {{
                        put("edge_id", tag.get("edge_id"));
                        put("engintag_id", tag.get("id"));
                        put("thing_entity", entityId);
                    }});
                }
                matchingEntity.put("edge_code_use", true);
            }
        }
        // Flush and commit happen once, after all detail rows for this run are created.
        rs.getMeta().flush();
        rs.getMeta().commit();
    };
}
