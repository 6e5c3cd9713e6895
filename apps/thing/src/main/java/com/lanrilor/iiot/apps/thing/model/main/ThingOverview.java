/*
 * Builds a one-row overview of counts for a dashboard data model. search reads an optional
 * project_id from the filter and calls statEntity, which counts rows of iiot_thing_entity by type,
 * network mode, online status and enable flag. It then calls statModel, which counts
 * iiot_thing_model rows by model_type while leaving out system models, and merges both maps. The
 * tag count comes from the iiot_thing_property model's getOverviewTagCount. Only metric names
 * listed in the requested properties end up as keys, and project_id narrows the entity and tag
 * counts but not the model counts.
 */
package com.lanrilor.iiot.apps.thing.model.main;

import com.lanrilor.iiot.apps.thing.common.CustomSqlUtils;
import com.lanrilor.iiot.apps.thing.common.FilterParamsUtils;
import com.lanrilor.iiot.apps.thing.common.enums.SysModelEnums;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.Property;
import com.lanrilor.snest.sdk.SDK;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 物资源总览model
 */
@SDK.Model(
        name = "iiot_thing_overview_model",
        type = SDK.Model.ModelType.Data,
        displayName = "物资源总览"
)
public class ThingOverview extends Model {

    private static final Logger logger = LoggerFactory.getLogger(ThingOverview.class);

    /**
     * Computed in statEntity from the five per-category totals; factory entities (entity_type 4)
     * are kept in their own count and are not part of this sum.
     */
    static Property thing_entity_total_count = Property.Integer().displayName("物实体总数"); // 物实体总数: 直连设备、SMDC设备、SMDC子设备、网关设备、网关子设备之和
    static Property manu_entity_total_count = Property.Integer().displayName("工厂实体总数"); // 工厂实体总数: entity_type=4

    static Property direct_device_total_count = Property.Integer().displayName("直连设备总数"); // 直连设备总数-entity_type=1 and networkMode=directConn
    static Property online_direct_device_total_count = Property.Integer().displayName("直连设备总数-在线"); // 直连设备总数-在线: sie_online=1
    static Property offline_direct_device_total_count = Property.Integer().displayName("直连设备总数-离线"); // 直连设备总数-离线: sie_online=2
    /**
     * statEntity also puts enabled rows whose sie_online is blank into this bucket, not only rows
     * with sie_online 3.
     */
    static Property inactive_direct_device_total_count = Property.Integer().displayName("直连设备总数-未激活"); // 直连设备总数-未激活: sie_online=3
    /**
     * A disabled row lands here whatever its sie_online value, so it is never also counted as
     * online, offline or inactive.
     */
    static Property stop_direct_device_total_count = Property.Integer().displayName("直连设备总数-停用"); // 直连设备总数-停用: is_enable=0

    static Property smdc_device_total_count = Property.Integer().displayName("SMDC设备总数"); // SMDC设备总数-entity_type=3
    static Property online_smdc_device_total_count = Property.Integer().displayName("SMDC设备总数-在线"); // SMDC设备总数-在线: sie_online=1
    static Property offline_smdc_device_total_count = Property.Integer().displayName("SMDC设备总数-离线"); // SMDC设备总数-离线: sie_online=2
    static Property inactive_smdc_device_total_count = Property.Integer().displayName("SMDC设备总数-未激活"); // SMDC设备总数-未激活: sie_online=3
    static Property stop_smdc_device_total_count = Property.Integer().displayName("SMDC设备总数-停用"); // SMDC设备总数-停用: is_enable=0

    static Property gateway_device_total_count = Property.Integer().displayName("网关设备总数"); // 网关设备总数-entity_type=2
    static Property online_gateway_device_total_count = Property.Integer().displayName("网关设备总数-在线"); // 网关设备总数-在线: sie_online=1
    static Property offline_gateway_device_total_count = Property.Integer().displayName("网关设备总数-离线"); // 网关设备总数-离线: sie_online=2
    static Property inactive_gateway_device_total_count = Property.Integer().displayName("网关设备总数-未激活"); // 网关设备总数-未激活: sie_online=3
    static Property stop_gateway_device_total_count = Property.Integer().displayName("网关设备总数-停用"); // 网关设备总数-停用: is_enable=0

