/*
 * Calls a third-party API through the integration model under a newly opened superuser context,
 * and reduces its response to a success flag. The context is closed and cleared after every call,
 * and failures are reported as false rather than thrown.
 */
package com.lanrilor.iiot.apps.dataserviceapi.model.main;

import com.lanrilor.iiot.apps.dataserviceapi.common.DataServiceAPIConstant;
import com.lanrilor.snest.engine.container.Meta;
import com.lanrilor.snest.engine.context.BaseContextHandler;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.sdk.BaseModel;
import com.lanrilor.snest.sdk.annotation.meta.MethodService;
import com.lanrilor.snest.sdk.annotation.meta.Model;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Model(name="iiot_forward_api_third_client", type= Model.ModelType.Data, displayName = "API转发对接接口集成平台模型")
public class ApiForwardThirdClient extends BaseModel {

    private static final Logger logger = LoggerFactory.getLogger(ApiForwardThirdClient.class);

    /**
     * @description 调用接口平台接口
     * @param rs
     * @param apiCode
     * @param reqObj
     * @return java.lang.Boolean
     */
    @MethodService(description = "调用接口平台接口")
    public Boolean callThirdApi(RecordSet rs, String apiCode, Object reqObj){
        Object res = null;
        try{
            Meta meta = null;
            try{
                // The call runs in its own Meta, set on the current thread. An exception marks
                // that Meta as errored and is logged only at debug level, leaving res null so the
                // result is false.
                meta = new Meta("rbac_user_superuser", new HashMap<>());
                BaseContextHandler.setMeta(meta);
                res = meta.get(DataServiceAPIConstant.API_INFO_THIRD).call("callThird", apiCode, reqObj);
            }catch (Exception e){
                if(meta != null){
                    meta.setError(true);
                }
                logger.debug("调用集成接口平台callThird时异常,apiCode:{}，请求参数:{}, 异常信息:", apiCode, reqObj, e);
            } finally {
                if(meta != null) {
                    meta.close();
                }
                // Removes the thread's context whether or not the call succeeded.
                BaseContextHandler.remove();
            }
        }catch (Exception e){
            // Reached only when closing or clearing the context throws.
            logger.error("调用集成接口平台callThird时异常,apiCode:{}，请求参数:{}, 异常信息:", apiCode, reqObj, e);
            return false;
        }
        logger.info("callThirdApi调用第三方接口, apiCode:{}, reqObj:{}, 响应结果:{}", apiCode, reqObj, res);
        //返回字符串"异步调用中"，或返回Map中thirdSuccess为Y、code为200/205时，视为调用成功
        Boolean result = false;
        if(res instanceof String){
            if("异步调用中".equals(res)){
                result = true;
            }
        }else if(res instanceof Map){
            Map<String, Object> resMap = (Map<String,Object>)res;
            // Codes are compared as strings, so a numeric 200 in the map does not count as
            // success. A null response or any other response type also gives false.
            if(!"Y".equals(resMap.get("thirdSuccess")) && !"200".equals(resMap.get("code")) && !"205".equals(resMap.get("code"))){
                logger.debug("调用接口平台接口失败, apiCode:{}, reqObj:{}, 响应结果:{}", apiCode, reqObj, res);
                result = false;
            }else{
                result = true;
            }
        }
        return result;
    }
}
