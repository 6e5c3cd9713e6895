/*
 * Registers a virtual channel model as a child of channel, adding only a derived connection flag.
 */
package com.lanrilor.iiot.apps.base.model.channel;

import com.lanrilor.snest.sdk.BaseModel;
import com.lanrilor.snest.sdk.annotation.meta.Model;
import com.lanrilor.snest.sdk.annotation.meta.Property;

/*
* 虚拟通道模型定义
* */
@Model(name = "virtual_channel", parent = "channel", displayName = "虚拟通讯通道", type = Model.ModelType.Data)
public class VirtualChannel extends BaseModel<VirtualChannel> {
    /**
     * Not stored; defaults to this record's is_running value.
     */
    @Property(displayName = "是否已连接", defaultValue = "this.is_running", store = false)
    static Boolean is_connected;
}
