package com.lanrilor.iiot.apps.aggregation.model;

import com.lanrilor.iiot.apps.aggregation.common.AggModelUtil;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.exception.AppException;
import com.lanrilor.snest.engine.model.Bool;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.sdk.BaseModel;
import com.lanrilor.snest.sdk.DataType;
import com.lanrilor.snest.sdk.annotation.meta.Model;
import com.lanrilor.snest.sdk.annotation.meta.Property;
import com.lanrilor.snest.sdk.annotation.validate.Validate;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;

@Model(name = "iiot_aggregation_rule", displayName = "聚合规则", type = Model.ModelType.Buss, displayFormat = "{name}", isAutoLog = Bool.True)
public class AggregationRule extends BaseModel<AggregationRule> {

    @Property(displayName = "规则名称", length = 128, dataType = DataType.STRING, displayForModel = true, toolTips = "请输入规则名称")
    @Validate.Pattern(regexp = "^[\\u4e00-\\u9fa5\\w]+$")
    private String name;

    @Property(displayName = "状态聚合", defaultValue = "false")
    @Validate.NotBlank
    private Boolean agg_status;

    /**
     * Builds the MySQL connection map from the dest_mysql_* fields. In "ip" mode it returns
     * username, password, ip, port and database; in any other mode, including a missing connect
     * type, it returns only url and the credentials.
     */
    private Map<String, Object> getMysqlConnectInfo(Map<String, Object> destStore) {
        Map<String, Object> connectInfo = new HashMap<>();
        String connectType = MapUtils.getString(destStore, "dest_mysql_connect_type");
        connectInfo.put("connect_type", connectType);
        connectInfo.put("username", MapUtils.getString(destStore, "dest_mysql_username"));
        connectInfo.put("password", MapUtils.getString(destStore, "dest_mysql_password"));
        if ("ip".equals(connectType)) {
            String destMysqlIpPort = MapUtils.getString(destStore, "dest_mysql_ip_port");
            if (StringUtils.isBlank(destMysqlIpPort)) {
                throw new AppException("主机IP:端口参数不能为空");
            }
            // split(":") drops trailing empty tokens, so "host:" yields one token and is rejected
            // here, while "host:1:2" yields three and is also rejected; only exactly one colon
            // passes.
            String[] tokenArray = destMysqlIpPort.split(":");
            if (tokenArray.length != 2) {
                throw new AppException("主机IP:端口参数格式不正确，请参考IP:PORT");
            }
            Integer port = null;
            try {
                // Any non-numeric port, including an empty string, ends up in the catch below. The
                // parsed value is not range-checked here, so a negative or very large number is
                // accepted.
                port = Integer.parseInt(tokenArray[1]);
            } catch (Exception e) {
                throw new AppException("端口信息错误，请配置0~66635范围内数值");
            }
            // The raw "IP:PORT" text is kept next to its parsed parts, so callers can use either
            // form.
            connectInfo.put("ip_port", destMysqlIpPort);
            connectInfo.put("ip", tokenArray[0]);
            connectInfo.put("port", port);
            connectInfo.put("database", MapUtils.getString(destStore, "dest_mysql_database"));
        } else {
            connectInfo.put("url", MapUtils.getString(destStore, "dest_mysql_url"));
        }
        return connectInfo;
    }

    /**
     * Same shape as the MySQL variant, except that in "ip" mode the database entry is taken from
     * the Oracle SID field.
     */
    private Map<String, Object> getOracleConnectInfo(Map<String, Object> destStore) {
        Map<String, Object> connectInfo = new HashMap<>();
        String connectType = MapUtils.getString(destStore, "dest_oracle_connect_type");
        connectInfo.put("connect_type", connectType);
        connectInfo.put("username", MapUtils.getString(destStore, "dest_oracle_username"));
        connectInfo.put("password", MapUtils.getString(destStore, "dest_oracle_password"));
        if ("ip".equals(connectType)) {
            String destOracleIpPort = MapUtils.getString(destStore, "dest_oracle_ip_port");
            if (StringUtils.isBlank(destOracleIpPort)) {
                throw new AppException("主机IP:端口参数不能为空");
            }
            String[] tokenArray = destOracleIpPort.split(":");
            if (tokenArray.length != 2) {
                throw new AppException("主机IP:端口参数格式不正确，请参考IP:PORT");
            }
            Integer port = null;
            try {
                port = Integer.parseInt(tokenArray[1]);
            } catch (Exception e) {
                throw new AppException("端口信息错误，请配置0~66635范围内数值");
            }
            connectInfo.put("ip_port", destOracleIpPort);
            connectInfo.put("ip", tokenArray[0]);
            connectInfo.put("port", port);
            connectInfo.put("database", MapUtils.getString(destStore, "dest_oracle_sid"));
        } else {
            connectInfo.put("url", MapUtils.getString(destStore, "dest_oracle_url"));
        }
        return connectInfo;
    }

