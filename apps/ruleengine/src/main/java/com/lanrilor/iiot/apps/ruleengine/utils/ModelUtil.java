/*
 * Resolves a ModelMeta from a RecordSet's metadata after converting the given id with DataUtil2.
 */
package com.lanrilor.iiot.apps.ruleengine.utils;

import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.model.ModelMeta;

public class ModelUtil {
    public static ModelMeta getModelById(RecordSet rs,String id) {
        //将原 id 转换成最终 id
        id= DataUtil2.transOriginalId2FinalId(id);
        //获取模型
        ModelMeta result=rs.getMeta().get(id).getModel();
        if(result==null) {
            return null;
        }
        //根据解析出来的名称再次获取，刷新模型
        String name=result.getName();
        result=rs.getMeta().get(name).getModel();
        return result;
    }

    public static ModelMeta getOriginalModelById(RecordSet rs,String id) {
        //将原 id 转换成最终 id
        id= DataUtil2.transOriginalId2FinalId(id);
        //获取模型
        return rs.getMeta().get(id).getModel();
    }
}
