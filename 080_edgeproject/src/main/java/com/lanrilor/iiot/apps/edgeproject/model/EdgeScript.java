/*
 * Stores matching scripts tied to a thing entity and runs them to bind io tag detail records to
 * that entity's properties. create accepts new records only when each script text contains four
 * required tokens, then hands off to the parent create. execute finds the project for an entity
 * and walks each of its io tags. For each io tag it passes the tag names and the entity's
 * properties to a script, then writes the matched property id, or an empty value, into each io tag
 * detail record. Property lists are cached per entity for one call, and a flag on each matched
 * property map stops it from being bound twice in that call.
 */
package com.lanrilor.iiot.apps.edgeproject.model;

import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.exception.AppException;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.script.engine.ScriptManager;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.Property;
import com.lanrilor.snest.sdk.SDK;
import com.lanrilor.snest.sdk.properties.ManyToOneProperty;
import com.lanrilor.snest.sdk.properties.StringProperty;
import com.lanrilor.snest.sdk.properties.TextProperty;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.script.ScriptException;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SDK.Model(name = "iiot_edgesync_script", displayName = "工程脚本")
public class EdgeScript extends Model {
    /**
     * The record's entity reference, indexed in the database; execute reads it through
     * rs.getStr("belong_smdc") when no entity id is passed in.
     */
    static Property belong_smdc = ((ManyToOneProperty) ((ManyToOneProperty) Property.ManyToOne("iiot_thing_entity").displayName("所属SMDC实体")).isRequired()).isDbIndex();
    static Property name = ((StringProperty) Property.String().displayName("脚本名称")).isRequired();
    /**
     * Script text that create checks and that execute runs when called on a single record without
     * an entity id.
     */
    static Property code = ((TextProperty) Property.Text().displayName("脚本")).isRequired();

    private static final Logger logger = LoggerFactory.getLogger(EdgeScript.class);

    /**
     * Rejects the whole batch with an AppException if any entry's code lacks any of def,
     * resultMap, tagNames or properties; the test is plain substring containment, so a word like
     * define or a comment also satisfies it.
     */
    public RecordSet create(RecordSet rs, List<Map<String, Object>> valuesList) {
        for (Map<String, Object> valuesMap : valuesList) {
            String scriptCode = (String) valuesMap.get("code");
            if (scriptCode.contains("def") && scriptCode.contains("resultMap") && scriptCode.contains("tagNames") && scriptCode.contains("properties")){
                continue;
            } else {
                throw new AppException("脚本编写错误，请调整后再确认");
            }
        }
        // Reached only after every entry has passed, so nothing is created when one entry fails.
        return (RecordSet) rs.callSuper(EdgeScript.class, "create", new Object[]{valuesList});
    }