    /**
     * In "ip" mode this also returns schema_name. The ip_port value is read with a direct String
     * cast, so a non-string value there throws ClassCastException instead of being converted.
     */
    private Map<String, Object> getGaussdbConnectInfo(Map<String, Object> destStore) {
        Map<String, Object> connectInfo = new HashMap<>();
        String connectType = MapUtils.getString(destStore, "dest_gaussdb_connect_type");
        connectInfo.put("connect_type", connectType);
        connectInfo.put("username", MapUtils.getString(destStore, "dest_gaussdb_username"));
        connectInfo.put("password", MapUtils.getString(destStore, "dest_gaussdb_password"));
        if ("ip".equals(connectType)) {
            String destGaussDbIpPort = (String)destStore.get("dest_gaussdb_ip_port");
            if (StringUtils.isBlank(destGaussDbIpPort)) {
                throw new AppException("主机IP:端口参数不能为空");
            }
            String[] tokenArray = destGaussDbIpPort.split(":");
            if (tokenArray.length != 2) {
                throw new AppException("主机IP:端口参数格式不正确，请参考IP:PORT");
            }
            Integer port = null;
            try {
                port = Integer.parseInt(tokenArray[1]);
            } catch (Exception e) {
                throw new AppException("端口信息错误，请配置0~66635范围内数值");
            }
            connectInfo.put("ip_port", destGaussDbIpPort);
            connectInfo.put("ip", tokenArray[0]);
            connectInfo.put("port", port);
            connectInfo.put("database", MapUtils.getString(destStore, "dest_gaussdb_database"));
            connectInfo.put("schema_name", MapUtils.getString(destStore, "dest_gaussdb_schema"));
        } else {
            connectInfo.put("url", MapUtils.getString(destStore, "dest_gaussdb_url"));
        }
        return connectInfo;
    }

    /**
     * Same as the GaussDB variant, with schema_name read from the PostgreSQL schema field.
     */
    private Map<String, Object> getPostgresqlConnectInfo(Map<String, Object> destStore) {
        Map<String, Object> connectInfo = new HashMap<>();
        String connectType = MapUtils.getString(destStore, "dest_postgresql_connect_type");
        connectInfo.put("connect_type", connectType);
        connectInfo.put("username", MapUtils.getString(destStore, "dest_postgresql_username"));
        connectInfo.put("password", MapUtils.getString(destStore, "dest_postgresql_password"));
        if ("ip".equals(connectType)) {
            String destPostgresqlIpPort = MapUtils.getString(destStore, "dest_postgresql_ip_port");
            if (StringUtils.isBlank(destPostgresqlIpPort)) {
                throw new AppException("主机IP:端口参数不能为空");
            }
            String[] tokenArray = destPostgresqlIpPort.split(":");
            if (tokenArray.length != 2) {
                throw new AppException("主机IP:端口参数格式不正确，请参考IP:PORT");
            }
            Integer port = null;
            try {
                port = Integer.parseInt(tokenArray[1]);
            } catch (Exception e) {
                throw new AppException("端口信息错误，请配置0~66635范围内数值");
            }
            connectInfo.put("ip_port", destPostgresqlIpPort);
            connectInfo.put("ip", tokenArray[0]);
            connectInfo.put("port", port);
            connectInfo.put("database", MapUtils.getString(destStore, "dest_postgresql_database"));
            connectInfo.put("schema_name", MapUtils.getString(destStore, "dest_postgresql_schema"));
        } else {
            connectInfo.put("url", MapUtils.getString(destStore, "dest_postgresql_url"));
        }
        return connectInfo;
    }

