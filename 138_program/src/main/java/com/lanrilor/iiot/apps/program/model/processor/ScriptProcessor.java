/*
 * Runs Groovy scripts against a record set after rewriting their system-function calls into model
 * method calls. doExecScript finds each call written as `iiot...(...)` or `$...(...)` and parses
 * it with SysFunctionUtils. It maps the call through SysFunctionEnum to a model and method, and
 * rewrites it to `$iiotRecordSet$.getMeta().get(model).call(method, args)`. The record set and
 * mock list are bound under those reserved names, and GroovyUtils then executes the result.
 * checkScript and execEntityScript first run transferScript, which turns `$this...$` and
 * `$model...$` tag references into `iiot.entity.getTag*` calls; the rewrite step then converts
 * those as well.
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

import javax.script.ScriptException;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 用于处理groovy脚本
 */
@SDK.Model(name = "iiot_program_script_processor",
        displayName = "groovy脚本处理器",
        type = SDK.Model.ModelType.Data)
public class ScriptProcessor extends Model {
    private static final Logger logger = LoggerFactory.getLogger(ScriptProcessor.class);

    @SDK.MethodService(description = "分析脚本关联的属性")
    public Object getScriptLinkProperty(RecordSet rs, String script) {

        return null;
    }

    public Object execScriptNoParams(RecordSet rs, String script) {
        return doExecScript(rs, script, false, null, null);
    }

    public Object execScript(RecordSet rs, String script, Map params) {
        return doExecScript(rs, script, false, null, params);
    }

    /**
     * In debug mode each call's arguments are first checked, then it is routed to the debug method
     * with the mock list appended as a final argument. Otherwise the call goes to the normal model
     * method.
     */
    public Object doExecScript(RecordSet rs, String script, Boolean debugOnline, List<MockScriptParam> mockParams, Map params) {
        if (script == null) {
            return null;
        }
        // A match is a name starting with "iiot" or "$" that contains no '(' or ';', followed by
        // one parenthesised argument list. Because the arguments cannot contain ')', a nested call
        // is matched only from its innermost name.
        Pattern pt = Pattern.compile("((iiot|\\$)([^\\(\\;])*\\(([^\\)])*\\))");
        Matcher m = pt.matcher(script);

        if (params == null) {
            params = new HashMap<>();
        }
        // These reserved names are written into the caller's own map when one is passed, and the
        // rewritten script refers to them by these exact names.
        params.put("$iiotRecordSet$", rs);
        if (mockParams == null) {
            mockParams = new ArrayList<>();
        }
        params.put("$iiotMockParams$", mockParams);
        while (m.find()) {
            String sysFunctionStr = m.group();
            SysFunctionParam sysFunctionParam = SysFunctionUtils.parseSysFunc(sysFunctionStr);
            if (sysFunctionParam == null) {
                continue;
            }
            SysFunctionEnum sysfunction = SysFunctionEnum.getProcessorModelName(sysFunctionParam.sysFunctionType);
            if (sysfunction == null) {
                // A parsed function unknown to SysFunctionEnum aborts the whole script, while a
                // known one with no model name is left as written.
                throw new UserException("暂不支持函数" + sysFunctionParam.sysFunctionType);
            }
            if (sysfunction.getModelName() == null) {
                continue;
            }
            String newSysFunctionStr = new String(sysFunctionStr);
            // `debugOnline` is unboxed here, so it must not be null.
            if (debugOnline) {
                try {
                    rs.getMeta().get(sysfunction.getModelName()).call(sysfunction.getCheckParamMethod(), sysFunctionParam.params);
                } catch (Exception e) {
                    throw new UserException(sysFunctionStr + e.getMessage());
                }
            }
            String sysFunctionLeftPart = null;
            if (debugOnline) {
                // Since arguments never contain ')', the first ')' closes the list: `f(a,b)`
                // becomes `f(a,b,$iiotMockParams$)`. The `\\$` keeps `$` literal in the
                // replacement.
                newSysFunctionStr = newSysFunctionStr.replaceFirst("\\)", ",\\$iiotMockParams\\$)");
                sysFunctionLeftPart = "$iiotRecordSet$.getMeta().get(\"" + sysfunction.getModelName() + "\").call(\"" + sysfunction.getDebugMethod() + "\",";
            } else {
                sysFunctionLeftPart = "$iiotRecordSet$.getMeta().get(\"" + sysfunction.getModelName() + "\").call(\"" + sysfunction.getModelMethod() + "\",";
            }
            // For type F mapped to model M and method N, `F(a,b)` becomes
            // `$iiotRecordSet$.getMeta().get("M").call("N",a,b)`.
            newSysFunctionStr = newSysFunctionStr.replace(sysFunctionParam.sysFunctionType + "(", sysFunctionLeftPart);
            // Every identical occurrence of the call text is replaced at once, so repeated matches
            // of it find nothing left to change.
            script = script.replace(sysFunctionStr, newSysFunctionStr);
        }

        try {
            return GroovyUtils.execute(rs, script, params);
        } catch (ScriptException e) {
            // The logged script is the rewritten one, not the caller's text.
            logger.error("脚本计算引擎报错,运行的脚本为【" + script + "】", e);
            throw new UserException(e.getMessage());
        }

    }

