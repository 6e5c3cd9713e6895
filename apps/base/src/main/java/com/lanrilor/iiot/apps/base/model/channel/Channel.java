/*
 * Defines the generic communication channel data model: persisted configuration such as type,
 * timeouts and buffer sizes, runtime status fields, and open, read1, write, close and exit
 * operations that each take the caller's record set. The base operations hold no I/O logic of
 * their own and return fixed values.
 */
package com.lanrilor.iiot.apps.base.model.channel;

import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.sdk.BaseModel;
import com.lanrilor.snest.sdk.DataType;
import com.lanrilor.snest.sdk.annotation.meta.Model;
import com.lanrilor.snest.sdk.annotation.meta.Property;
import com.lanrilor.snest.sdk.annotation.validate.Validate;

/*
* Channel通道模型定义
* */
@Model(name = "channel", type = Model.ModelType.Data, displayName = "通用通讯通道")
public class Channel extends BaseModel<Channel> {

    /**
     * Indexed in the database and rejected on save when blank.
     */
    @Property(displayName = "通道类型：如串口、mqtt、rabbitmq、websocket 等", dbIndex = true, dataType = DataType.STRING, toolTips = "请输入通道类型")
    @Validate.NotBlank
    private String type;

    /**
     * Timeouts are in milliseconds, defaulting to 1000 for both read and write.
     */
    @Property(displayName = "读取超时", dataType = DataType.INTEGER, defaultValue = "1000", toolTips = "请输入读取超时时间（毫秒）")
    private Integer read_timeout;

    @Property(displayName = "写入超时", dataType = DataType.INTEGER, defaultValue = "1000", toolTips = "请输入写入超时时间（毫秒）")
    private Integer write_timeout;

    /**
     * The minimum equals the default, so any read buffer smaller than 1024 fails validation.
     */
    @Property(displayName = "读取大小", dataType = DataType.INTEGER, defaultValue = "1024", toolTips = "请输入读取缓冲区大小")
    @Validate.Min(1024)
    private Integer read_buffer_size;

    @Property(displayName = "写入大小", dataType = DataType.INTEGER, defaultValue = "1024", toolTips = "请输入写入缓冲区大小")
    private Integer write_buffer_size;

    @Property(displayName = "是否已连接", toolTips = "连接状态")
    private Boolean is_connected;

    @Property(displayName = "是否运行中", toolTips = "运行状态")
    private Boolean is_running;

    /**
     * Reports the bytes currently readable rather than a configured value.
     */
    @Property(displayName = "可读字节数", dataType = DataType.INTEGER, toolTips = "当前可读字节数")
    private Integer available;

    /**
     * @method open 打开通信连接
     * @param rs 数据记录集
     */
    public Boolean open(RecordSet rs) {
        return true;
    };

    /**
     * @method read1 读取一次数据
     * @param rs 数据记录集
     * @param offset 读取偏移
     * @param size 读取字节数
     */
    public byte[] read1(RecordSet rs, int offset, int size) {
        return null;
    };
    /**
     * @method write 向通道写入数据
     * @param rs 数据记录集
     * @param data 写入字节数组
     */
    public void write(RecordSet rs, byte[] data) {};

    /**
     * @method close 通信连接关闭
     * @param rs 数据记录集
     */
    public Boolean close(RecordSet rs) {
        return true;
    };

    /**
     * @method exit 销毁实例
     * @param rs 数据记录集
     */
    public void exit(RecordSet rs) {};
}
