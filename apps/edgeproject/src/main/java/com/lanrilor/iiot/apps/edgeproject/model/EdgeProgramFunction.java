/*
 * Registers a business model that stores one JSON content field per gateway (belong_smdc) and
 * exposes two service methods that return tree or list data as plain maps. getEasyList reads the
 * stored content for a gateway and parses it as a JSON list of nodes. It puts a fixed "IO" child
 * at the front of the "IOLink" node, or builds a default one-node tree when nothing usable is
 * stored. getIoList lists the tags of one device, preferring synced edge tag detail records and
 * otherwise falling back to configuration records reached through the gateway's thing entities and
 * device type.
 */
package com.lanrilor.iiot.apps.edgeproject.model;

import com.alibaba.fastjson.JSONObject;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.model.Bool;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.Property;
import com.lanrilor.snest.sdk.SDK;
import com.lanrilor.snest.sdk.properties.TextProperty;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SDK.Model(
        name = "iiot_edge_program_function",
        type = SDK.Model.ModelType.Buss,
        isAutoLog = Bool.True,
        displayName = "边缘编程函数"
)
public class EdgeProgramFunction extends Model {

    private final static Logger logger= LoggerFactory.getLogger(EdgeProgramFunction.class);

    /**
     * Indexed to match the equality lookups on this column made by getEasyList and by the edge
     * sync search in getIoList.
     */
    static Property belong_smdc=Property.String().displayName("所属smdc的物实体id").isDbIndex();
    /**
     * Holds the whole node tree as one JSON array, which is why the length is set so high.
     */
    static Property content=((TextProperty) (Object) Property.Text().displayName("内容")).length(100000000);

    /**
     * The IO node is added only to the parsed copy that is returned; the stored content is not
     * written back.
     */
    @SDK.MethodService
    public List<Map<String,Object>> getEasyList(RecordSet rs, String gatewayId){
        Map<String,Object> ioObject=new HashMap<>();
        ioObject.put("name","IO");
        ioObject.put("displayName","对象");
        ioObject.put("children",new ArrayList<>());

        // Only the first record for the gateway is read (limit 1, offset 0); any further records
        // are ignored.
        List<Map<String,Object>> functionList=rs.search(Filter.equal("belong_smdc",gatewayId), Arrays.asList("*"),1,0,null);
        if (CollectionUtils.isNotEmpty(functionList)){
            Map<String,Object> functionMap=functionList.get(0);
            String content=(String)functionMap.get("content");
            if (StringUtils.isNotBlank(content)) {
                // The content must be a JSON array of objects; each element becomes a map, so the
                // name lookup and the children list below work on map entries.
                List<Map<String,Object>> result=JSONObject.parseObject(content,List.class);
                // Only the first node named IOLink receives the IO child; with no such node the
                // parsed list is returned unchanged.
                Map<String,Object> ioLink=result.stream().filter(map->"IOLink".equals(map.get("name"))).findFirst().orElse(null);
                if (ioLink!=null){
                    // Creates the children list when the key is missing or mapped to null, so the
                    // cast and insert below have a list to work on.
                    ioLink.putIfAbsent("children",new ArrayList<>());
                    List<Map<String,Object>> children=(List<Map<String,Object>>)ioLink.get("children");
                    // Index 0 keeps IO as the first child ahead of any stored children.
                    children.add(0,ioObject);
                }
                return result;
            }
        }
        // Reached when no record exists or its content is blank: a single IOLink root whose only
        // child is IO.
        List<Map<String,Object>> result=new ArrayList<>();
        List<Map<String,Object>> children=new ArrayList<>();
        children.add(ioObject);
        Map<String,Object> functionMap=new HashMap<>();
        functionMap.put("name","IOLink");
        functionMap.put("displayName","设备通讯");
        functionMap.put("children",children);
        result.add(functionMap);
        return result;
    }

