/*
 * Extends the iiot_config_base_iotags model for environmental-monitoring device types. Two lookups
 * resolve a grid view key and a process model name from EnvironmentDeviceTypeEnums, falling back
 * to rs.callSuper when the enum result is blank. One enum property lists the data types a tag can
 * carry. The methods and the property share no state; the property is a static definition created
 * when the class initializes.
 */
package com.lanrilor.iiot.apps.config.model.iolink.iotags;

import com.lanrilor.iiot.apps.config.common.enums.iolink.environment.EnvironmentDeviceTypeEnums;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.model.Bool;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.Property;
import com.lanrilor.snest.sdk.SDK;

import java.util.LinkedHashMap;

import org.apache.commons.lang3.StringUtils;

@SDK.Model(name = "iiot_config_base_iotags",
        parent = "iiot_config_base_iotags",
        type = SDK.Model.ModelType.Buss,
        isAutoLog = Bool.True, displayName = "集中式配置环保测点模型")
public class ConfigEnvironmentIoTags extends Model {

    public ConfigEnvironmentIoTags() {

    }

    /**
     * Blank covers null, empty and whitespace. In those cases deviceType goes unchanged to
     * callSuper and its result is cast to String.
     */
    public String getGridViewKey(RecordSet rs, String deviceType) {
        String gridViewKey = EnvironmentDeviceTypeEnums.getGridViewKey(deviceType);
        if (StringUtils.isNotBlank(gridViewKey)) {
            return gridViewKey;
        }
        return (String) rs.callSuper(ConfigEnvironmentIoTags.class, "getGridViewKey", deviceType);
    }

    /**
     * Same fallback order as getGridViewKey, using getTagProcessModel as the enum lookup.
     */
    public String getProcessModelName(RecordSet rs, String deviceType) {
        String processModelName = EnvironmentDeviceTypeEnums.getTagProcessModel(deviceType);
        if (StringUtils.isNotBlank(processModelName)) {
            return processModelName;
        }
        return (String) rs.callSuper(ConfigEnvironmentIoTags.class, "getProcessModelName", deviceType);
    }

    /**
     * Keys are the values selected and the Chinese texts are the labels shown for them. The
     * LinkedHashMap keeps the option order below, and isStore is False.
     */
    static Property EnvironmentHJ212_2017AddressRegister =
            Property
                    .Enum()
                    .displayName("类型")
                    .tooltips("请输入类型")
                    .length(128)
                    .values(new LinkedHashMap<String, String>() {
                        {
                            // The first key is the same text as its label, unlike every later
                            // entry, whose key is an ASCII code.
                            put("报文", "报文");
                            put("SystemTime", "系统时间");
                            put("QnRtn", "请求回应代码");
                            put("ExeRtn", "执行结果回应代码");
                            put("RtdInterval", "实时采样数据上报间隔");
                            put("MinInterval", "分钟数据上报间隔");
                            put("RestartTime", "数采仪开机时间");
                            put("SampleTime", "污染物采样时间");
                            // Several keys begin with a hyphen and carry nothing before it, such
                            // as -Rtd and -Avg, while SBxxx-RS and SBxxx-RT keep a prefix. All
                            // keys are matched exactly as written, hyphen included.
                            put("-Rtd", "污染物实时采样数据 ");
                            put("-Min", "污染物指定时间内最小值");
                            put("-Avg", "污染物指定时间内平均值");
                            put("-Max", "污染物指定时间内最大值");
                            put("-ZsRtd", "污染物实时采样折算数据");
                            put("-ZsMin", "污染物指定时间内最小折算值");
                            put("-ZsAvg", "污染物指定时间内平均折算值");
                            put("-ZsMax", "污染物指定时间内最大折算值");
                            put("-Flag", "监测仪器数据标记");
                            put("EFlag", "监测仪器扩充数据标记");
                            put("-Cou", "污染物指定时间内累计值");
                            // The two SBxxx entries differ only in the suffix, RS for the
                            // real-time running-state sample and RT for the running time within a
                            // day.
                            put("SBxxx-RS", "污染治理设施运行状态的实时采样值");
                            put("SBxxx-RT", "污染治理设施一日内的运行时");
                            put("-Data", "噪声监测时间段内数据");
                            put("-DayData", "噪声昼间数据");
                            put("NightData", "噪声夜间数据");
                            put("PolId", "污染因子的编码");
                            put("BeginTime", "开始时间");
                            put("EndTime", "截止时间");
                            put("DataTime", "数据时间信息");
                            put("NewPW", "新密码");
                            put("OverTime", "超时时间");
                            put("ReCount", "重发次数");
                            put("VaseNo", "采样瓶编号");
                            put("CstartTime", "设备采样起始时间");
                            put("Ctime", "采样周期");
                            put("Stime", "出样时间");
                            put("-Info", "现场端信息");
                            put("InfoId", "现场端信息编码");
                            put("-SN", "在线监控（监测）仪器仪表编");
                        }
                    })
                    .defaultValue("X")
                    .isStore(Bool.False);
}
