/*
 * Declares the cluster-monitoring send-policy business model for the platform SDK through static
 * Property definitions. The stored fields hold the script, name, enable flag, receiving group ids,
 * channel configs and monitored services. The fields marked isStore(False) either carry fixed
 * default values or are filled by the compute method named in computeMethod. Two of those methods
 * look up related group or channel records through the record set's metadata and join their names.
 * The exposed service method assembles a three-category metric tree from MonitorMetricsEnums.
 */
package com.lanrilor.iiot.apps.messagepolicyclustermanager.model;

import com.alibaba.fastjson.JSON;
import com.lanrilor.iiot.apps.messagepolicyclustermanager.common.ChannelConfig;
import com.lanrilor.iiot.apps.messagepolicyclustermanager.common.enums.MonitorMetricsEnums;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.model.Bool;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.Property;
import com.lanrilor.snest.sdk.SDK;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

/**
 * 集群指标 发送策略
 */


@SDK.Model(name = "iiot_message_sendpolicy_clustermanager",
        parent = "iiot_factory_scope",
        type = SDK.Model.ModelType.Buss,
        isAutoLog = Bool.True,
        displayName = "集群监控发送策略模型")
public class ClusterManagerSendPolicy extends Model {

    /**
     * Not stored, so this and type_value only carry their defaults, which identify the policy
     * type.
     */
    static Property type_key = Property.String()
            .isStore(Bool.False)
            .displayName("策略类型key")
            .defaultValue("clusterManager");
    static Property type_value = Property.String()
            .isStore(Bool.False)
            .displayName("策略类型名称")
            .defaultValue("集群监控");
    static Property condition_script = Property.Text()
            .displayName("脚本")
            .length(50000);    // 脚本

    /**
     * Not stored; get_trigger_condition supplies the value when the record is read.
     */
    static Property trigger_condition = Property.String()
            .isStore(Bool.False)
            .displayName("触发条件")
            .computeMethod("get_trigger_condition"); // 触发条件

    /**
     * Up to 128 characters, limited to CJK ideographs, ASCII letters, digits and underscore, so
     * spaces and hyphens fail validation.
     */
    static Property name = Property.String()
            .displayName("策略名称")
            .length(128)
            .validationType("^[\u4e00-\u9fa5a-zA-Z0-9_]+$")
            .isRequired();
    static Property desc = Property.String()
            .displayName("描述")
            .length(500);

    /**
     * Stored as code "1" or "0", each mapped to a display label; new records start enabled.
     */
    static Property is_enable = Property.Enum()
            .displayName("启用状态")
            .isRequired()
            .values(
                    new HashMap<String, String>() {
                        {
                            put("1", "启用");
                            put("0", "停用");
                        }
                    })
            .defaultValue("1");   // 启用状态

    static Property receive_group_ids = Property.List(String.class)
            .displayName("消息接收组")
            .isRequired();      // 消息接收组

    static Property receive_group_names = Property.String()
            .isStore(Bool.False)
            .displayName("消息接收组名称")
            .computeMethod("get_receive_group_names");     // 消息接收组名称

    /**
     * Persisted with length 5000; get_channel_type_values reads it back as JSON text.
     */
    static Property channel_configs = Property.List(ChannelConfig.class)
            .length(5000)
            .displayName("渠道配置")
            .isRequired();    // 渠道配置

    static Property channel_type_values = Property.String()
            .isStore(Bool.False)
            .displayName("渠道类型")
            .computeMethod("get_channel_type_values");  // 渠道类型

    static Property monitor_services = Property.List(String.class)
            .displayName("服务名称")
            .isRequired();      // 服务名称

    /**
     * Returns the same fixed label whatever the record holds.
     */
    public Object get_trigger_condition( RecordSet rs, String propertyName) {
        return "集群监控";
    }

    public Object get_receive_group_names(RecordSet rs, String propertyName) {
        String group_names = "";
        // Resolves names only for a single-record set; a null, empty or multi-record set returns
        // "" without querying.
        if (!Objects.isNull(rs) && rs.size() == 1) {
            List<String> groupIds = (List<String>) rs.get("receive_group_ids");
            // Fetches only the name field of the matching receive groups, at most 1000 rows from
            // offset 0, with an empty order string.
            List<Map<String, Object>> groupList = rs.getMeta().get("iiot_messagepush_receive_group").search(Filter.in("id", groupIds),
                    Arrays.asList("name"), 1000, 0, "");
            if (Objects.isNull(groupList) || groupList.isEmpty()) {
                return group_names;
            } else {
                List<String> groupNames = groupList.stream().map(map -> (String) map.get("name")).collect(Collectors.toList());
                // Joins names in search-result order, e.g. groups "A" and "B" become "A,B".
                group_names = String.join(",", groupNames);
                return group_names;
            }
        } else {
            return group_names;
        }
    }

    public Object get_channel_type_values(RecordSet rs, String propertyName) {
        String type_names = "";
        if (!Objects.isNull(rs) && rs.size() == 1) {
            // The config list is read as a string and parsed with fastjson; if nothing parses, the
            // method returns "" before searching.
            List<ChannelConfig> channelConfigs = JSON.parseArray(rs.getStr("channel_configs"), ChannelConfig.class);
            if (Objects.isNull(channelConfigs) || channelConfigs.isEmpty()) {
                return type_names;
            }
            // Only the channel ids are kept; the names shown come from the channel records, not
            // from the configs themselves.
            List<String> channel_ids = channelConfigs.stream().map(map -> map.getChannel_id()).collect(Collectors.toList());
            List<Map<String, Object>> channelList = rs.getMeta().get("iiot_messagepush_channel").search(Filter.in("id", channel_ids),
                    Arrays.asList("name"), 1000, 0, "");
            if (Objects.isNull(channelList) || channelList.isEmpty()) {
                return type_names;
            } else {
                List<String> nameList = channelList.stream().map(map -> (String) map.get("name")).collect(Collectors.toList());
                type_names = String.join(",", nameList);
                return type_names;
            }
        } else {
            return type_names;
        }
    }


    @SDK.MethodService(description = "获取集群监控指标列表")
    public List<Map> getClusterManagerMetrics(RecordSet rs) {
        // Nodes are added in a fixed order of basic, application and jvm. Each node carries "key",
        // "describe" and "children", the children being the matching toEasyList output.
        List<Map> result = new ArrayList<>();

        //基本信息
        Map basicData = new HashMap<>();
        basicData.put("key", "basic");
        basicData.put("describe", "基本信息");
        basicData.put("children", MonitorMetricsEnums.ContainerMetrics.toEasyList());
        result.add(basicData);

        //应用负载指标
        Map applicationData = new HashMap<>();
        applicationData.put("key", "application");
        applicationData.put("describe", "应用负载指标");
        applicationData.put("children", MonitorMetricsEnums.ServiceMetrics.toEasyList());
        result.add(applicationData);

        //JVM监控
        Map jvmData = new HashMap<>();
        jvmData.put("key", "jvm");
        jvmData.put("describe", "JVM监控");
        jvmData.put("children", MonitorMetricsEnums.JvmMetrics.toEasyList());
        result.add(jvmData);


        return result;
    }

}
