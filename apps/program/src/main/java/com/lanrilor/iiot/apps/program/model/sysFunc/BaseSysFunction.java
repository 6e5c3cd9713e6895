/*
 * Base model for the built-in system-function models. A child model overrides getFinalFunc to
 * return its own functions, and getFinalFunctionStr builds the call prefix each function needs.
 * getAllFunc, called on a parent, finds every model that lists the parent among its parents, asks
 * each one for getFinalFunc and merges the answers into one map.
 */
package com.lanrilor.iiot.apps.program.model.sysFunc;

import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.model.ModelMeta;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.SDK;

import java.util.HashMap;
import java.util.Map;

/**
 * 内置系统函数的基础model
 */
@SDK.Model(name = "iiot_program_base_func", displayName = "基础内置系统函数", type = SDK.Model.ModelType.Data)
public class BaseSysFunction extends Model {

    /**
     * 获取最终执行子对象的函数的脚本前缀。
     * 将当前model名和要执行的服务名拼接成脚本调用的形式
     * @param rs
     * @param serviceName
     * @return
     */
    public String getFinalFunctionStr(RecordSet rs,String serviceName){
        // 获取当前的model对象
        String modelName=rs.getModel().getName();
        // Builds the same prefix that ScriptProcessor substitutes for a function name, for example
        // $iiotRecordSet$.getMeta().get("m").call("svc", for model m and service svc.
        return "$iiotRecordSet$.getMeta().get(\"" +modelName+ "\").call(\"" + serviceName +"\",";
    }

    /**
     * 获取所有的函数执行集合,这个需要子实例自己实现
     * @param rs
     * @return
     */
    public Map<String,String> getFinalFunc(RecordSet rs){
        // The base model supplies no functions, so a child that does not override this adds
        // nothing to the merged map.
        return new HashMap<>();
    }
    /**
     * 获取当前所有的函数
     * @param rs
     * @return
     */
    public Map<String,String> getAllFunc(RecordSet rs){
        Map<String,String> result=new HashMap<>();
        String currentModelName=rs.getModel().getName();
        // 遍历所有的model
        for(Map.Entry<String, ModelMeta> entry:rs.getMeta().getCurrentMetaContainer().getFinalModelMap().entrySet()){
            ModelMeta modelMeta=entry.getValue();
            // Only models that list this model's name among their parents are asked for their
            // functions.
            if(!modelMeta.getParents().contains(currentModelName)){
                continue;
            }
            String childModel=entry.getKey();
            // 执行子对象
            Map<String,String> funcData=(Map<String,String>)rs.getMeta().get(childModel).call("getFinalFunc");
            // A null or empty answer is skipped. When two children supply the same key, the one
            // merged last wins.
            if(funcData!=null && funcData.size()>0){
                result.putAll(funcData);
            }
        }
        return result;
    }


}