    /**
     * Two modes: with a non-blank smdc_id the built-in script runs for that entity and the code in
     * rs is not read; with a blank id, rs must hold exactly one record, and that record's
     * belong_smdc and code are used instead.
     */
    @SDK.MethodService(description = "执行脚本匹配逻辑")
    public Boolean execute(RecordSet rs, String smdc_id) {
        Boolean execute_default = true;
        if (StringUtils.isBlank(smdc_id)){
            // A null rs, or one holding 0 or 2 or more records, cannot supply a single entity, so
            // the call fails here.
            if (Objects.isNull(rs) || rs.size() != 1){
                throw new AppException("脚本ID参数传递异常，请检查");
            } else {
                execute_default = false;
                smdc_id = rs.getStr("belong_smdc");
            }
        }

        // ====================================== Step. 1 =============================================
        //
        // 根据传入的 smdc 实体ID，查找出该实体对应的工程信息
        //
        RecordSet edgesync_rs = rs.getMeta().get("iiot_edgesync");
        // Only the first project found for the entity is used; its id drives every later query.
        List<Map<String, Object>> edgesync = edgesync_rs.search(Filter.equal("belong_smdc", smdc_id), Arrays.asList("belong_smdc"), 1, 0, "");
        if (Objects.isNull(edgesync) || edgesync.size() == 0)
            throw new AppException("未能找到工程信息");
        String edge_id = (String) edgesync.get(0).get("id");

        // ====================================== Step. 1 END ==========================================


        // ====================================== Step. 2 =============================================
        //
        // 按照工程id，获取对应工程下所有点位信息
        //
        RecordSet ioTag_rs = rs.getMeta().get("iiot_edgesync_iotag");
        List<Map<String, Object>> ioTags = ioTag_rs.search(Filter.equal("edge_id", edge_id), Arrays.asList("edge_id", "thing_entity", "io_tag_details"), 1000000, 0, "");
        // No io tags is not an error: the method logs a warning and returns true without changing
        // any record.
        if (Objects.isNull(ioTags) || ioTags.size() == 0){
            logger.warn("云边协同执行默认规则结束，当前工程没有io_tag点信息");
            return true;
        }
        // ====================================== Step. 2 END =========================================


        // ====================================== Step. 3 =============================================
        //
        // 获取用于匹配点位和模型属性的脚本code
        //
        String scriptCode = "";
        // The built-in script maps each tag name to the property whose custom_property_id equals
        // it; if two properties share that id, the later one wins because the map entry is
        // overwritten.
        if (execute_default){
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
            // Blank custom code stops the call before any record is changed.
            if (StringUtils.isBlank(scriptCode)){
                throw new AppException("脚本为空，请完善后再执行");
            }
        }
        // ====================================== Step. 3 END =====================================


        // ====================================== Step. 4 =============================================
        //
        // 遍历该工程下的所有点位
        //
        Map<String, List<Map<String, Object>>> entity_properties_map = new HashMap<>();
        RecordSet iotag_detail_rs = rs.getMeta().get("iiot_edgesync_iotag_detail");
        RecordSet engintag_detail_rs = rs.getMeta().get("iiot_edgesync_engintag_detail");

        for (Map<String, Object> ioTag : ioTags) {
            // Io tags without a thing entity are skipped, and their detail records are left as
            // they were.
            String thing_entity_id = (String) ioTag.get("thing_entity");
            String ioTag_id = (String) ioTag.get("id");
            // 模型为空，不继续执行
            if (StringUtils.isBlank(thing_entity_id))
                continue;

            // ====================================== Step. 4.1 =============================================
            //
            // 获取点位下的点位明细数据
            //

            List<Map<String, Object>> ioTagDetails = iotag_detail_rs.search(Filter.equal("iotag_id", ioTag_id), Arrays.asList("iotag_name"), 10000000, 0, "");
            // An io tag with no detail rows has nothing to bind.
            if (Objects.isNull(ioTagDetails) || ioTagDetails.size() == 0){
                continue;
            }
            // 将点位名称，映射为tagNames
            List<String> tagNames = new LinkedList<>();
            for (Map<String, Object> ioTagDetail : ioTagDetails) {
                String tagName = (String) ioTagDetail.get("iotag_name");
                // Dots become underscores, e.g. Line1.Speed becomes Line1_Speed; the detail map
                // gets the new name too, so the later lookup in the script result uses the same
                // key.
                tagName = tagName.replace(".", "_");
                tagNames.add(tagName);
                ioTagDetail.put("iotag_name", tagName); //更新明细中的tag点位名称
            }

            // ====================================== Step. 4.1 END ==========================================
            //
            // 获取模型下的属性数据
            //
            // ====================================== Step. 4.2 ==============================================

            if (!entity_properties_map.containsKey(thing_entity_id)){
                // Properties are fetched once per entity and cached for the rest of this call, so
                // io tags that share an entity also share the same property maps and their
                // edge_code_use flags.
                RecordSet property_rs = rs.getMeta().get("iiot_thing_property");
                List<Map<String, Object>> properties = property_rs.search(Filter.equal("entity_id", thing_entity_id), Arrays.asList("custom_property_id", "name", "description"), 10000000, 0, "");
                // An entity with no properties is not cached, so the query repeats for each of its
                // io tags, and their details stay unchanged.
                if (Objects.isNull(properties) || properties.size() == 0)
                    continue;
                // Every cached property starts unused; the flag is set once a detail is bound to
                // it.
                properties.forEach( u -> u.put("edge_code_use", false) );
                entity_properties_map.put(thing_entity_id, properties);
            }

            // ====================================== Step. 4.2 END =========================================
            //
            // 并自行编写代码.比对 io_tag_detail 是否存在于 tag 模型
            //
            // 使用脚本处理逻辑
            // ====================================== Step. 4.3 =============================================
            ScriptManager scriptManager = new ScriptManager();
            // A new script manager is started for each io tag, and the finally block stops it even
            // when the script throws.
            scriptManager.start();
            try {
                // The script sees tagNames and properties as variables; its result must be a
                // HashMap keyed by tag name, or null. The default script returns the cached
                // property maps themselves, so flags set below land on the cached entries.
                HashMap maching = (HashMap) scriptManager.execute(scriptCode, new HashMap<String, Object>(){{
                    put("tagNames", tagNames);
                    put("properties", entity_properties_map.get(thing_entity_id));
                }});
                // 匹配到模型了，更新点位明细关联模型点位
                for (Map<String, Object> ioTagDetail : ioTagDetails) {
                    // ====================================== Step. 4.4 =============================================
                    if ( !Objects.isNull(maching) && maching.containsKey(ioTagDetail.get("iotag_name"))) {
                        Map<String, Object> matchingProperty = (Map<String, Object>) maching.get(ioTagDetail.get("iotag_name"));
                        // A property already bound earlier in this call is skipped, and this
                        // detail keeps its current thing_property; e.g. if tags A and B both map
                        // to one property, only the first detail processed gets its id.
                        if ((Boolean) matchingProperty.get("edge_code_use")) continue;
                        // 先查询当前工程是否关联该模型点位
                        List<Map<String, Object>> enginTags = engintag_detail_rs.search(Filter.AND(Filter.equal("edge_id", edge_id), Filter.equal("thing_entity", thing_entity_id)), Arrays.asList("edge_id"), 10000000, 0, "");
                        // Before each new binding, every project-level detail for this project and
                        // entity has its thing_property cleared; the query does not filter by
                        // property, so all of them are cleared each time.
                        if (!Objects.isNull(enginTags) && enginTags.size() > 0) {
                            for (Map<String, Object> enginTag : enginTags) {
                                RecordSet currentIngTagRecord = engintag_detail_rs.browse((String) enginTag.get("id"));
                                currentIngTagRecord.update(new HashMap<String, Object>(){{
                                    put("thing_property", "");
                                }});
                            }
                        }
                        // The detail stores the id taken from the matched property map.
                        RecordSet currentIoTagDetailRs = iotag_detail_rs.browse((String) ioTagDetail.get("id"));
                        currentIoTagDetailRs.update(new HashMap<String, Object>(){{
                            put("thing_property", matchingProperty.get("id"));
                        }});
                        // Marks the property as used, so later details and later io tags of the
                        // same entity cannot bind to it in this call.
                        matchingProperty.put("edge_code_use", true);
                    } else {
                        // 没有匹配到模型点位
                        RecordSet currentIoTagDetailRs = iotag_detail_rs.browse((String) ioTagDetail.get("id"));
                        // Details with no match, including all of them when the script returns
                        // null, get thing_property set to an empty string.
                        currentIoTagDetailRs.update(new HashMap<String, Object>(){{put("thing_property", "");}});
                    }
                }
            } catch (ScriptException e) {
                // Script errors are wrapped in AppException, which stops processing of the
                // remaining io tags.
                throw new AppException(e);
            } finally {
                scriptManager.stop();
            }
            // ===================================== Step. 4.3 END =============================================
        }

        // Returns true whenever the loop finishes; failures come back only as exceptions.
        return true;
    }
}
