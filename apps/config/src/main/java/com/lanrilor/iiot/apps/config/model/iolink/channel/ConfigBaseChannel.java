/*
 * Turns stored channel records into device JSON maps and finds channels by device. getJson strips
 * persistence fields from a record and adds shared channel settings; the net, serial and virtual
 * models in this package pass their data through rs.callSuper before adding their own parts.
 * getChannelModel maps a channel type to a model name through ChannelEnums. searchByEntityId and
 * searchChannelByDevice use that name to pick the typed model, and searchChannelByDevice then
 * calls each model's searchChannel and groups the matches by device.
 */
package com.lanrilor.iiot.apps.config.model.iolink.channel;

import com.lanrilor.iiot.apps.config.common.enums.ChannelEnums;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.SDK;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

/**
 * @Classname ConfigBaseChannel
 */
@SDK.Model(name = "iiot_config_base_channel", type = SDK.Model.ModelType.Data, displayName = "集中式配置基础通道")
public class ConfigBaseChannel extends Model {
    /**
     * Changes the caller's map and returns that same map, not a copy, so the caller's record loses
     * its id, tenant and audit fields; null input returns null. ChannelConfig is a new map on each
     * call, and its timeouts and buffer sizes are fixed values, not read from the record.
     */
    public Map<String,Object> getJson(RecordSet rs, Map<String,Object> channelData) {
        if(channelData == null){
            return null;
        }
        channelData.remove("id");
        channelData.remove("EntityId");
        channelData.remove("ChannelType");
        channelData.remove("tenant_id");
        channelData.remove("create_user");
        channelData.remove("create_date");
        channelData.remove("update_user");
        channelData.remove("update_date");

        channelData.put("EnableShared",true);
        channelData.put("IsSingleThread",true);

        Map<String,Object> channelConfig = new HashMap<>();
        channelConfig.put("ReadTimeout",1000);
        channelConfig.put("WriteTimeOut",1000);
        channelConfig.put("ReadBufferSize",102400);
        channelConfig.put("WriteBufferSize",1024);

        channelData.put("ChannelConfig",channelConfig);
        return channelData;
    }

    /**
     * 根据多个EntityId查询通道数据
     */
    public List<Map<String,Object>> searchChannel(RecordSet rs,List<String> entityIds){
        // Matches every record whose EntityId is in the list, capped at 10000 rows starting at
        // offset 0.
        Filter filter = Filter.in("EntityId",entityIds);
        return rs.search(filter, Arrays.asList("*"),10000,0,null);
    }

    /**
     * 根据EntityId和通道类型查询
     */
    @SDK.MethodService(description = "查询通道数据")
    public Map<String,Object> searchByEntityId(RecordSet rs,String EntityId,String ChannelType){
        // Resolves the typed channel model for ChannelType, then fetches at most one record for
        // the device; with no match an empty map is returned rather than null.
        String modelName = (String) rs.call("getChannelModel",ChannelType);
        RecordSet subModel = rs.getMeta().get(modelName);
        List<Map<String, Object>> searchResult = subModel.search(Filter.equal("EntityId", EntityId), Arrays.asList("*"), 1, 0, null);
        if (searchResult == null || searchResult.size() == 0) {
            return new HashMap<>();
        } else {
            return searchResult.get(0);
        }
    }

    public Map<String, List<Map<String, Object>>> searchChannelByDevice(RecordSet rs, Map<String, List<String>> channelDeviceIdMap) {
        List<Map<String, Object>> channelList = new ArrayList<>();
        // Keys are channel types and values are the device EntityIds that use that type; a type
        // with a blank model name is skipped, and a null search result adds nothing.
        for (Map.Entry<String, List<String>> channelEntry : channelDeviceIdMap.entrySet()) {
            String channel = channelEntry.getKey();
            List<String> entityIds = channelEntry.getValue();
            String modelName = (String) rs.call("getChannelModel", channel);
            if (StringUtils.isBlank(modelName)) {
                continue;
            }
            RecordSet model = rs.getMeta().get(modelName);
            List<Map<String, Object>> channelByType = (List<Map<String, Object>>) model.call(   "searchChannel", entityIds);
            if (channelByType != null) {
                channelList.addAll(channelByType);
            }
        }
        // Groups every collected record by its EntityId, so one device can hold channels of
        // several types, e.g. a net and a serial channel under the same id.
        Map<String, List<Map<String, Object>>> deviceChannels = channelList.stream().collect(
                Collectors.groupingBy(m -> (String) m.get("EntityId"), Collectors.mapping(e -> e,
                        Collectors.toList())));
        Map<String,List<Map<String,Object>>> result =new HashMap<>();
        deviceChannels.forEach((deviceId,deviceChannelList)->{
            // Sorts each device's channels by ascending "index"; a pair where either map lacks
            // index compares as equal. An index value must be an Integer, or the cast throws.
            List<Map<String, Object>> deviceChannelSorted = deviceChannelList.stream().sorted(
                    new Comparator<Map>() {
                        @Override
                        public int compare(Map o1, Map o2) {
                            if (o1.containsKey("index") && o2.containsKey("index")) {
                                int index1 = (int) o1.get("index");
                                int index2 = (int) o2.get("index");
                                if (index1 > index2) {
                                    return 1;
                                } else if (index1 == index2) {
                                    return 0;
                                }
                                return -1;
                            } else {
                                return 0;
                            }
                        }
                    }
            ).collect(Collectors.toList());
            result.put(deviceId,deviceChannelSorted);
        });
        return result;
    }

    /**
     * 根据通道类型获取对应的模型名
     */
    public String getChannelModel(RecordSet rs,String channelType){
        return ChannelEnums.getModelName(channelType);
    }
}