    /**
     * Rows whose id belongs to SysModelEnums.getSysModelId() are excluded from this and from the
     * three per-type model counts.
     */
    static Property thing_model_total_count = Property.Integer().displayName("物模型总数"); // 物模型总数: iiot_thing_model where model_type in (1,2,3)
    static Property device_thing_model_total_count = Property.Integer().displayName("设备模型总数"); // 设备模型总数: iiot_thing_model where model_type=1
    static Property gateway_thing_model_total_count = Property.Integer().displayName("网关模型总数"); // 网关模型总数: iiot_thing_model where model_type=2
    static Property smdc_thing_model_total_count = Property.Integer().displayName("smdc模型总数"); // smdc模型总数: iiot_thing_model where model_type=3
    /**
     * statModel always writes the Integer 0 here, unlike the other counts, which are Long.
     */
    static Property manu_thing_model_total_count = Property.Integer().displayName("工厂模型总数"); // 工厂模型总数: 固定为0

    /**
     * statEntity counts smdcConn rows only when entity_type is 1; the same holds for the gateway
     * child counts below.
     */
    static Property smdc_child_device_total_count = Property.Integer().displayName("smdc子设备总数"); // SMDC子设备总数: iiot_thing_entity where  networkMode=smdcConn
    static Property online_smdc_child_device_total_count = Property.Integer().displayName("smdc子设备在线总数"); // 在线SMDC子设备总数: iiot_thing_entity where sie_online = 1 and networkMode=smdcConn
    static Property offline_smdc_child_device_total_count = Property.Integer().displayName("smdc子设备离线总数"); // 离线SMDC子设备总数: iiot_thing_entity where sie_online = 2 and networkMode=smdcConn
    static Property inactive_smdc_child_device_total_count = Property.Integer().displayName("smdc子设备未激活总数"); // 未激活SMDC子设备总数: iiot_thing_entity where sie_online = 3 and networkMode=smdcConn
    static Property stop_smdc_child_device_total_count = Property.Integer().displayName("smdc子设备停用总数"); // smdc停用子设备总数: iiot_thing_entity where  networkMode=smdcConn and is_enable = 0

    static Property gateway_child_device_total_count = Property.Integer().displayName("网关子设备总数"); // 网关子设备总数: iiot_thing_entity where  networkMode=gatewayConn
    static Property online_gateway_child_device_total_count = Property.Integer().displayName("网关子设备在线总数"); // 在线网关子设备总数: iiot_thing_entity where sie_online = 1 and networkMode=gatewayConn
    static Property offline_gateway_child_device_total_count = Property.Integer().displayName("网关子设备离线总数"); // 离线网关子设备总数: iiot_thing_entity where sie_online = 2 and networkMode=gatewayConn
    static Property inactive_gateway_child_device_total_count = Property.Integer().displayName("网关子设备未激活总数"); // 未激活网关子设备总数: iiot_thing_entity where sie_online = 3 and networkMode=gatewayConn
    static Property stop_gateway_child_device_total_count = Property.Integer().displayName("网关子设备停用总数"); // 网关停用子设备总数: iiot_thing_entity where  networkMode=gatewayConn and is_enable = 0

    /**
     * Filled by search through the iiot_thing_property model, using the same optional project id
     * as the entity counts.
     */
    static Property tags_total_count = Property.Integer().displayName("测点总数"); // 测点总数

    /**
     * Read from the filter as the project scope and never written into the returned row.
     */
    static Property project_id = Property.String().displayName("项目ID");