    /**
     * Same shape as the MySQL variant, built from the dest_oceanbase_* fields.
     */
    private Map<String, Object> getOceanBaseConnectInfo(Map<String, Object> destStore) {
        Map<String, Object> connectInfo = new HashMap<>();
        String connectType = MapUtils.getString(destStore, "dest_oceanbase_connect_type");
        connectInfo.put("connect_type", connectType);
        connectInfo.put("username", MapUtils.getString(destStore, "dest_oceanbase_username"));
        connectInfo.put("password", MapUtils.getString(destStore, "dest_oceanbase_password"));
        if ("ip".equals(connectType)) {
            String destOceanBaseIpPort = MapUtils.getString(destStore, "dest_oceanbase_ip_port");
            if (StringUtils.isBlank(destOceanBaseIpPort)) {
                throw new AppException("主机IP:端口参数不能为空");
            }
            String[] tokenArray = destOceanBaseIpPort.split(":");
            if (tokenArray.length != 2) {
                throw new AppException("主机IP:端口参数格式不正确，请参考IP:PORT");
            }
            Integer port = null;
            try {
                port = Integer.parseInt(tokenArray[1]);
            } catch (Exception e) {
                throw new AppException("端口信息错误，请配置0~66635范围内数值");
            }
            connectInfo.put("ip_port", destOceanBaseIpPort);
            connectInfo.put("ip", tokenArray[0]);
            connectInfo.put("port", port);
            connectInfo.put("database", MapUtils.getString(destStore, "dest_oceanbase_database"));
        } else {
            connectInfo.put("url", MapUtils.getString(destStore, "dest_oceanbase_url"));
        }
        return connectInfo;
    }

    /**
     * The program id is "aggregation_" followed by whatever AggModelUtil derives from the model
     * id, the rule id and the entity id, so all three should be set before this is called.
     */
    private String getProgramId(Map<String, Object> aggRuleData) {
        String modelId = (String)aggRuleData.get("model_id");
        String aggregationRuleId = (String)aggRuleData.get("aggregation_rule_id");
        String entityId = (String)aggRuleData.get("entity_id");
        String aggModelId = AggModelUtil.getAggModelId(modelId, aggregationRuleId, entityId);
        return "aggregation_" + aggModelId;
    }

    /**
     * Returns a map from column name to storage type. Every table gets an exec_time DateTime
     * column, added after the mode-specific columns. Any agg_mode other than "sequence" is treated
     * as struct.
     */
    private Map<String, Object> getCreateTableData(RecordSet rs, Map<String, Object> values) {
        String aggMode = (String)values.get("agg_mode");
        Map<String, Object> result = null;
        if ("sequence".equals(aggMode)) {
            List<Map<String, Object>> aggStrategySequence = (List<Map<String, Object>>)values.get("agg_strategy_sequence");
            String agg_data_type = (String)values.get("agg_data_type");
            Boolean agg_status = (Boolean)values.get("agg_status");
            // A rule saved without agg_status is treated as not aggregating status, so no duration
            // column is added.
            if (agg_status == null) {
                agg_status = false;
            }
            result = getSequenceCreateTable(rs, agg_status, agg_data_type, aggStrategySequence);
        }else {
            List<Map<String, Object>> aggStrategyStruct = (List<Map<String, Object>>)values.get("agg_strategy_struct");
            String agg_data_type = (String)values.get("agg_data_type");
            result = getStructCreateTable(rs, aggStrategyStruct);
        }

        // This is added even when the strategy list is empty, so the smallest possible table still
        // has exec_time.
        result.put("exec_time", "DateTime");
        return result;
    }

