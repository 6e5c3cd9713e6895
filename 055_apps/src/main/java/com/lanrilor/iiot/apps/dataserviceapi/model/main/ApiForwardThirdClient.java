/*
 * Calls the integration platform's callThird and turns the outcome into a success flag. A new Meta
 * is created, registered with BaseContextHandler, used, then closed and unregistered in that
 * order, and errors are flagged on the Meta before being rethrown.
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

@Model(name = "iiot_forward_api_third_client", type = Model.ModelType.Data, displayName = "API转发对接接口集成平台模型")
public class ApiForwardThirdClient extends BaseModel {
	private static final Logger logger = LoggerFactory.getLogger(ApiForwardThirdClient.class);

	@MethodService(description = "调用接口平台接口")
	public Boolean callThirdApi(RecordSet rs, String apiCode, Object reqObj) {
		Object res = null;
		try {
			Meta meta = null;
			try {
				meta = new Meta("rbac_user_superuser", new HashMap<>());
				BaseContextHandler.setMeta(meta);
				res = meta.get(DataServiceAPIConstant.API_INFO_THIRD).call("callThird", apiCode, reqObj);
			} catch (Exception e) {
				// Flagged before close so the Meta is closed knowing the call failed.
				if (meta != null) meta.setError(true);
				throw e;
			} finally {
				if (meta != null) meta.close();
				// The context is removed even on failure so the thread keeps no stale Meta.
				BaseContextHandler.remove();
			}
		} catch (Exception e) {
			logger.error("调用集成接口平台callThird时异常,apiCode:{}，请求参数:{}, 异常信息:", apiCode, reqObj, e);
			return false;
		}

		logger.info("callThirdApi调用第三方接口, apiCode:{}, reqObj:{}, 响应结果:{}", apiCode, reqObj, res);
		if (res instanceof String) {
			if ("异步调用中".equals(res)) {
				return true;
			}
		} else if (res instanceof Map) {
			Map<String, Object> resMap = (Map) res;
			if (!("Y".equals(resMap.get("thirdSuccess")) || "200".equals(resMap.get("code"))
					|| "205".equals(resMap.get("code")))) {
				logger.debug("调用接口平台接口失败, apiCode:{}, reqObj:{}, 响应结果:{}", apiCode, reqObj, res);
				return false;
			}
			return true;
		}
		return true;
	}
}