    /**
     * Returns null, not an empty list, when no properties are requested. limit, offset and order
     * are not used, because the answer is always one aggregated row.
     */
    @Override
    public List<Map<String, Object>> search(RecordSet rs, Filter filter, List<String> properties, Integer limit, Integer offset, String order) {
        if (CollectionUtils.isEmpty(properties)) {
            return null;
        }
        String projectId = null;
        if (filter != null) {
            // If the filter has no project_id, projectId stays null and the entity and tag counts
            // cover all projects.
            projectId = (String) FilterParamsUtils.getParamsFromFilter(filter,"project_id");
        }
        // statEntity returns a mutable HashMap, so putAll can add the model counts to it. The two
        // maps use different keys, so nothing is overwritten.
        Map result = statEntity(rs, properties, projectId);// 获取物实体总览指标
        Map modelData = statModel(rs, properties);// 获取物模型总览指标
        result.putAll(modelData);

        if (properties.contains("tags_total_count")) {// 获取测点数量
            // projectId may be null here. The value returned by the call is cast to Long, so that
            // model must return a Long or null.
            Long tagTotalCount = (Long) rs.getMeta().get("iiot_thing_property").call("getOverviewTagCount",projectId);
            result.put("tags_total_count",tagTotalCount);
        }

        // The single merged map is wrapped in an immutable one-element list.
        return Collections.singletonList(result);
    }

    /**
     * The method always returns true. The auth attribute names the permission the service is
     * registered under.
     */
    @SDK.MethodService(name = "alarmAuth", description = "报警", auth = "alarmAuth")
    public Object getAlarmAuth(RecordSet rs) {
        return true;
    }