    /**
     * With no strategies it returns an empty map, which leaves only the exec_time column.
     * Otherwise it adds one value column plus start_time and end_time, and duration when aggStatus
     * is true.
     */
    private Map<String, Object> getSequenceCreateTable(RecordSet rs, Boolean aggStatus, String aggDataType, List<Map<String, Object>> aggStrategySequence) {
        if (aggStrategySequence == null || aggStrategySequence.size() == 0) {
            return new HashMap<>();
        }
        // A null or unrecognised aggDataType counts as numeric here.
        Boolean isNumberType = true;
        List<String> notNumberTypes = Arrays.asList("String", "Boolean", "DateTime", "JSON");
        if (notNumberTypes.indexOf(aggDataType) > -1) {
            isNumberType = false;
        }

        Boolean hasCountFunction = false;
        Boolean hasOtherFunction = false;
        // This only records whether count/discount and other functions appear; no per-item column
        // is produced in sequence mode.
        for (Map<String, Object> item : aggStrategySequence) {
            String type = (String)item.get("type");
            String propertyId = (String)item.get("property");//属性ID
            String function = (String)item.get("function");
            String agg_property_name = (String)item.get("agg_property_name");
            String tableField = null;
            if ("count".equals(function) || "discount".equals(function)) {
                hasCountFunction = true; 
            } else {
                hasOtherFunction = true;
            }
        }

        Map<String, Object> result = new HashMap<>();
        String dataType = getStoreTableFieldType(aggDataType);
        // For example, a String source whose only functions are count or discount stores its value
        // as Double. Once any other function appears, the mapped source type is kept.
        if (!isNumberType && hasCountFunction && !hasOtherFunction) {
            dataType = "Double";//只有次数或离散度时，存储统一使用Double
        }
        result.put("value", dataType);
        result.put("start_time", "DateTime");
        result.put("end_time", "DateTime");
        if (aggStatus) {
            result.put("duration", "Integer");
        }
        return result;
    }

    /**
     * Maps a source data type to the column type. Integer, Long and Double become Double; JSON and
     * DateTime become String; any other value, null included, is returned unchanged.
     */
    private String getStoreTableFieldType(String dataType) {
        if ("Integer".equals(dataType) || "Long".equals(dataType) || "Double".equals(dataType)) {
            return "Double";
        }
        if ("JSON".equals(dataType) || "DateTime".equals(dataType)) {
            return "String";
        }
        return dataType;
    }

    /**
     * Each strategy becomes its own column, named after the property and the function.
     */
    private Map<String, Object> getStructCreateTable(RecordSet rs, List<Map<String, Object>> aggStrategySequence) {
        if (aggStrategySequence == null || aggStrategySequence.size() == 0) {
            return new HashMap<>();
        }

        Map<String, Object> result = new HashMap<>();
        result.put("start_time", "DateTime");
        result.put("end_time", "DateTime");
        for (Map<String, Object> item : aggStrategySequence) {
            String type = (String)item.get("type");
            String propertyId = (String)item.get("property");//属性ID
            String function = (String)item.get("function");
            String agg_property_name = (String)item.get("agg_property_name");
            String tableField = null;
            if ("property".equals(type)) {
                // For example, property "temp" with function "avg" gives the column "temp_avg".
                tableField = propertyId + "_" + function;
            } else {
                // Only the first "|" is replaced, so "a|b|c" with "max" gives "a_b|c_max". A null
                // property id throws NullPointerException here.
                tableField = propertyId.replaceFirst("\\|", "_")+ "_" + function;
            }

            String dataTypeByStruct = (String)item.get("struct_data_type");
            // The struct data type takes precedence over data_type. If both are missing,
            // toString() throws NullPointerException.
            if (StringUtils.isBlank(dataTypeByStruct)) {
                dataTypeByStruct = item.get("data_type").toString();
            }
            String dataType = getStoreTableFieldType(dataTypeByStruct);
            // These functions always produce Double columns, whatever the source type is.
            if ("count".equals(function) || "discount".equals(function) || "adjacentDiffRate".equals(function)) {
                result.put(tableField, "Double");//统一转为 Double 存储
            } else {
                result.put(tableField, dataType);
            }
        }

        return result;
    }

    /**
     * The result is "executing" only when the rule engine id is set and its context lists the
     * current entity; in every other case it is "stop".
     */
    private String getExecuteStatus(RecordSet rs, String currEntityId, Map<String, Object> aggRuleData) {
        //规则引擎上下文中包含当前物实体时返回执行中
        String ruleEngineId = (String)aggRuleData.get("rule_engine_id");
        if (StringUtils.isBlank(ruleEngineId)) {
            return "stop";
        }
        // This asks the iiot_ruleengine model for the context through a meta call. A null context
        // would throw on the next line.
        Map<String, Object> ruleContext = (Map<String, Object>)rs.getMeta().get("iiot_ruleengine", new String[0]).call("getRuleContext", new Object[] {ruleEngineId});
        List<String> entityIds = (List<String>)ruleContext.get("entityIds");
        if (entityIds == null || entityIds.size() == 0) {
            return "stop";
        } 
        if (entityIds.indexOf(currEntityId) < 0) {
            return "stop";
        }
        return "executing";
    }

