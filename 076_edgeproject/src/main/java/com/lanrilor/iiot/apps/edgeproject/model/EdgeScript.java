/*
 * Stores scripts tied to a thing entity and uses them to bind IO tag names to that entity's
 * properties. Creation accepts only script text containing four keywords. The execute service
 * resolves the entity, finds its edge sync project and the project's IO tags, and builds a
 * tag-name list and a cached property list for each IO tag. It runs the default or stored script
 * through the script processor model, then writes the matched property id onto each IO tag detail
 * or clears it. The per-entity property cache carries an edge_code_use flag, so one property binds
 * at most once per run.
 */
package com.lanrilor.iiot.apps.edgeproject.model;

import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.exception.AppException;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.Property;
import com.lanrilor.snest.sdk.SDK;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SDK.Model(name = "iiot_edgesync_script", displayName = "工程脚本")
public class EdgeScript extends Model {
    /**
     * Entity reference that execute falls back to when no id is passed; its value keys the project
     * search.
     */
    static Property belong_smdc = Property.ManyToOne("iiot_thing_entity").displayName("所属SMDC实体").isRequired().isDbIndex();

    static Property name = Property.String().displayName("脚本名称").isRequired();

    /**
     * Script source; create checks it for keywords, and execute runs it when called without an id.
     */
    static Property code = Property.Text().displayName("脚本").isRequired();

    private static final Logger logger = LoggerFactory.getLogger(EdgeScript.class);

    @Override
    public RecordSet create(RecordSet rs, List<Map<String, Object>> valuesList) {
        for (Map<String, Object> valuesMap : valuesList) {
            String scriptCode = (String)valuesMap.get("code");
            // A plain substring test, not a parse: any text holding all four words passes, even
            // inside comments. These are the names the script processor receives or the script
            // must produce.
            if (!(scriptCode.contains("def") && scriptCode.contains("resultMap") && scriptCode.contains("tagNames") && scriptCode.contains("properties"))) {
                throw new AppException("脚本编写错误，请调整后再确认");
            }
        }
        // The base create runs only after every entry has passed, so one bad entry rejects the
        // whole batch.
        RecordSet createResult = (RecordSet)rs.callSuper(EdgeScript.class, "create", valuesList);
        return createResult;
    }

