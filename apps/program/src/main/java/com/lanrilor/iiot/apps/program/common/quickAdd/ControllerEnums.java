/*
 * Defines quick-add templates for control statements. Each constant stores an id, a label, a code
 * snippet and a description, and getControllerList turns every constant into a four-key map for
 * listing.
 */
package com.lanrilor.iiot.apps.program.common.quickAdd;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public enum ControllerEnums {

    IF("if","if","if (myAttribute>0) {\n" +
            "    return 'value1'\n" +
            "} else {\n" +
            "    return 'value2'\n" +
            "}","if语句"),
    FOR("for","for","def sum=0\n" +
            "def elements=[0,1,2]\n" +
            "for(def i:elements){\n" +
            "    sum=sum+i;\n" +
            "}\n" +
            "println sum","for语句"),
    /**
     * TRY has an empty description, so its map entry carries an empty describe value.
     */
    TRY("try","try","try{\n\n} catch (Exception ex) {\n\n}\n",""),
    ;

    private String id;

    private String label;

    /**
     * Holds the template code text itself, not a file path.
     */
    private String path;

    private String describe;

    ControllerEnums(String id,String label, String path, String describe) {
        this.id = id;
        this.label = label;
        this.path = path;
        this.describe = describe;
    }

    /**
     * List order follows declaration order from values(); each map is a raw HashMap, so the key
     * order inside it is not fixed.
     */
    public static List<Map> getControllerList() {
        return Arrays.stream(ControllerEnums.values()).map(bean->{
            Map programSysFunc = new HashMap();
            programSysFunc.put("id", bean.getId());
            programSysFunc.put("label", bean.getLabel());
            programSysFunc.put("path", bean.getPath());
            programSysFunc.put("describe", bean.getDescribe());
            return programSysFunc;
        }).collect(Collectors.toList());
    }


    public String getId() {
        return id;
    }

    public String getLabel() {
        return label;
    }

    public String getPath() {
        return path;
    }

    public String getDescribe() {
        return describe;
    }
}
