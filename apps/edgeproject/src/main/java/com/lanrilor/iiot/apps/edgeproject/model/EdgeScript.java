/*
 * Stores user scripts linked to a thing entity, and uses a script to bind IO tag points to that
 * entity's properties. create rejects scripts that lack the words the matcher relies on. execute
 * finds the entity and its first edge sync record, then walks each IO tag table bound to an
 * entity. For each table it collects the tag names and loads the entity's properties once, then
 * passes both to the script processor. Each matched property id is written onto the tag detail
 * row. Property maps are cached per entity and shared across tables, and their edge_code_use flag
 * stops one property from binding two points in a run.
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
     * Required link to the entity; execute reads it as the smdc id when called without one.
     */
    static Property belong_smdc = Property.ManyToOne("iiot_thing_entity").displayName("所属SMDC实体").isRequired().isDbIndex();

    static Property name = Property.String().displayName("脚本名称").isRequired();
    static Property code = Property.Text().displayName("脚本").isRequired();

    private static final Logger logger = LoggerFactory.getLogger(EdgeScript.class);


    /**
     * Each script must contain all four words as plain substrings, so a script such as "defx
     * resultMap tagNames properties" passes; a missing code value fails with a
     * NullPointerException on contains.
     */
    public RecordSet create(RecordSet rs, final List<Map<String, Object>> valuesList) {

        for (Map<String, Object> valuesMap : valuesList) {
            String scriptCode = (String) valuesMap.get("code");
            if (!scriptCode.contains("def") || !scriptCode.contains("resultMap") || !scriptCode.contains("tagNames") || !scriptCode.contains("properties")) {
                throw new AppException("脚本编写错误，请调整后再确认");
            }
        }

        // The insert is delegated only after every values map passes, so one bad script rejects
        // the whole batch.
        return (RecordSet) rs.callSuper(EdgeScript.class, "create", valuesList);
    }


    /**
     * 脚本处理
     *
     * @param rs            参数
     * @param smdc_id       用户未选择脚本，需要使用系统默认脚本时，规则匹配 需要用到smdc
     */
    @SDK.MethodService(description = "执行脚本匹配逻辑")
    public Boolean execute(RecordSet rs, String smdc_id) {

        // True runs the built-in script for the given smdc_id; false runs the code of the single
        // record in rs.
        Boolean execute_default = true;

        if(StringUtils.isBlank(smdc_id)){                   //未传smdc_id时，必须且只能选择一个脚本
            // When smdc_id is supplied, rs is neither checked nor read for code, and the built-in
            // script runs.
            if(Objects.isNull(rs) || rs.size()!=1){
                throw new AppException("脚本ID参数传递异常，请检查");
            } else{
                execute_default = false;
                smdc_id = rs.getStr("belong_smdc");
            }
        }

        // Only the first record found with a limit of 1 is used, even if several match.
        List<Map<String, Object>> edgesync = rs.getMeta().get("iiot_edgesync")
                .search(Filter.equal("belong_smdc", smdc_id), Arrays.asList("belong_smdc"), 1,0,"");

        if (Objects.isNull(edgesync) || edgesync.size() == 0) {
            throw new AppException("未能找到工程信息");
        }

        String edge_id = (String) edgesync.get(0).get("id");

        List<Map<String, Object>> ioTags = rs.getMeta().get("iiot_edgesync_iotag")
                .search(Filter.equal("edge_id", edge_id), Arrays.asList("edge_id", "thing_entity", "io_tag_details"), 1000000,0,"");
        // An empty project is treated as success and nothing is updated.
        if (Objects.isNull(ioTags) || ioTags.size() == 0) {

            logger.warn("云边协同执行默认规则结束，当前工程没有io_tag点信息");
            return true;
        }

        String scriptCode = "";
        // The built-in script maps each tag name to the property whose custom_property_id is equal
        // to it, so tag "A_B" binds to the property with custom_property_id "A_B".
        if(execute_default){
                                //这是系统默认脚本  用于解耦
            scriptCode =
                    "def resultMap = [:]\n" +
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

        }else {
                                                 //这是用户自定义脚本
            scriptCode = rs.getStr("code");

            // A blank custom script is rejected before any row is touched.
            if(StringUtils.isBlank(scriptCode)){
                throw new AppException("脚本为空，请完善后再执行");
            }

        }

        // Keyed by entity id; the same property maps, with their edge_code_use flags, are reused
        // by every tag table of that entity.
        Map<String, List<Map<String, Object>>> entity_properties_map = new HashMap<>(); //每个实体所有属性
        RecordSet iotag_detail_rs = rs.getMeta().get("iiot_edgesync_iotag_detail"); //批量更新属性使用
        RecordSet engintag_detail_rs = rs.getMeta().get("iiot_edgesync_engintag_detail"); //批量更新属性使用

        for(Map<String, Object> ioTag:ioTags){

            String thing_entity_id = (String)ioTag.get("thing_entity");
            String ioTag_id = (String)ioTag.get("id");

            if(StringUtils.isBlank(thing_entity_id)) continue;  //点表未绑定实体

            List<Map<String, Object>> ioTagDetails = iotag_detail_rs
                    .search(
                            Filter.equal("iotag_id",ioTag_id),
                            Arrays.asList("iotag_name"),
                            10000000,0,"");
            // Tables with no detail rows are skipped and keep their bindings.
            if(Objects.isNull(ioTagDetails) || ioTagDetails.size()==0) continue; //点表无点类明细

            List<String> tagNames = new LinkedList<>();  //TAG点名数组
            for(Map<String, Object>  ioTagDetail:ioTagDetails){

                String tagName = (String)ioTagDetail.get("iotag_name");
                // For example "PLC1.Temp" becomes "PLC1_Temp"; writing it back into the detail map
                // keeps the later lookup in the script result on the same key.
                tagName = tagName.replace(".", "_"); //替换为下划线 ，因为脚本中不允许出现（.）怪异的书写格式
                tagNames.add(tagName);
                ioTagDetail.put("iotag_name",tagName);
            }

            if(!entity_properties_map.containsKey(thing_entity_id)){    //实体属性只请求一次

                List<Map<String, Object>> properties = rs.getMeta().get("iiot_thing_property")
                        .search(
                                Filter.equal("entity_id",thing_entity_id),
                                Arrays.asList("custom_property_id", "name","description"),
                                10000000,0,""
                        );

                // An entity with no properties is not cached, so it is searched again for each of
                // its tag tables.
                if(Objects.isNull(properties) || properties.size()==0) continue;    //实体未绑定监控点

                // Starts every property as unused for this run.
                properties.forEach(property -> property.put("edge_code_use",false));

                entity_properties_map.put(thing_entity_id,properties);
            }

            try {
                Map<String, Object> args = new HashMap<String,Object>(){{
                    put("tagNames",tagNames);
                    put("properties",entity_properties_map.get(thing_entity_id));
                }};

                // The result must be a map keyed by tag name whose values carry edge_code_use; the
                // built-in script returns the cached maps themselves, so marking them later
                // changes the cache.
                HashMap maching = (HashMap) rs.getMeta().get("iiot_program_script_processor")
                        .call("execScript",scriptCode, args);  //Map<String,Map>

                for(Map<String, Object>  ioTagDetail:ioTagDetails){

                    // A point with no match, or a null result, has its binding cleared.
                    if(Objects.isNull(maching) || !maching.containsKey(ioTagDetail.get("iotag_name"))) { //脚本对点进行规则匹配、未匹配到点

                        //更新该点信息thing_property 为空
                        iotag_detail_rs.browse((String) ioTagDetail.get("id")).update(new HashMap<String, Object>() {
                            {
                                put("thing_property", "");
                            }
                        });

                        continue;
                    }

                    Map<String, Object> matchingProperty = (Map<String, Object>)maching.get(ioTagDetail.get("iotag_name"));
                    // A property already taken in this run leaves the point's current
                    // thing_property unchanged.
                    if( (Boolean)matchingProperty.get("edge_code_use")) continue;  //一个属性只能对应一个点


                    //更新对应码表的点名（库里存了两个映射关系）
                    List<Map<String, Object>> enginTags = engintag_detail_rs.search(Filter.AND(Filter.equal("edge_id",edge_id), Filter.equal("thing_entity",thing_entity_id))
                            , Arrays.asList("edge_id"), 10000000, 0, "");

                    // Every engine tag row for this edge and entity is cleared, once for each
                    // matched point, not only the row tied to this point.
                    if (!Objects.isNull(enginTags) && enginTags.size() > 0) {

                        for(Map<String, Object> enginTag:enginTags){

                            RecordSet browseResult = engintag_detail_rs.browse((String) enginTag.get("id"));
                            Map<String, Object> engineTagMap = new HashMap<String, Object>(){{put("thing_property", "");}};
                            browseResult.update(engineTagMap);
                        }
                    }

                    //更新该点信息thing_property
                    iotag_detail_rs.browse((String) ioTagDetail.get("id")).update(new HashMap<String, Object>() {
                        {
                            // Binds the point to the matched property's id.
                            put("thing_property", matchingProperty.get("id"));
                        }
                    });

                    //标记该属性已被点占用
                    matchingProperty.put("edge_code_use",true);
                }

            } catch (Exception e) {
                logger.error("自动绑定属性异常",e);
                // Any error stops the remaining tables, and updates already issued are not undone
                // here.
                return false;
            }
        }
        // Reached only when every table was handled or skipped.
        return true;
    }
}
