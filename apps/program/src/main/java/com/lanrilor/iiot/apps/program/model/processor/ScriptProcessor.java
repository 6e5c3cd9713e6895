/*
 * Rewrites user Groovy scripts and then runs them. transferScript turns $this.<id>.<kind>$ and
 * $model.<x>.<id>.<kind>$ markers into iiot.entity tag calls for one entity mark. doExecScript
 * finds system-function calls, maps each through SysFunctionEnum to a model and method, and
 * rewrites it as a call on the record set's meta before handing the script to GroovyUtils. The
 * rewritten text refers to the $iiotRecordSet$ and $iiotMockParams$ entries that doExecScript puts
 * into params, so those keys and the generated strings must stay in step.
 */
package com.lanrilor.iiot.apps.program.model.processor;

import com.lanrilor.iiot.apps.program.common.GroovyUtils;
import com.lanrilor.iiot.apps.program.common.MockScriptParam;
import com.lanrilor.iiot.apps.program.common.SysFunctionParam;
import com.lanrilor.iiot.apps.program.common.SysFunctionUtils;
import com.lanrilor.iiot.apps.program.common.enums.SysFunctionEnum;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.exception.UserException;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.SDK;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SDK.Model(name = "iiot_program_script_processor", displayName = "groovy脚本处理器", type = SDK.Model.ModelType.Data)
public class ScriptProcessor extends Model {

    private static final Logger logger = LoggerFactory.getLogger(ScriptProcessor.class);

    /**
     * 将属性表达式转化为根据entity实体动态获取的函数调用
     * 例如$this.customId.value$ 转化为：iiot.entity.getTagValue("entityMark","customId")
     *
     * @param script     原始脚本
     * @param entityMark 机器实体标识
     * @return 转化后的脚本
     */
    private String transferScript(String script, String entityMark) {
        if (StringUtils.isBlank(script)) {
            return script;
        }
        // Splitting on every dollar sign yields text from inside markers and text between them; a
        // between-text segment that starts with this or model does no harm, because its $-wrapped
        // form is not in the script, so replace changes nothing.
        String[] scriptParts = script.split("\\$");
        for (String scriptPartItem : scriptParts) {
            if (scriptPartItem.startsWith("model") || scriptPartItem.startsWith("this")) {
                String replace = "$" + scriptPartItem + "$";
                // For this the id starts after the first dot; for model one more segment is
                // skipped. E.g. model.a.temp.ts: first dot at 5, second at 7, leaving temp.ts, so
                // customId is temp and the kind is ts.
                int index = scriptPartItem.indexOf(".");
                if (scriptPartItem.startsWith("model")) {
                    index = scriptPartItem.indexOf(".", index + 1);
                }
                String ruleStartWithPid = scriptPartItem.substring(index + 1);
                // Markers without a kind segment, such as $this.temp$, stay in the script
                // unchanged.
                if (ruleStartWithPid.indexOf(".") < 0) {
                    continue;
                }
                String customId = ruleStartWithPid.substring(0, ruleStartWithPid.indexOf("."));
                // The kind is taken after the last dot, so middle segments, as in
                // this.temp.x.value, are ignored; a kind other than ts, qs or value leaves the
                // marker as written. Each replace swaps every occurrence of the marker.
                String valueType = ruleStartWithPid.substring(ruleStartWithPid.lastIndexOf(".") + 1);
                switch (valueType) {
                    case "ts":
                        String funcStrTs = String.format("iiot.entity.getTagTs(\"%s\",\"%s\")", entityMark, customId);
                        script = script.replace(replace, funcStrTs);
                        break;
                    case "qs":
                        String funcStrQs = String.format("iiot.entity.getTagQs(\"%s\",\"%s\")", entityMark, customId);
                        script = script.replace(replace, funcStrQs);
                        break;
                    case "value":
                        String funcStrValue = String.format("iiot.entity.getTagValue(\"%s\",\"%s\")", entityMark, customId);
                        script = script.replace(replace, funcStrValue);
                    default:
                        break;
                }
            }
        }
        return script;
    }


    /**
     * 分析脚本关联的属性
     *
     * @param rs     当前模型操作的记录
     * @param script 脚本
     * @return 目前始终返回null
     */
    @SDK.MethodService(description = "分析脚本关联的属性")
    public Object getScriptLinkProperty(RecordSet rs, String script) {
        return null;
    }

    public Object execScriptNoParams(RecordSet rs, String script) {
        return doExecScript(rs, script, false, null, null);
    }

    /**
     * The caller's map is modified in place: doExecScript adds the $iiotRecordSet$ and
     * $iiotMockParams$ entries to it.
     */
    public Object execScript(RecordSet rs, String script, Map params) {
        return doExecScript(rs, script, false, null, params);
    }