    /**
     * limit, offset and order page only the final tag query of whichever branch runs, so a page
     * holds at most limit entries.
     */
    @SDK.MethodService
    public List<Map<String,Object>> getIoList(RecordSet rs, String gatewayId, String deviceFullName, Integer limit, Integer offset, String order){
        // A synced edge record for the gateway selects the first branch; without one, the
        // configuration tables are used.
        List<Map<String,Object>> edgeMapList=rs.getMeta().get("iiot_edgesync").search(Filter.equal("belong_smdc",gatewayId), Collections.singletonList("*"),1,0,"");
        if (CollectionUtils.isNotEmpty(edgeMapList)){
            Map<String,Object> edgeMap=edgeMapList.get(0);
            String edgeId=(String)edgeMap.get("id");
            Filter filterIoTag=Filter.equal("edge_id",edgeId);
            // Narrows the search to tag names matched by rlike against the device's full name
            // followed by a dot.
            filterIoTag.and(Filter.rlike("iotag_name",deviceFullName+"."));
            List<Map<String,Object>> ioTagList=rs.getMeta().get("iiot_edgesync_iotag_detail").search(filterIoTag, Collections.singletonList("*"),limit,offset,order);
            // Returns the search result itself, whether empty or null, rather than a new list.
            if (CollectionUtils.isEmpty(ioTagList)){
                return ioTagList;
            }
            List<Map<String,Object>> result=new ArrayList<>();
            for (Map<String, Object> ioTagMap : ioTagList) {
                String iotag_name=(String) ioTagMap.get("iotag_name");
                String[] splitTagName=iotag_name.split("\\.");
                // The short tag name is the last dot segment, e.g. "Ch1.Dev1.Temp" gives "Temp".
                String tagName=splitTagName[splitTagName.length-1];
                Map<String,Object> resultItem=new HashMap<>();
                resultItem.put("name",tagName);
                resultItem.put("displayName",tagName);
                resultItem.put("tooltip",tagName);
                // With no stored data type, only the two system tags get a fixed type; every other
                // tag is returned without a dataType key.
                if (StringUtils.isBlank((String) ioTagMap.get("data_type"))){
                    if("System_WorkState".equals(tagName)){
                        resultItem.put("dataType","Integer");
                    }else if ("System_IsOnLine".equals(tagName)){
                        resultItem.put("dataType","Boolean");
                    }
                }else {
                    resultItem.put("dataType",ioTagMap.get("data_type"));
                }
                result.add(resultItem);
            }
            return result;
        }

        // The fallback looks the device up by its short name, e.g. "Ch1.Dev1" gives "Dev1".
        String[] splitTagName=deviceFullName.split("\\.");
        String deviceName=splitTagName[splitTagName.length-1];
        // Only entity ids are needed; up to 100000 entities of the gateway are read.
        List<Map<String,Object>> entityMapList=rs.getMeta().get("iiot_thing_entity").search(Filter.equal("gateway",gatewayId),Collections.singletonList("id"),100000, 0, "");
        if (CollectionUtils.isEmpty(entityMapList)){
            return new ArrayList<>();
        }
        List<String> entityIds=entityMapList.stream().map(u -> (String) u.get("id")).collect(Collectors.toList());
        // The device must belong to one of the gateway's entities and carry the short name; only
        // the first match's type and entity are used.
        Filter filterDevice=Filter.equal("EntityId",entityIds);
        filterDevice.and(Filter.equal("Name",deviceName));
        List<Map<String,Object>> deviceMapList=rs.getMeta().get("iiot_config_iolink_device").search(filterDevice,Arrays.asList("DeviceType","EntityId"),1,0,"");
        if (CollectionUtils.isEmpty(deviceMapList)){
            return new ArrayList<>();
        }
        Map<String,Object> deviceMap=deviceMapList.get(0);
        String deviceType=(String) deviceMap.get("DeviceType");
        String EntityId=(String) deviceMap.get("EntityId");
        Filter filterIoTag=Filter.equal("DeviceType",deviceType);
        filterIoTag.and(Filter.equal("EntityId",EntityId));
        // Tags come from the searchTagsList call on the base tag model. Entries from this branch
        // carry name fields only, with no dataType.
        List<Map<String,Object>> ioTagList=(List<Map<String, Object>>) rs.getMeta().get("iiot_config_base_iotags").call("searchTagsList",filterIoTag,Arrays.asList("*"),limit,offset,order);
        if (CollectionUtils.isEmpty(ioTagList)){
            return new ArrayList<>();
        }
        List<Map<String,Object>> result=new ArrayList<>();
        for (Map<String, Object> ioTagMap : ioTagList) {
            String Name=(String) ioTagMap.get("Name");
            Map<String,Object> resultItem=new HashMap<>();
            resultItem.put("name",Name);
            resultItem.put("displayName",Name);
            resultItem.put("tooltip",Name);
            result.add(resultItem);
        }
        return result;
    }
}