    /**
     * 获取物实体总览指标
     */
    private Map statEntity(RecordSet rs, List<String> properties, String projectId) {
        // One grouped query returns a row for each combination of type, network mode, online
        // status and enable flag, with its count. The loop then folds those rows into per-category
        // status counters, and the totals are summed from them.
        Map result = new HashMap();

        String entitySql = "select entity_type,networkmode,sie_online,is_enable,count(*) as total from iiot_thing_entity  ";
        if (StringUtils.isNotBlank(projectId)) {
            // Single quotes in the project id are doubled before it is inlined into the SQL text.
            // A blank id adds no WHERE clause, so all projects are counted.
            entitySql += " where project_id = '"+projectId.replace("'", "''")+"' ";
        }
        // The GROUP BY columns are the same four non-aggregated columns as in the select, so each
        // distinct combination yields one row with its count in total.
        entitySql += "GROUP BY entity_type,sie_online,is_enable,networkmode ";

        List<Map<String, Object>> queryEntityResult = CustomSqlUtils.query(rs, entitySql);
        // With no rows, the method returns an empty map, so the requested keys are missing from
        // the result instead of being present with the value 0.
        if (queryEntityResult == null || queryEntityResult.size() == 0) return result;

        Long online_direct_device_total_count = 0L;
        Long offline_direct_device_total_count = 0L;
        Long inactive_direct_device_total_count = 0L;
        Long stop_direct_device_total_count = 0L;

        Long online_smdc_device_total_count = 0L;
        Long offline_smdc_device_total_count = 0L;
        Long inactive_smdc_device_total_count = 0L;
        Long stop_smdc_device_total_count = 0L;

        Long online_smdc_child_device_total_count = 0L;
        Long offline_smdc_child_device_total_count = 0L;
        Long inactive_smdc_child_device_total_count = 0L;
        Long stop_smdc_child_device_total_count = 0L;

        Long online_gateway_device_total_count = 0L;
        Long offline_gateway_device_total_count = 0L;
        Long inactive_gateway_device_total_count = 0L;
        Long stop_gateway_device_total_count = 0L;

        Long online_gateway_child_device_total_count = 0L;
        Long offline_gateway_child_device_total_count = 0L;
        Long inactive_gateway_child_device_total_count = 0L;
        Long stop_gateway_child_device_total_count = 0L;

        Long manu_entity_total_count = 0L;

        for (Map<String, Object> entityItem : queryEntityResult) {// 循环遍历统计
            // The casts assume CustomSqlUtils returns these columns as String values; any other
            // type would throw a ClassCastException.
            String entity_type = (String) entityItem.get("entity_type");
            String networkmode = (String) entityItem.get("networkmode");
            String sieOnline = (String) entityItem.get("sie_online");
            String isEnable = (String) entityItem.get("is_enable");
            // The disabled state takes precedence over the online status. Example: a row with
            // entity_type 1, directConn, sie_online 1, is_enable 0 and total 5 adds 5 to
            // stop_direct_device_total_count, not to the online count.
            if("0".equals(isEnable)){// 是否启用, 0:否 1:是
                sieOnline = "4";// 停用, 对应的sieOnline值为4
            }else if(StringUtils.isBlank(sieOnline)){
                sieOnline = "3";// 未激活, 对应的sieOnline值为3
            }
            // Going through toString means the count parses whatever numeric type the driver
            // returns for count(*).
            Long total = Long.parseLong(entityItem.get("total").toString());

            // A type-1 row whose networkmode is not directConn, gatewayConn or smdcConn matches no
            // branch and is not counted.
            if ("1".equals(entity_type)) {// 物实体类型 1设备 2网关 3SMDC 4工厂
                // 直连设备
                if ("directConn".equals(networkmode)) {
                    if ("1".equals(sieOnline)) {// 在线
                        online_direct_device_total_count += total;
                    } else if ("2".equals(sieOnline)) {// 离线
                        offline_direct_device_total_count += total;
                    } else if ("3".equals(sieOnline)) {// 未激活
                        inactive_direct_device_total_count += total;
                    }else if ("4".equals(sieOnline)) {// 停用
                        stop_direct_device_total_count += total;
                    }

                } else if ("gatewayConn".equals(networkmode)) {// 网关子设备
                    if ("1".equals(sieOnline)) {// 在线
                        online_gateway_child_device_total_count += total;
                    } else if ("2".equals(sieOnline)) {// 离线
                        offline_gateway_child_device_total_count += total;
                    } else if ("3".equals(sieOnline)) {// 未激活
                        inactive_gateway_child_device_total_count += total;
                    }else if ("4".equals(sieOnline)) {// 停用
                        stop_gateway_child_device_total_count += total;
                    }

                } else if ("smdcConn".equals(networkmode)) {// smdc子设备
                    if ("1".equals(sieOnline)) {// 在线
                        online_smdc_child_device_total_count += total;
                    } else if ("2".equals(sieOnline)) {// 离线
                        offline_smdc_child_device_total_count += total;
                    } else if ("3".equals(sieOnline)) {// 未激活
                        inactive_smdc_child_device_total_count += total;
                    }else if ("4".equals(sieOnline)) {// 停用
                        stop_smdc_child_device_total_count += total;
                    }
                }
            } else if ("2".equals(entity_type)) {// 网关设备
                if ("1".equals(sieOnline)) {// 在线
                    online_gateway_device_total_count += total;
                } else if ("2".equals(sieOnline)) {// 离线
                    offline_gateway_device_total_count += total;
                } else if ("3".equals(sieOnline)) {// 未激活
                    inactive_gateway_device_total_count += total;
                }else if ("4".equals(sieOnline)) {// 停用
                    stop_gateway_device_total_count += total;
                }
            } else if ("3".equals(entity_type)) {// SMDC设备
                if ("1".equals(sieOnline)) {// 在线
                    online_smdc_device_total_count += total;
                } else if ("2".equals(sieOnline)) {// 离线
                    offline_smdc_device_total_count += total;
                } else if ("3".equals(sieOnline)) {// 未激活
                    inactive_smdc_device_total_count += total;
                }else if ("4".equals(sieOnline)) {// 停用
                    stop_smdc_device_total_count += total;
                }
            } else if ("4".equals(entity_type)) {// 工厂设备
                // Factory rows are counted whatever their status, since sieOnline is not checked
                // for type 4.
                manu_entity_total_count += total;
            }


        }

        // Each category total is the sum of its four status buckets, so rows dropped by the status
        // branches above are missing from the totals as well.
        Long direct_device_total_count = online_direct_device_total_count + offline_direct_device_total_count + inactive_direct_device_total_count
                + stop_direct_device_total_count;

        Long smdc_device_total_count = online_smdc_device_total_count + offline_smdc_device_total_count + inactive_smdc_device_total_count
                + stop_smdc_device_total_count;

        Long smdc_child_device_total_count = online_smdc_child_device_total_count + offline_smdc_child_device_total_count + inactive_smdc_child_device_total_count
                + stop_smdc_child_device_total_count;

        Long gateway_device_total_count = online_gateway_device_total_count + offline_gateway_device_total_count + inactive_gateway_device_total_count
                + stop_gateway_device_total_count;

        Long gateway_child_device_total_count = online_gateway_child_device_total_count + offline_gateway_child_device_total_count + inactive_gateway_child_device_total_count
                + stop_gateway_child_device_total_count;

        // 物实体总数
        Long thing_entity_total_count = direct_device_total_count + smdc_device_total_count + smdc_child_device_total_count + gateway_device_total_count + gateway_child_device_total_count
                ;

        // Each metric is added only when it is requested. thing_entity_total_count sums the five
        // category totals; for example, 3 direct + 2 SMDC + 4 SMDC child + 1 gateway + 5 gateway
        // child gives 15, with factory rows left out.
        if (properties.contains("manu_entity_total_count")) result.put("manu_entity_total_count", manu_entity_total_count);

        if (properties.contains("thing_entity_total_count")) result.put("thing_entity_total_count", thing_entity_total_count);

        if (properties.contains("direct_device_total_count")) result.put("direct_device_total_count", direct_device_total_count);
        if (properties.contains("online_direct_device_total_count")) result.put("online_direct_device_total_count", online_direct_device_total_count);
        if (properties.contains("offline_direct_device_total_count")) result.put("offline_direct_device_total_count", offline_direct_device_total_count);
        if (properties.contains("stop_direct_device_total_count")) result.put("stop_direct_device_total_count", stop_direct_device_total_count);
        if (properties.contains("inactive_direct_device_total_count")) result.put("inactive_direct_device_total_count", inactive_direct_device_total_count);

        if (properties.contains("smdc_device_total_count")) result.put("smdc_device_total_count", smdc_device_total_count);
        if (properties.contains("online_smdc_device_total_count")) result.put("online_smdc_device_total_count", online_smdc_device_total_count);
        if (properties.contains("offline_smdc_device_total_count")) result.put("offline_smdc_device_total_count", offline_smdc_device_total_count);
        if (properties.contains("inactive_smdc_device_total_count")) result.put("inactive_smdc_device_total_count", inactive_smdc_device_total_count);
        if (properties.contains("stop_smdc_device_total_count")) result.put("stop_smdc_device_total_count", stop_smdc_device_total_count);

        if (properties.contains("smdc_child_device_total_count")) result.put("smdc_child_device_total_count", smdc_child_device_total_count);
        if (properties.contains("online_smdc_child_device_total_count")) result.put("online_smdc_child_device_total_count", online_smdc_child_device_total_count);
        if (properties.contains("offline_smdc_child_device_total_count")) result.put("offline_smdc_child_device_total_count", offline_smdc_child_device_total_count);
        if (properties.contains("inactive_smdc_child_device_total_count")) result.put("inactive_smdc_child_device_total_count", inactive_smdc_child_device_total_count);
        if (properties.contains("stop_smdc_child_device_total_count")) result.put("stop_smdc_child_device_total_count", stop_smdc_child_device_total_count);

        if (properties.contains("gateway_device_total_count")) result.put("gateway_device_total_count", gateway_device_total_count);
        if (properties.contains("online_gateway_device_total_count")) result.put("online_gateway_device_total_count", online_gateway_device_total_count);
        if (properties.contains("offline_gateway_device_total_count")) result.put("offline_gateway_device_total_count", offline_gateway_device_total_count);
        if (properties.contains("inactive_gateway_device_total_count")) result.put("inactive_gateway_device_total_count", inactive_gateway_device_total_count);
        if (properties.contains("stop_gateway_device_total_count")) result.put("stop_gateway_device_total_count", stop_gateway_device_total_count);

        if (properties.contains("gateway_child_device_total_count")) result.put("gateway_child_device_total_count", gateway_child_device_total_count);
        if (properties.contains("online_gateway_child_device_total_count")) result.put("online_gateway_child_device_total_count", online_gateway_child_device_total_count);
        if (properties.contains("offline_gateway_child_device_total_count")) result.put("offline_gateway_child_device_total_count", offline_gateway_child_device_total_count);
        if (properties.contains("inactive_gateway_child_device_total_count")) result.put("inactive_gateway_child_device_total_count", inactive_gateway_child_device_total_count);
        if (properties.contains("stop_gateway_child_device_total_count")) result.put("stop_gateway_child_device_total_count", stop_gateway_child_device_total_count);

        return result;
    }

