/*
 * Declares the iiot_cluster_monitor data model, a display record for one monitored service with
 * automatic logging switched on. Each field is a String labelled by its Property display name. The
 * fields fall into groups: service identity and status, host resources, internal queue sizes,
 * throughput and device counts, and JVM memory pool and garbage collector figures. The class holds
 * no logic, so values arrive as text already formatted by whatever fills them, and only
 * serviceName and status carry a type, length, option or validation rule.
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

/**
 * 集群监控器
 */
@Model(
        name = "iiot_cluster_monitor", type = Model.ModelType.Data, isAutoLog = Bool.True, displayName = "集群监控"
)
public class ClusterMonitor extends BaseModel<ClusterMonitor> {

    /**
     * Required: NotBlank rejects null, empty and whitespace-only names, and the STRING property is
     * limited to 32 characters.
     */
    @Property(
            displayName = "服务名", dataType = DataType.STRING, length = 32
    )
    @Validate.NotBlank
    public String serviceName;

    /**
     * Limited to the three option values ONLINE, OFFLINE and ABNORMAL, with OFFLINE used when no
     * value is given. Unlike the other fields it is private.
     */
    @Property(
            displayName = "服务状态",
            dataType = DataType.SELECTION,
            defaultValue = "OFFLINE"
    )
    @Selection(
            values = {
                    @Option(label = "在线", value = "ONLINE"),
                    @Option(label = "离线", value = "OFFLINE"),
                    @Option(label = "异常", value = "ABNORMAL")
            }
    )
    private String status;

    @Property(
            displayName = "IP"
    )
    public String ip;

    /**
     * The display name gives the unit as days.
     */
    @Property(
            displayName = "启动(天)"
    )
    public String runningTime;

    @Property(
            displayName = "健康值"
    )
    public String health;

    @Property(
            displayName = "内存"
    )
    public String totalMemory;

    /**
     * Host resource figures follow: CPU count, one-minute load, CPU and memory use, connection and
     * TCP_tw counts, network traffic whose labels give Mpbs, and disk read and write rates.
     */
    @Property(displayName = "CPU")
    public String cpuCount;
    @Property(displayName = "负载(1m)")
    public String systemLoad1m;
    @Property(displayName = "CPU使用率")
    public String cpuUtilization;
    @Property(displayName = "内存使用率")
    public String memoryUtilization;
    @Property(displayName = "连接数")
    public String connections;
    @Property(displayName = "TCP_tw")
    public String tcpTw;
    @Property(displayName = "出站流量（Mpbs)")
    public String outboundTraffic;
    @Property(displayName = "入站流量（Mpbs)")
    public String inboundTraffic;
    @Property(displayName = "磁盘读取")
    public String diskReadRate;
    @Property(displayName = "磁盘写入")
    public String diskWriteRate;
    /**
     * Sizes of the processing queues, one field per queue, followed by their total in
     * totalQueueMessages.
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
     * Per-second rates, for points reported and messages reported, as their labels state.
     */
    @Property(displayName = "点位上报数量（点位/秒）")
    public String dataThroughput;
    @Property(displayName = "消息上报数量（消息/秒")
    public String dataThroughputFromInfo;
    /**
     * Device connection counts, split into online and activated.
     */
    @Property(displayName = "设备连接数（在线）")
    public String onlineDeviceConnections;
    @Property(displayName = "设备连接数（激活）")
    public String activatedDeviceConnections;
    /**
     * Four figures in M by their labels: maximum, used, committed and usage percent. The non-head
     * group below follows the same four-part layout.
     */
    @Property(displayName = "head堆-最大(上限)(M)")
    public String headHeapMax;
    @Property(displayName = "head堆-当前(已使用)(M)")
    public String headHeapUsed;
    @Property(displayName = "head堆-提交的内存(已申请)(M)")
    public String headHeapCommitted;
    @Property(displayName = "head堆-使用率(%)")
    public String headHeapUsage;

    @Property(displayName = "non-head非堆-最大(上限)(M)")
    public String nonHeadNonHeapMax;
    @Property(displayName = "non-head非堆-当前(已使用)(M)")
    public String nonHeadNonHeapUsed;
    @Property(displayName = "non-head非堆-提交的内存(已申请)(M)")
    public String nonHeadNonHeapCommitted;
    @Property(displayName = "non-head非堆-使用率(%)")
    public String nonHeadNonHeapUsage;

    /**
     * Metaspace and the three PS pools each carry max, used and committed values in M, without a
     * usage percent.
     */
    @Property(displayName = "Metaspace-最大(上限)(M)")
    public String metaspaceMax;
    @Property(displayName = "Metaspace-已用大小(M)")
    public String metaspaceUsed;
    @Property(displayName = "Metaspace-已提交(已申请)(M)")
    public String metaspaceCommitted;

    @Property(displayName = "PS Eden Space-最大(上限)(M)")
    public String psEdenSpaceMax;
    @Property(displayName = "PS Eden Space-已用大小(M)")
    public String psEdenSpaceUsed;
    @Property(displayName = "PS Eden Space-已提交(已申请)(M)")
    public String psEdenSpaceCommitted;

    @Property(displayName = "PS Survivor Space-最大(上限)(M)")
    public String psSurvivorSpaceMax;
    @Property(displayName = "PS Survivor Space-已用大小(M)")
    public String psSurvivorSpaceUsed;
    @Property(displayName = "PS Survivor Space-已提交(已申请)(M)")
    public String psSurvivorSpaceCommitted;

    @Property(displayName = "PS Old Gen-最大(上限)(M)")
    public String psOldGenMax;
    @Property(displayName = "PS Old Gen-已用大小(M)")
    public String psOldGenUsed;
    @Property(displayName = "PS Old Gen-已提交(已申请)(M)")
    public String psOldGenCommitted;

    /**
     * Collector counts for PS Scavenge and PS MarkSweep, followed by their total time and
     * collections per minute; no unit is given for the total time.
     */
    @Property(displayName = "PS Scavenge-收集次数")
    public String psScavengeCollectionCount;
    @Property(displayName = "PS MarkSweep-收集次数")
    public String psMarkSweepCollectionCount;

    @Property(displayName = "PS Scavenge-总花费时间")
    public String psScavengeTotalTime;
    @Property(displayName = "PS MarkSweep-总花费时间")
    public String psMarkSweepTotalTime;

    @Property(displayName = "PS Scavenge-每分钟收集次数")
    public String psScavengeCollectionsPerMinute;
    @Property(displayName = "PS MarkSweep-每分钟收集次数")
    public String psMarkSweepCollectionsPerMinute;

}
