/*
 * Runs the tdstore startup sequence in order. It registers the app with iiot_base_monitor and
 * fills the runtime name fields in TDStoreConstant. It then repairs TDengine database config
 * records, starts the config-update subscription asynchronously, registers the TDengine database
 * type and reports success. All steps share one try block, so an exception in any step except type
 * registration skips every later step, including the success report.
 */
package com.lanrilor.iiot.apps.tdstore.model;

import com.lanrilor.iiot.apps.tdstore.common.AppUtil;
import com.lanrilor.iiot.apps.tdstore.common.TDStoreConstant;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.engine.utils.ConfigUtils;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.SDK;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SDK.Model(name = "iiot_td_startup", parent = "iiot_cache_model", type = SDK.Model.ModelType.Data, displayName = "tdengine存储启动模型")
public class Startup extends Model {
    private static final Logger logger = LoggerFactory.getLogger(Startup.class);

    public void startUp(RecordSet rs) {
        try {
            //向工业IOT管理应用启动注册表中添加当前应用启动记录
            rs.getMeta().get("iiot_base_monitor").call("initApp", "iiot_tdstore");
            TDStoreConstant.CURRENT_APP_NAME=AppUtil.getAppName(rs);
            //获取运行模式
            TDStoreConstant.DEPLOYMENT = ConfigUtils.getOrDefault("engine.run.mode","SINGLE");
            // The replica name defaults to the host name and is replaced by "server" when the mode
            // is not distributed.
            TDStoreConstant.CURRENT_REPLICA_NAME=AppUtil.getHostName();
            // Lower-casing makes this check case-insensitive, so a mode such as "Distributed"
            // takes this branch while the default "SINGLE" does not.
            if (TDStoreConstant.DEPLOYMENT.toLowerCase().contains("distributed")) {

                TDStoreConstant.CURRENT_SERVICE_NAME = (String) rs.getMeta().get("ApiProxy").call("getCurServiceName");

            }else{
                TDStoreConstant.CURRENT_SERVICE_NAME = "server";
                TDStoreConstant.CURRENT_REPLICA_NAME = "server";
            }
            // Looks up at most one system TDengine config (limit 1, offset 0) and sets its
            // is_delete flag to false on every startup.
            RecordSet dbRs = rs.getMeta().get("iiot_db_config").find(Filter.AND(Filter.equal("type", "iiot_tdengine"), Filter.equal("is_sys_db",true)),1,0,"");
            if(dbRs!=null && dbRs.any()){
                dbRs.update(new HashMap<String, Object>() {{
                    put("is_delete",false);
                }});
            }
            RecordSet dbConfigRs = rs.getMeta().get("iiot_db_config");
            // Collects the ids of up to 10000 TDengine configs whose connect_type is null and sets
            // each of them to "jdbc", which ConnectTypeEnums.of maps to JDBC.
            List<Map<String, Object>> dbConfigList = dbConfigRs.search(Filter.AND(Filter.equal("type", "iiot_tdengine"), Filter.equalNull("connect_type")), Collections.singletonList("id"), 10000, 0, "");
            if (CollectionUtils.isNotEmpty(dbConfigList)) {
                List<String> dbConfigIds = dbConfigList.stream().map(map -> MapUtils.getString(map, "id")).collect(Collectors.toList());
                dbConfigRs.browse(dbConfigIds).update(new HashMap<String, Object>() {{
                    put("connect_type", "jdbc");
                }});
            }
            //注册TDengine订阅消息
            logger.info("TDengine服务-->开始订阅系统配置更新队列");
            // Fire-and-forget: init receives a list holding the config update queue name, and
            // startup continues without waiting for it.
            rs.getMeta().get("iiot_tdengine_config_async").callAsync("init", Collections.singletonList("iiot:queue:data:config_update"));
            logger.info("TDengine服务-->完成系统配置更新订阅");

            /*注册数据库类型*/
            String dbTypeKey = "TDengine";
            String dbTypeValue =  "iiot_tdengine";
            try {
                // Creates the TDengine type only when no record with this key exists, so a restart
                // adds no duplicate. The unchecked cast assumes that search returns a list of
                // maps.
                List<Map<String, Object>> dbConfifTypeResult = (List<Map<String, Object>>) rs.getMeta().get("iiot_db_config_type").callSuper(null, "search", Filter.equal("db_type_key", dbTypeKey), Collections.singletonList("id"), 1, 0, "");
                if(CollectionUtils.isEmpty(dbConfifTypeResult)){
                    rs.getMeta().get("iiot_db_config_type").create(new HashMap<String,Object>(){{
                        put("db_type_key",dbTypeKey);
                        put("db_type_value",dbTypeValue);
                    }});
                }
            }
            catch (Exception e){
                // A failure in type registration is logged and swallowed here, so the startup
                // status is still reported.
                logger.error("iiot_db_config_type模型注册失败：",e);
            }
            //向工业IOT管理应用启动注册表中更新当前应用启动状态
            rs.getMeta().get("iiot_base_monitor").call("updateAppStartupStatus", "iiot_tdstore", "执行成功", "");
        } catch (Exception e) {
            // Any failure in an earlier step lands here, so updateAppStartupStatus is never called
            // with the success message.
            logger.error("TDengine存储服务-->启动事件异常",e);
        }
    }

    public void stop(RecordSet rs) {
        logger.info("iiot_tdstore的stop事件开始执行");
    }

}
