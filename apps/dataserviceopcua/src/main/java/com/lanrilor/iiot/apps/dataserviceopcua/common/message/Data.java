package com.lanrilor.iiot.apps.dataserviceopcua.common.message;

import java.util.ArrayList;

/**
 * 数据
 *
 * @param type   类型 json
 * @param value  值 model数组的序列化字符串
 * @param models model数组
 */
public class Data {

    /**
     * value carries the models as serialized text, alongside the parsed models list.
     */
    public String type;
    public  ArrayList<Entity> models;
    public String value;
}
