package com.lanrilor.iiot.apps.program.model.sysFunc;

import com.lanrilor.snest.engine.container.Meta;
import com.lanrilor.snest.engine.context.BaseContextHandler;
import com.lanrilor.snest.sdk.BaseModel;
import com.lanrilor.snest.sdk.annotation.meta.Model;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * @description 数据编织系统函数
 */
@Model(name = "iiot_program_iiot_fabric_func", displayName = "数据编织函数", type = Model.ModelType.Data)
public class IiotFabricFunc extends BaseModel<IiotFabricFunc> {


    /**
     * Same holder idiom as EntityFunc: the instance is created lazily and thread-safely on first
     * use.
     */
    private static class IiotFabricFuncHolder {
        private static final IiotFabricFunc INSTANCE = new IiotFabricFunc();
    }

    public static IiotFabricFunc getInstance() {
        return IiotFabricFuncHolder.INSTANCE;

    }

    /**
     * @param modelIdentify 模型标识
     * @param values        数据
     * @return
     * @description 插入数据
     */
    public void create(String modelIdentify, Map<String,Object> values) {
        // Wraps the one map in a fixed-size, single-element list so every overload ends in the
        // list form.
        create( modelIdentify, Arrays.asList(values));
    }

    /**
     * @param modelIdentify 模型标识
     * @param valuesList    数据
     * @return
     * @description 插入数据
     */
    public void create(String modelIdentify, List<Map<String,Object>> valuesList) {
        // Leaving out sync means sync is true.
        create( modelIdentify, valuesList, true);
    }

    /**
     * @param modelIdentify 模型标识
     * @param values        数据
     * @param sync    是否同步
     * @return
     * @description 插入数据
     */
    public void create(String modelIdentify, Map<String,Object> values,Boolean sync) {
        create( modelIdentify, Arrays.asList(values),sync);
    }

    /**
     * @param modelIdentify 模型标识
     * @param valuesList    数据
     * @param sync    是否同步
     * @return
     * @description 插入数据
     */
    public void create(String modelIdentify, List<Map<String,Object>> valuesList,Boolean sync) {
        Meta meta = BaseContextHandler.getMeta();
        // All create overloads end here. The model and method are looked up by name, so a rename
        // fails only at run time. sync is passed on as given, even when null.
        meta.get("iiot_data_model").call("createData",modelIdentify,valuesList,sync);
    }

    /**
     * @param modelIdentify 模型标识
     * @param values        数据
     * @return
     * @description 插入数据
     */
    public void createByTag(String modelIdentify, Map<String,Object> values) {
        createByTag( modelIdentify, Arrays.asList(values));
    }

    /**
     * @param modelIdentify 模型标识
     * @param valuesList    数据
     * @return
     * @description 插入数据
     */
    public void createByTag(String modelIdentify, List<Map<String,Object>> valuesList) {
        // As with create, the default is sync true.
        createByTag( modelIdentify, valuesList, true);
    }

    /**
     * @param modelIdentify 模型标识
     * @param values        数据
     * @param sync    是否同步
     * @return
     * @description 插入数据
     */
    public void createByTag(String modelIdentify, Map<String,Object> values,Boolean sync) {
        createByTag( modelIdentify, Arrays.asList(values),sync);
    }

    /**
     * @param modelIdentify 模型标识
     * @param valuesList    数据
     * @param sync    是否同步
     * @return
     * @description 插入数据
     */
    public void createByTag(String modelIdentify, List<Map<String,Object>> valuesList,Boolean sync) {
        Meta meta = BaseContextHandler.getMeta();
        // Differs from create only in calling createDataByTag instead of createData.
        meta.get("iiot_data_model").call("createDataByTag",modelIdentify,valuesList,sync);
    }

}
