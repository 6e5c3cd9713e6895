package com.lanrilor.iiot.apps.dataservice.common;

/**
 * 转发配置中所选对象（如物实体）的列表项，按ID引用
 */
public class TempObj {
    /**
     * Each selected object is referenced by its id alone.
     */
    private String id;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }
}
