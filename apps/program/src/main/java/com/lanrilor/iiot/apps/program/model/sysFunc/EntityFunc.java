/*
 * Exposes entity tag lookups as callable functions. Each public method reads the current Meta from
 * BaseContextHandler, looks up the "iiot_program_tag_value_func" model and calls the method of the
 * same name on it with the entity mark and property name, returning that result unchanged. One
 * shared instance is reached through getInstance. The class holds no other state.
 */
package com.lanrilor.iiot.apps.program.model.sysFunc;

import com.lanrilor.snest.engine.container.Meta;
import com.lanrilor.snest.engine.context.BaseContextHandler;
import com.lanrilor.snest.sdk.BaseModel;
import com.lanrilor.snest.sdk.annotation.meta.Model;

/**
 * @description entity实体特有函数
 */
@Model(name = "iiot_program_entity_func", parent = "iiot_program_base_func", displayName = "entity内置函数", type = Model.ModelType.Data)
public class EntityFunc extends BaseModel<EntityFunc> {

    /**
     * Prefix matching the iiot.entity.* names in each method's description.
     */
    public static final String  SYSTEM_MATH_FLAG = "iiot.entity.";

    /**
     * The holder class is only initialized on the first getInstance call, so the JVM's class
     * initialization builds INSTANCE once, thread-safely, without explicit locking.
     */
    private static class EntityFuncHolder{
        private static final EntityFunc INSTANCE = new EntityFunc();
    }

    public static EntityFunc getInstance() {
        return EntityFuncHolder.INSTANCE;
    }

    /**
     *
     * @param entityMark
     * @param propertyName
     * @description iiot.entity.getTagValue
     * @return
     */
    public Object getTagValue(String entityMark, String propertyName) {

        // Meta is fetched on every call rather than cached, so each lookup uses whatever context
        // is current at call time.
        Meta meta = BaseContextHandler.getMeta();
        // The method name string must match a method on the target model; both arguments are
        // forwarded as given, nulls included.
        return meta.get("iiot_program_tag_value_func").call("getTagValue",entityMark,propertyName);
    }

    /**
     *
     * @param entityMark
     * @param propertyName
     * @description iiot.entity.getPreTagValue
     * @return
     */
    public Object getPreTagValue(String entityMark, String propertyName) {

        Meta meta = BaseContextHandler.getMeta();
        // Same delegation as getTagValue, with only the called method name changed.
        return meta.get("iiot_program_tag_value_func").call("getPreTagValue",entityMark,propertyName);
    }

    /**
     *
     * @param entityMark
     * @param propertyName
     * @description iiot.entity.getTagTs
     * @return
     */
    public Object getTagTs(String entityMark, String propertyName) {

        Meta meta = BaseContextHandler.getMeta();
        return meta.get("iiot_program_tag_value_func").call("getTagTs",entityMark,propertyName);
    }

    /**
     *
     * @param entityMark
     * @param propertyName
     * @description iiot.entity.getPreTagTs
     * @return
     */
    public Object getPreTagTs(String entityMark, String propertyName) {

        Meta meta = BaseContextHandler.getMeta();
        return meta.get("iiot_program_tag_value_func").call("getPreTagTs",entityMark,propertyName);
    }



    /**
     *
     * @param entityMark
     * @param propertyName
     * @description iiot.entity.getTagQs
     * @return
     */
    public Object getTagQs(String entityMark, String propertyName) {

        Meta meta = BaseContextHandler.getMeta();
        // Same delegation pattern, forwarding the name getTagQs unchanged.
        return meta.get("iiot_program_tag_value_func").call("getTagQs",entityMark,propertyName);
    }

}
