package com.lanrilor.iiot.apps.dataserviceopcua.common.message;

import com.alibaba.fastjson.annotation.JSONType;

/**
 * 缓存中（redis中）的数据类型
 *
 * @param seq    序列号
 * @param ts     毫秒级时间戳
 * @param type   指令类型。 取值有：fs, java-service dataservice控制指令（如 订阅订阅、取消订阅）
 * @param reporter 数据上报者，即至少属性提供者id。
 * @param data   数据
 */
@JSONType(orders = {"seq", "ts", "reporter","type","data"})
public class Message2 {
    // The orders attribute puts type ahead of data in fastjson output. seq and ts are boxed and
    // may be null.
    public Long seq;
    public Long ts;
    public String reporter;
    public String type;

    public Data2 data;
}