    @SDK.MethodService(description = "测试脚本执行")
    public Object testScript(RecordSet rs, String script, Map params) {
        return doExecScript(rs, script, false, null, params);
    }

    /**
     * Success means only that the debug run threw nothing; any failure surfaces as a
     * UserException. Tag references are bound to the entity mark "mockEntityMark".
     */
    @SDK.MethodService(description = "脚本是否能执行")
    public Boolean checkScript(RecordSet rs, String script) {
        script = transferScript(script, "mockEntityMark");
        doExecScript(rs, script, true, null, null);
        return true;
    }

    /**
     * The script's result is discarded, so callers always get null.
     */
    @SDK.MethodService(description = "执行物实体相关的脚本")
    public Object execEntityScript(RecordSet rs, String script, String entityMark) {
        script = transferScript(script, entityMark);

        doExecScript(rs, script, false, null, null);
        return null;
    }

    /**
     * 将旧的脚本中 关联测点或者属性的值 转换成当前版本的脚本格式。主要搜索脚本中出现的$符号，并识别成
     * 当前的格式，按末尾的ts、qs、value分别转换为取时间戳、质量码、值的函数。
     */
    private String transferScript(String script, String entityMark) {
        if (StringUtils.isBlank(script)) {
            return script;
        }
        // For `x=$this.a.b.value$+1` the pieces are `x=`, `this.a.b.value` and `+1`. Only pieces
        // starting with "model" or "this" are converted.
        String[] scriptParts = script.split("\\$");
        for (String scriptPartItem : scriptParts) {
            if (!(scriptPartItem.startsWith("model") || scriptPartItem.startsWith("this"))) {
                continue;
            }
            String replace = "$" + scriptPartItem + "$";
            int index = scriptPartItem.indexOf(".");
            if (scriptPartItem.startsWith("model")) {
                // A "model" prefix carries one more dotted segment, so the custom id starts after
                // the second dot. For example, `model.X.a.value` yields id `a`.
                index = scriptPartItem.indexOf(".", index + 1);
            }
            String entityPath = scriptPartItem.substring(index + 1);
            int customIdEnd = entityPath.indexOf(".");
            // A path with no further dot has no value-type suffix, so it is kept.
            if (customIdEnd < 0) {
                continue;
            }
            String customId = entityPath.substring(0, customIdEnd);
            String valueType = entityPath.substring(entityPath.lastIndexOf(".") + 1);
            // From `this.a.b.value` the id is `a` and the suffix is `value`, giving
            // `iiot.entity.getTagValue("<mark>","a")`. Any other suffix leaves the text unchanged.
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
                    break;
                default:
                    break;
            }
        }

        return script;
    }


}
