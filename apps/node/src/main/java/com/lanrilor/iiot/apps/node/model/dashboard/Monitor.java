package com.lanrilor.iiot.apps.node.model.dashboard;

import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.SDK;

@SDK.Model(name = "iiot_edge_node_monitor", parent = "iiot_base_monitor", type = SDK.Model.ModelType.Data, displayName = "监控模型")
public class Monitor extends Model {
}