    /**
     * 检查是否存在相同名称/相同规则ID的规则
     * 1、扩展类型聚合，同时检查物模型和物实体下的相同名称/相同规则ID
     * 2、非扩展类型 相同名称/相同规则ID 不能出现在同一个物模型中
     * @param rs
     * @param id
     * @param modelId
     * @param name
     * @param aggRuleId
     * @param entityId
     * @param isExtendedType 是否在物实体扩展项中使用
     */
    private void checkNameAndRuleId(RecordSet rs, String id, String modelId, String name, String aggRuleId, String entityId, Boolean isExtendedType) {
        if (StringUtils.isBlank(name)) {
            return;
        }
        if (StringUtils.isBlank(aggRuleId)) {
            return;
        }
        // When the rule is not extended and has an entity id, no check is run at all.
        if (!isExtendedType) {
            if (StringUtils.isBlank(entityId)) {//物实体中创建的不检查
                checkModelNameAndRuleId(rs, id, modelId, name, aggRuleId);
            }
            return;
        }
        //校验是否存在相同物模型实体下相同名称/相同规则ID的规则
        checkModelNameAndRuleId(rs, id, modelId, name, aggRuleId);
        //校验是否存在相同物实体下相同名称/相同规则ID的规则
        checkEntityNameAndRuleId(rs, id, modelId, name, aggRuleId, entityId);
    }

    /**
     * 检查是否存在相同物模型实体下相同名称/相同规则ID的规则
     * @param rs
     * @param id
     * @param modelId
     * @param name
     * @param aggRuleId
     */
    private void checkModelNameAndRuleId(RecordSet rs, String id, String modelId, String name, String aggRuleId) {
        if (StringUtils.isBlank(name)) {
            return;
        }
        if (StringUtils.isBlank(aggRuleId)) {
            return;
        }

        // This matches rules in the same model whose name or rule id equals the given one.
        Filter filter = Filter.equal("model_id", modelId);
        Filter filterName = Filter.equal("name", name);
        filterName.or(Filter.equal("aggregation_rule_id", aggRuleId));
        filter.and(filterName);
        // Only the first 1000 matches are examined, so any duplicate beyond that limit is not
        // reported.
        List<Map<String, Object>> aggRuleList = this.searchOrigin(rs, filter, Arrays.asList("name", "aggregation_rule_id", "is_extended_type", "entity_id"), 1000, 0, null);
        if (aggRuleList == null || aggRuleList.size() == 0) {
            return;
        }

        for (Map<String, Object> aggItem : aggRuleList) {
            // The record with the same id is skipped so that updating a rule does not clash with
            // itself. With a blank id, as on create, every match counts.
            if (StringUtils.isBlank(id) || !id.equals(aggItem.get("id"))) {
                Boolean isExtendedType = (Boolean)aggItem.get("is_extended_type");
                String entityId = (String)aggItem.get("entity_id");
                // Rules created from an entity's extension items report the entity id in the
                // error, so the user can find the clashing rule. The name is checked before the
                // rule id.
                if (isExtendedType != null && isExtendedType && !StringUtils.isBlank(entityId)) {//扩展项创建的
                    if (name.equals(aggItem.get("name"))) {
                        throw new AppException("聚合规则名称："+ name + "在物实体【"+ entityId +"】的聚合规则中已存在,请修改后重试");
                    }
                    if (aggRuleId.equals(aggItem.get("aggregation_rule_id"))) {
                        throw new AppException("聚合规则id："+ aggRuleId + "在物实体【"+ entityId +"】的聚合规则中已存在,请修改后重试");
                    }
                } else {
                    if (name.equals(aggItem.get("name"))) {
                        throw new AppException("聚合规则名称：【"+ name + "】在当前所属物模型已存在,请修改后重试");
                    }
                    if (aggRuleId.equals(aggItem.get("aggregation_rule_id"))) {
                        throw new AppException("聚合规则id：【"+ aggRuleId + "】在当前所属物模型已存在,请修改后重试");
                    }
                }
            }
        }
    }
}
