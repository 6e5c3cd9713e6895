package com.lanrilor.iiot.apps.dataserviceopcua.common.message;

/**
 * 缓存中（redis中）的数据类型
 *
 * @param seq      序列号
 * @param ts       毫秒级时间戳
 * @param type     指令类型。 取值有：fs, java-service dataservice控制指令（如 订阅订阅、取消订阅）
 * @param reporter 数据上报者，即至少属性提供者id。
 * @param data     数据
 */
public class Message {

    /**
     * ts is a primitive long, so an absent value reads as 0, unlike Message2.
     */
    public String seq;
    /**
     * java-service dataservice发送的消息，ts以服务dataservice为准
     * utc时间 而非北京时间
     */
    public long ts;
    public String reporter;
    public String type;

    public Data data;
}
