/*
 * Extends the archive storage configuration's init so that, after the parent's init, the default
 * time-series store model holds the iiot_edge_project database and its iiot_edge_program_run_log
 * table. Each is created only when its exists check reports it missing, so repeated init calls
 * leave existing data alone.
 */
package com.lanrilor.iiot.apps.edgeproject.model.ext;

import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.sdk.SDK;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SDK.Model(name = "iiot_store_config", parent = "iiot_store_config", type = SDK.Model.ModelType.Data, displayName="归档存储配置")
public class StoreConfigEdgeProjectExt {

    private static final Logger logger = LoggerFactory.getLogger(StoreConfigEdgeProjectExt.class);

    public void init(RecordSet rs) {
        // Parent init runs first, so the store models it prepares are available to the calls
        // below.
        rs.callSuper(StoreConfigEdgeProjectExt.class, "init");
        try {
            // The store model name is resolved at runtime; all later exists and create calls go to
            // that model.
            String storeModelName = (String) rs.getMeta().get("time_series_store").call("getDefault_store_model");
            if (!(Boolean) rs.getMeta().get(storeModelName).call("existsDB", "iiot_edge_project")) {
                rs.getMeta().get(storeModelName).call("createDB", "iiot_edge_project");
            }
            if (!(Boolean) rs.getMeta().get(storeModelName).call("existsTable", "iiot_edge_project", "iiot_edge_program_run_log")) {
                // Each row holds timing and result fields for one program run, tagged by entity_id
                // and program_id.
                rs.getMeta().get(storeModelName).call("createTable", "iiot_edge_project", "iiot_edge_program_run_log", " (time TIMESTAMP,id BINARY(64),full_path BINARY(2048),report_time BIGINT,start_time BIGINT, end_time BIGINT, run_duration BIGINT,result BINARY(10), remark BINARY(2000)) TAGS ( entity_id BINARY(64),program_id BINARY(64) )");
            }

        } catch (Exception e) {
            // Errors are only logged, so a storage problem never makes init fail.
            logger.error("存储管理，工程协同拓展init异常", e);
        }
    }
}