    /**
     * 获取物模型总览指标
     */
    private Map statModel(RecordSet rs, List<String> properties) {
        // Counts models per model_type, with every system model excluded. Unlike statEntity, this
        // method applies no project filter, and each requested key is present even when its count
        // is 0.
        Map result = new HashMap();
        List<String> sysModelIds = SysModelEnums.getSysModelId();
        // Each system model id is wrapped in single quotes and the results are joined with commas.
        // For example, ids a and b become 'a','b', which fills the NOT IN list below.
        List<String> sysModelIdChar = sysModelIds.stream().map(bean -> "'" + bean + "'").collect(Collectors.toList());
        String sysModelIdStr = String.join(",", sysModelIdChar);

        String modelSql = String.format("select model_type,count(*) as total from iiot_thing_model where id not in (%s) GROUP BY model_type", sysModelIdStr);
        List<Map<String, Object>> queryModelResult = CustomSqlUtils.query(rs, modelSql);
        Long device_thing_model_total_count = 0l;
        Long gateway_thing_model_total_count = 0l;
        Long smdc_thing_model_total_count = 0l;
        // GROUP BY model_type gives at most one row per type, so plain assignment is enough. Blank
        // types and types other than 1, 2 and 3 are skipped and do not add to the total.
        for (Map<String, Object> modelItem : queryModelResult) {
            String modelType = (String) modelItem.get("model_type");
            if (StringUtils.isBlank(modelType)) continue;
            if ("1".equals(modelType)) {
                device_thing_model_total_count = Long.parseLong(modelItem.get("total").toString());
            } else if ("2".equals(modelType)) {
                gateway_thing_model_total_count = Long.parseLong(modelItem.get("total").toString());
            } else if ("3".equals(modelType)) {
                smdc_thing_model_total_count = Long.parseLong(modelItem.get("total").toString());
            }
        }
        // 物模型总数
        Long thing_model_total_count = device_thing_model_total_count + gateway_thing_model_total_count + smdc_thing_model_total_count;

        if (properties.contains("thing_model_total_count")) result.put("thing_model_total_count", thing_model_total_count);
        if (properties.contains("device_thing_model_total_count")) result.put("device_thing_model_total_count", device_thing_model_total_count);
        if (properties.contains("gateway_thing_model_total_count")) result.put("gateway_thing_model_total_count", gateway_thing_model_total_count);
        if (properties.contains("smdc_thing_model_total_count")) result.put("smdc_thing_model_total_count", smdc_thing_model_total_count);
        // The factory model count is the constant Integer 0, not a query result.
        if (properties.contains("manu_thing_model_total_count")) result.put("manu_thing_model_total_count", 0);
        return result;
    }

    /**
     * 从redis统计测点数量
     */
    private Long getTagTotalValue(RecordSet rs) {
        // Builds the hash keys for the tag values and asks the redis_utils model's hlenAll for one
        // combined count over them.
        RecordSet redis = rs.getMeta().get("redis_utils");
        List<String> keys = new ArrayList<>();
        // There are exactly 1000 keys, from suffix 0 to 999; for example, i = 7 gives
        // "iiot:data:tag_value:7".
        for (int i = 0; i < 1000; i++) {
            String key = String.format("%s:%s", "iiot:data:tag_value", i);
            keys.add(key);
        }
        // The result of hlenAll is cast to Long, so that call must return a Long or null.
        return (Long) redis.call("hlenAll", keys);
    }
}