    public Object doExecScript(RecordSet rs, String script, Boolean debugOnline, List<MockScriptParam> mockParams, Map params) {
        if (script == null) {
            return null;
        }
        // Matches a span that starts at iiot or $, runs through name characters up to a '(' with
        // no ';' before it, then takes arguments up to the first ')'.
        Pattern ptn = Pattern.compile("((iiot|\\$)([^\\(\\;])*\\(([^\\)])*\\))");
        Matcher matcher = ptn.matcher(script);
        if (params == null) {
            params = new HashMap<>();
        }
        // The script reads these two bindings through the rewritten calls; a null mock list
        // becomes empty so debug calls always get a list.
        params.put("$iiotRecordSet$", rs);
        if (mockParams == null) {
            mockParams = new ArrayList<>();
        }
        params.put("$iiotMockParams$", mockParams);
        while (matcher.find()) {
            String sysFunctionStr = matcher.group();
            SysFunctionParam sysFunctionParam = SysFunctionUtils.parseSysFunc(sysFunctionStr);
            if (sysFunctionParam == null) {
                //不存在系统函数
                continue;
            }
            SysFunctionEnum sysFunction = SysFunctionEnum.getProcessorModelName(sysFunctionParam.sysFunctionType);
            if (sysFunction == null) {
                throw new UserException("暂不支持函数" + sysFunctionParam.sysFunctionType);
            }
            // Functions the enum knows but that have no model name are left as plain script text.
            if (sysFunction.getModelName() == null) {
                continue;
            }
            String newSysFunctionStr = new String(sysFunctionStr);

            //如果是调试模式，则首先调用检查方法
            if (debugOnline) {
                // In debug mode the model's check method validates the parsed params first; any
                // failure is rethrown with the function text placed before its message.
                try {
                    rs.getMeta().get(sysFunction.getModelName()).call(sysFunction.getCheckParamMethod(), sysFunctionParam.params);
                } catch (Exception e) {
                    throw new UserException(sysFunctionStr + e.getMessage());
                }
            }
            //拼接调用的实际运行的方法

            String sysFunctionLeftPart = null;
            if (debugOnline) {
                // Only the first ')' is rewritten, so the mock list becomes the last argument,
                // e.g. f(a) becomes f(a,$iiotMockParams$).
                newSysFunctionStr = newSysFunctionStr.replaceFirst("\\)", ",\\$iiotMockParams\\$)");
                sysFunctionLeftPart = "$iiotRecordSet$.getMeta().get(\"" + sysFunction.getModelName() + "\").call(\"" + sysFunction.getDebugMethod() + "\",";
            } else {
                sysFunctionLeftPart = "$iiotRecordSet$.getMeta().get(\"" + sysFunction.getModelName() + "\").call(\"" + sysFunction.getModelMethod() + "\",";
            }

            // With function type f, model M and method m, f(a) becomes
            // $iiotRecordSet$.getMeta().get("M").call("m",a). The matcher scans the original text,
            // so every identical span is replaced here at once.
            newSysFunctionStr = newSysFunctionStr.replace(sysFunctionParam.sysFunctionType + "(", sysFunctionLeftPart);
            script = script.replace(sysFunctionStr, newSysFunctionStr);
        }
        try {
            return GroovyUtils.execute(rs, script, params);
        } catch (Exception e) {
            // The full rewritten script is logged, and the caller receives only the message,
            // wrapped in UserException.
            logger.error("脚本计算引擎报错,运行的脚本为【" + script + "】", e);
            throw new UserException(e.getMessage());
        }
    }


    @SDK.MethodService(description = "测试脚本执行")
    public Object testScript(RecordSet rs, String script, Map params) {
        return doExecScript(rs, script, false, null, params);
    }

    /**
     * 检查脚本是否能执行
     *
     * @param rs     记录
     * @param script 脚本
     * @return true表示执行成功，执行失败时抛出异常
     */
    @SDK.MethodService(description = "脚本是否能执行")
    public Boolean checkScript(RecordSet rs, String script) {
        //如果使用物实体标签，需要将其替换掉。例如 $this.customId.value$ 替换成 iiot.entity.getTagValue("mockEntityMark","customId")
        script = transferScript(script, "mockEntityMark");
        // Runs in debug mode, so each function's check method is called and its debug method gets
        // an empty mock list; the result is discarded, and success is signalled only by the
        // absence of an exception.
        doExecScript(rs, script, true, null, null);
        return true;
    }

    @SDK.MethodService(description = "执行物实体相关的脚本")
    public Object execEntityScript(RecordSet rs, String script, String entityMark) {
        script = transferScript(script, entityMark);
        return doExecScript(rs, script, false, null, null);
    }
}
