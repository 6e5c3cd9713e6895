/*
 * Declares a platform data model with change logging turned on (isAutoLog). Each record holds
 * monitoring values for one service: its name and status, host facts, CPU, memory, load,
 * connections, traffic, disk rates, per-queue message counts and device connection counts. Each
 * property except status is a public String field, so numeric readings are kept as text. The
 * Property annotations give each field its display label.
 */
package com.lanrilor.iiot.apps.clustermanager.model.viewmodel;

import com.lanrilor.snest.engine.model.Bool;
import com.lanrilor.snest.sdk.BaseModel;
import com.lanrilor.snest.sdk.DataType;
import com.lanrilor.snest.sdk.annotation.meta.Model;
import com.lanrilor.snest.sdk.annotation.meta.Property;
import com.lanrilor.snest.sdk.annotation.orm.Option;
import com.lanrilor.snest.sdk.annotation.orm.Selection;
import com.lanrilor.snest.sdk.annotation.validate.Validate;

@Model(name = "iiot_cluster_monitor",
        type = Model.ModelType.Data,
        isAutoLog = Bool.True,
        displayName = "集群监控")
public class ClusterMonitor extends BaseModel<ClusterMonitor> {
    /**
     * Validation rejects a blank service name, and storage allows at most 32 characters.
     */
    @Property(displayName = "服务名", dataType = DataType.STRING, length = 32)
    @Validate.NotBlank
    public String serviceName;

    /**
     * The field accepts only the three listed values, and a new record starts as OFFLINE.
     */
    @Property(displayName = "服务状态",
            dataType = DataType.SELECTION,
            defaultValue = "OFFLINE")
    @Selection(values = {
            @Option(label = "在线", value = "ONLINE"),
            @Option(label = "离线", value = "OFFLINE"),
            @Option(label = "异常", value = "ABNORMAL")})
    private String status;

    @Property(displayName = "IP")
    public String ip;

    /**
     * The label gives the running time in days.
     */
    @Property(displayName = "启动(天)")
    public String runningTime;

    @Property(displayName = "健康值")
    public String health;

    @Property(displayName = "内存")
    public String totalMemory;

    @Property(displayName = "CPU")
    public String cpuCount;

    @Property(displayName = "负载(1m)")
    public String systemLoad1m;

    @Property(displayName = "CPU使用率")
    public String cpuUtilization;

    @Property(displayName = "内存使用率")
    public String memoryUtilization;

    /**
     * The label names this the connection count. tcpTw below is a separate TCP figure.
     */
    @Property(displayName = "连接数")
    public String connections;

    @Property(displayName = "TCP_tw")
    public String tcpTw;

    /**
     * The inbound and outbound traffic labels give the unit as Mbps.
     */
    @Property(displayName = "出站流量（Mpbs)")
    public String outboundTraffic;

    @Property(displayName = "入站流量（Mpbs)")
    public String inboundTraffic;

    @Property(displayName = "磁盘读取")
    public String diskReadRate;

    @Property(displayName = "磁盘写入")
    public String diskWriteRate;

    /**
     * The fields from here through dataserviceClientSendQueue each hold one named queue's count.
     */
    @Property(displayName = "历史工况存储队列")
    public String historicalConditionQueue;

    @Property(displayName = "实时工况缓存队列")
    public String realTimeConditionCacheQueue;

    @Property(displayName = "实时订阅处理队列")
    public String realTimeSubscriptionProcessingQueue;

    @Property(displayName = "报警触发记录队列")
    public String alarmTriggerRecordQueue;

    @Property(displayName = "报警解除记录队列")
    public String alarmReleaseRecordQueue;

    @Property(displayName = "报警接收消息队列")
    public String alarmReceiveMessageQueue;

    @Property(displayName = "规则引擎队列")
    public String ruleEngineQueue;

    @Property(displayName = "转发服务接收队列")
    public String dataserviceDataReportQueue;

    @Property(displayName = "转发协议发送队列")
    public String dataserviceClientSendQueue;

    @Property(displayName = "队列总消息数")
    public String totalQueueMessages;

    /**
     * The label gives data throughput in records per second.
     */
    @Property(displayName = "数据流量（条/秒）")
    public String dataThroughput;

    /**
     * This and the next field hold the online and the activated device connection counts.
     */
    @Property(displayName = "设备连接数（在线）")
    public String onlineDeviceConnections;

    @Property(displayName = "设备连接数（激活）")
    public String activatedDeviceConnections;
}