    @SDK.MethodService(description = "执行脚本匹配逻辑")
    public  Boolean execute(RecordSet rs, String smdc_id) {
        // With an id given, the built-in script runs; with a blank id, the record set must hold
        // exactly one record, whose own code and entity are used.
        Boolean execute_default = true;
        if (StringUtils.isBlank(smdc_id) ) {
            if (Objects.isNull(rs) || rs.size() != 1) {
                throw new AppException("脚本ID参数传递异常，请检查");
            }
            execute_default = false;
            smdc_id = rs.getStr("belong_smdc");
        }

        // Only the first project found for the entity is used.
        List<Map<String, Object>> edgesync = rs.getMeta().get("iiot_edgesync").search(Filter.equal("belong_smdc", smdc_id), Arrays.asList("belong_smdc"), 1, 0, "");
        if (Objects.isNull(edgesync) || edgesync.size() == 0) {
            throw new AppException("未能找到工程信息");
        }

        String edge_id = (String) edgesync.get(0).get("id");
        List<Map<String, Object>> ioTags = rs.getMeta().get("iiot_edgesync_iotag").search(Filter.equal("edge_id", edge_id), Arrays.asList("edge_id", "thing_entity", "io_tag_details"), 1000000, 0, "");
        if (Objects.isNull(ioTags) || ioTags.size() == 0) {
            logger.warn("云边协同执行默认规则结束，当前工程没有io_tag点信息");
            // A project with no IO tags counts as success, and nothing is changed.
            return true;
        }

        //脚本获取
        String scriptCode = "";
        if (execute_default) {
            // Maps each tag name to the property whose custom_property_id equals it; if two
            // properties share an id, the later one in the list wins.
            scriptCode = "def resultMap = [:]\n" +
                    "\n" +
                    "tagNames.each { tagName ->\n" +
                    "    properties.each { property ->\n" +
                    "        def propertyName = property.get(\"custom_property_id\")\n" +
                    "        if (propertyName == tagName) {\n" +
                    "            resultMap[tagName] = property\n" +
                    "        }\n" +
                    "    }\n" +
                    "}\n" +
                    "\n" +
                    "return resultMap";
        } else {
            scriptCode = rs.getStr("code");
            if (StringUtils.isBlank(scriptCode)) {
                throw new AppException("脚本为空，请完善后再执行");
            }
        }

        //获取依赖信息
        Map<String, List<Map<String, Object>> > entity_properties_map = new HashMap<>();
        RecordSet iotag_detail_rs = rs.getMeta().get("iiot_edgesync_iotag_detail");
        RecordSet engintag_detail_rs = rs.getMeta().get("iiot_edgesync_engintag_detail");

        //获取匹配结果
        for (Map<String, Object> ioTag : ioTags) {
            String thing_entity_id = (String) ioTag.get("thing_entity");
            String ioTag_id = (String) ioTag.get("id");
            // IO tags without an entity are skipped, and their details keep their current
            // bindings.
            if (StringUtils.isBlank(thing_entity_id)) {
                continue;
            }
            List<Map<String, Object>> ioTagDetails = iotag_detail_rs.search(Filter.equal("iotag_id", ioTag_id), Arrays.asList("iotag_name"), 10000000, 0, "");
            if (Objects.isNull(ioTagDetails) || ioTagDetails.size() == 0) {
                continue;
            }

            List<String> tagNames = new LinkedList<>();
            for (Map<String, Object> ioTagDetail : ioTagDetails) {
                String tagName = (String) ioTagDetail.get("iotag_name");
                // Turns "Line1.Temp" into "Line1_Temp"; the map is updated too, so the later
                // lookup into the script result uses the same key.
                tagName = tagName.replace(".", "_");
                tagNames.add(tagName);
                ioTagDetail.put("iotag_name", tagName);
            }

            // Properties are fetched once per entity and reused by later IO tags of that entity,
            // so the used flags persist across them.
            if (!entity_properties_map.containsKey(thing_entity_id)) {
                List<Map<String, Object>> properties = rs.getMeta().get("iiot_thing_property").search(Filter.equal("entity_id", thing_entity_id), Arrays.asList("custom_property_id", "name", "description"), 10000000, 0, "");
                if (Objects.isNull(properties) || properties.size() == 0) {
                    // Nothing is cached here, so the property search runs again for the next IO
                    // tag of this entity.
                    continue;
                }
                properties.forEach(u -> u.put("edge_code_use", false));
                entity_properties_map.put(thing_entity_id, properties);
            }

            try {
                //执行计算脚本匹配
                HashMap<String,Object> args = new HashMap<String,Object>() {{
                    put("tagNames", tagNames);
                    put("properties", entity_properties_map.get(thing_entity_id));
                }};
                // The result is read as a map from tag name to property map. The flag set below
                // reaches the cache only when the script returns the same map objects it was
                // given, as the default script does.
                HashMap maching = (HashMap) rs.getMeta().get("iiot_program_script_processor").call("execScript", scriptCode, args);

                //维护匹配结果
                for (Map<String, Object> ioTagDetail : ioTagDetails) {
                    //匹配存在且未被使用过
                    if (!Objects.isNull(maching) && maching.containsKey(ioTagDetail.get("iotag_name"))) {
                        Map<String, Object> matchingProperty = (Map<String, Object>) maching.get(ioTagDetail.get("iotag_name"));
                        // An already used property leaves this detail untouched rather than
                        // cleared. For example, when two details are both named "A", only the
                        // first is bound.
                        if ((Boolean)matchingProperty.get("edge_code_use")) {
                            continue;
                        }
                        //清理之前绑定的关系
                        List<Map<String, Object>> enginTags = engintag_detail_rs.search(Filter.AND(Filter.equal("edge_id", edge_id), Filter.equal("thing_entity", thing_entity_id)), Arrays.asList("edge_id"), 10000000, 0, "");
                        if (!Objects.isNull(enginTags) && enginTags.size() > 0) {
                            for (Map<String, Object> enginTag : enginTags) {
                                engintag_detail_rs.browse((String) enginTag.get("id")).update(new HashMap<String, Object>() {{
                                    put("thing_property", "");
                                }});
                            }
                        }
                        //覆盖
                        iotag_detail_rs.browse((String) ioTagDetail.get("id")).update(new HashMap<String, Object>() {{
                            put("thing_property", matchingProperty.get("id"));
                        }});
                        matchingProperty.put("edge_code_use", true);
                    } else {
                        //清理掉已存在的记录
                        iotag_detail_rs.browse((String) ioTagDetail.get("id")).update(new HashMap<String, Object>() {{
                            put("thing_property", "");
                        }});
                    }
                }
            } catch (Exception e) {
                logger.error("自动绑定属性异常", e);
                // The first failure stops processing of the remaining IO tags.
                return false;
            }
        }
        return true;
    }
}
