/*
 * Builds the root "iiot" object handed to user scripts. getIiotParams returns a one-entry map
 * whose "iiot" value holds the MathFunc singleton as math, the HttpUtil instance as http, the
 * caller's record set as rs, and the ProgramContext singleton as context.
 */
package com.lanrilor.iiot.apps.program.model.sysFunc;

import com.lanrilor.iiot.apps.program.common.HttpUtil;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.SDK;

import java.util.HashMap;
import java.util.Map;

@SDK.Model(name = "iiot_program_iiot_func", displayName = "系统函数", type = SDK.Model.ModelType.Data)
/**
 * 系统函数对象
 */
public class IiotFunc extends Model {

    public static final String IIOT_FLAG = "iiot";


    public MathFunc math = MathFunc.getInstance();

    public ProgramContext context = ProgramContext.getInstance();


    private static IiotFunc instance;

    public static IiotFunc getInstance() {
        if (instance == null) {
            synchronized (MathFunc.class) {
                if (instance == null) {
                    instance = new IiotFunc();
                }
                return instance;
            }
        }
        return instance;
    }


    public Map<String, Object> getIiotParams(RecordSet rs) {
        Map<String, Object> result = new HashMap<>();
        // The math entry is read from the singleton rather than from this instance, so every
        // caller gets the same MathFunc.
        IiotFunc iiotFunc = IiotFunc.getInstance();
        Map<String, Object> iiotMap = new HashMap<>();
        iiotMap.put("math", iiotFunc.math);
        HttpUtil httpUtil = HttpUtil.getInstance();
        iiotMap.put("http", httpUtil);
        iiotMap.put("rs", rs);
        iiotMap.put("context", ProgramContext.getInstance());

        // Scripts reach the members through this prefix, such as iiot.math or iiot.context.
        result.put(IIOT_FLAG, iiotMap);
        return result;
    }


}
