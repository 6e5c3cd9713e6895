/*
 * Builds edge configuration packages for a gateway entity, delivers them to the gateway, and also
 * imports such packages back into the configuration tables. A send starts in configSendSmdc, which
 * only validates and publishes a request string. executeConfigSendSmdc then does the work in
 * order: getAllJson assembles the IOLink, IOTService, TagInfo, RDDC and Program content,
 * writeFileByJsonData writes it under a per-gateway temp folder, zipAndUploadFiles packages and
 * uploads it, and sendOrderToSmdc publishes the download URL to every live session and records a
 * log row. fixEdgeProject reuses the same build, write and zip steps to feed the stored
 * configuration into the iiot_edgesync import, while syncByEdgeProject goes the other way and
 * saves an imported project's devices, IO tags and variables. The operation string, shaped
 * operation_entityId_requestId, decides which devices are left out and whether gateway reporting
 * is switched on.
 */
package com.lanrilor.iiot.apps.config.model.main;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.lanrilor.iiot.apps.config.common.CRC16;
import com.lanrilor.iiot.apps.config.common.TagStructureBuilder;
import com.lanrilor.iiot.apps.config.common.ZipUtil;
import com.lanrilor.iiot.apps.config.common.contants.EdgeConfigConstants;
import com.lanrilor.iiot.apps.config.common.enums.ChannelEnums;
import com.lanrilor.iiot.apps.config.common.message.Data;
import com.lanrilor.iiot.apps.config.common.message.Message;
import com.lanrilor.iiot.apps.config.utils.BinaryUtils;
import com.lanrilor.snest.engine.context.BaseContextHandler;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.exception.AppException;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.engine.utils.FileUtils;
import com.lanrilor.snest.engine.utils.IPUtil;
import com.lanrilor.snest.engine.utils.Tuple;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.SDK;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Registered as a data model so its MethodService methods can be called through the platform;
 * every method works on the RecordSet passed in and keeps no state between calls apart from the
 * static logger.
 */
@SDK.Model(name = "iiot_config_file_processor", type = SDK.Model.ModelType.Data, displayName = "集中式配置的设备配置")
public class ConfigFileProcessor extends Model {

	private static final Logger logger = LoggerFactory.getLogger(ConfigFileProcessor.class);

	/**
	 * Returns true only when the SMDC has neither a project-send entry in iiot_edgesync_log nor a
	 * config-send entry in iiot_config_log. An entity of type "1" is checked through its gateway
	 * field, an entity of type "3" is itself the SMDC, and any other type is rejected.
	 */
	@SDK.MethodService(description = "是否首次下发")
	public boolean checkFirst(RecordSet rs, String entityId) {
		// Set on the meta before the search so that it applies to the entity lookup below.
		rs.getMeta().addArgument("useDisplayForModel", false);
		List<Map<String, Object>> entityMapList = rs.getMeta().get("iiot_thing_entity")
				.search(Filter.equal("id", entityId), Arrays.asList("entity_type", "gateway"), 1, 0, "");
		if (CollectionUtils.isEmpty(entityMapList)) {
			throw new AppException("找不到当前实体，请检查参数");
		}

		Map<String, Object> entityMap = entityMapList.get(0);
		String entityType = (String) entityMap.get("entity_type");
		String smdcId;
		if ("1".equals(entityType)) {
			smdcId = (String) entityMap.get("gateway");
		} else if ("3".equals(entityType)) {
			smdcId = entityId;
		} else {
			throw new AppException("当前实体类型不支持配置下发");
		}

		// Each log search asks for at most one row, because only existence matters for the result.
		List<Map<String, Object>> edgeProjectMapList = rs.getMeta().get("iiot_edgesync_log")
				.search(Filter.AND(Filter.equal("belong_smdc", smdcId), Filter.equal("operation", "工程下发")),
						Collections.singletonList("id"), 1, 0, "");
		List<Map<String, Object>> edgeConfigMapList = rs.getMeta().get("iiot_config_log")
				.search(Filter.AND(Filter.equal("belong_smdc", smdcId), Filter.equal("operation", "工程配置下发")),
						Collections.singletonList("id"), 1, 0, "");

		return CollectionUtils.isEmpty(edgeProjectMapList) && CollectionUtils.isEmpty(edgeConfigMapList);
	}

	/**
	 * Validates the entity, its gateway and the gateway's child devices, then hands the work off
	 * by publishing a request. The caller gets true as soon as the message is published; no files
	 * are built in this method.
	 */
	@SDK.MethodService(description = "工程配置下发")
	public Boolean configSendSmdc(RecordSet rs, String EntityId, String optEntityIdRequestId) {
		// 先查询传入的设备信息，获取设备的网络模式和关联实体，以及网关和smdc的连接状态和启用状态
		List<String> properties = Arrays.asList("is_enable", "gateway", "networkmode", "sie_online");
		List<Map<String, Object>> entityList = rs.getMeta().get("iiot_thing_entity").search(Filter.equal("id", EntityId),
				properties, 1, 0, null);

		// 检查当前实体是否存在，若不存在则抛出异常
		if (CollectionUtils.isEmpty(entityList)) {
			throw new AppException("找不到当前实体，请检查参数");
		}

		// 获取当前实体的详细信息
		Map<String, Object> entityItem = entityList.get(0);

		String gatewayId;
		// A directly connected entity is its own gateway. Otherwise the gateway field may arrive
		// as a map holding the id under "value", or as the id itself; a missing field leaves
		// gatewayId null.
		if ("directConn".equals(entityItem.get("networkmode"))) {
			gatewayId = EntityId;
		} else {
			Object gatewayData = entityItem.get("gateway");
			if (gatewayData == null) {
				gatewayId = null;
			} else if (gatewayData instanceof Map) {
				gatewayId = ((Map<Object, Object>) gatewayData).get("value").toString();
			} else {
				gatewayId = gatewayData.toString();
			}
		}

		// 检查网关是否在线，若不在线则抛出异常
		if (EntityId.equals(gatewayId) && !"1".equals(entityItem.get("sie_online"))) {
			throw new AppException("该smdc未连接，无法下发工程文件");
		}

		// 检查gateway状态
		List<String> propertie = Arrays.asList("is_enable", "sie_online");
		// The gateway must exist, be enabled and be online, in that order, before any child
		// devices are looked at.
		List<Map<String, Object>> gatewaysList = rs.getMeta().get("iiot_thing_entity")
				.search(Filter.equal("id", gatewayId), propertie, 1, 0, null);

		if (CollectionUtils.isEmpty(gatewaysList)) {
			throw new AppException("找不到当前实体的SMDC实体，请检查参数");
		}

		Map<String, Object> gatewayItem = gatewaysList.get(0);

		if (!"1".equals(gatewayItem.get("is_enable"))) {
			throw new AppException("该设备关联的SMDC已停用，请先启用实体，再下发工程");
		}

		if (!"1".equals(gatewayItem.get("sie_online"))) {
			throw new AppException("该设备关联的SMDC未连接，无法下发工程文件");
		}

		Filter filter = Filter.equal("gateway", gatewayId);
		// All entities attached to the gateway count here, enabled or not, and the search is
		// capped at 100000 rows.
		List<Map<String, Object>> childEntitys = rs.getMeta().get("iiot_thing_entity").search(filter,
				Arrays.asList("id", "is_enable"), 100000, 0, null);
		List<String> deviceIds = childEntitys.stream().map(bean -> (String) bean.get("id")).collect(Collectors.toList());
		if (CollectionUtils.isEmpty(deviceIds)) {
			throw new AppException("工程配置，smdc下的没有启用的子设备，smdc的id:" + gatewayId);
		}

		Filter filterDevice = Filter.in("EntityId", deviceIds);
		// The send is refused unless at least one of those entities has an IOLink device
		// configuration row.
		List<Map<String, Object>> deviceList = rs.getMeta().get("iiot_config_iolink_device").search(filterDevice,
				Arrays.asList("*"), 1000000, 0, null);

		if (CollectionUtils.isEmpty(deviceList)) {
			throw new AppException("工程配置，smdc下的设备的通讯配置数据还没配置，smdc的id:" + gatewayId);
		}

		String optUser = rs.getMeta().getUserId();
		RecordSet redis = rs.getMeta().get("redis_utils");

		// The message joins EntityId, gatewayId, the operation string and the user with "|", for
		// example "E1|G1|stop_E1_R9|u1"; executeConfigSendSmdc takes the same four values as
		// parameters.
		redis.call("publish", new Object[]{"iiot:queue:data:order:project_config", EntityId + "|" + gatewayId + "|" + optEntityIdRequestId + "|" + optUser});
		return true;
	}

	/**
	 * Builds, packages, uploads and announces the configuration for one gateway. The steps run in
	 * a fixed order: the session check comes first so nothing is written for an offline gateway,
	 * the files must exist before zipping, and the upload id must exist before the download URL is
	 * sent.
	 */
	public Boolean executeConfigSendSmdc(RecordSet rs, String optEntityId, String gatewayId,
			String optEntityIdRequestId, String optUserId) {

		// These are the live sessions of the gateway on the iiot_access netty channel; the same
		// RecordSet is iterated later to publish to each session.
		RecordSet sessions = (RecordSet) rs.getMeta().get("net_manager").call("findSessions", "netty_channel",
				"iiot_access", "1", gatewayId);

		// 检查会话是否存在，若不存在则抛出异常
		if (sessions == null || !sessions.any()) {
			throw new AppException("设备关联的smdc未连接，无法下发工程文件");
		}

		// 获取JSON数据
		Map<String, Object> jsonData = getAllJson(rs, gatewayId, optEntityIdRequestId);

		// The path is relative to the working directory, for example
		// ./tempFile/apps/edgeConfig/uploads/G1 on a Unix-like system; zipAndUploadFiles deletes
		// this folder after the upload.
		String rootPath = "." + File.separator + "tempFile" + File.separator + "apps" + File.separator + "edgeConfig"
				+ File.separator + "uploads" + File.separator + gatewayId;
		// 将JSON数据写入文件
		writeFileByJsonData(rs, gatewayId, rootPath, jsonData, optEntityIdRequestId);

		// 打包并上传文件
		Tuple fileTuple = zipAndUploadFiles(rs, rootPath, null);
		// Only the attachment id is needed here; it becomes the id query parameter of the download
		// URL.
		String fileId = (String) fileTuple.getItem1();

		// 根据gatewayId获取工程mark, 发送指令
		List<Map<String, Object>> gatewayList = rs.getMeta().get("iiot_thing_entity")
				.search(Filter.equal("id", gatewayId), Arrays.asList("mark"), 1, 0, null);
		if (CollectionUtils.isEmpty(gatewayList)) {
			throw new AppException("该设备关联的网关" + gatewayId + "已不存在");
		}

		// The gateway's mark becomes the last segment of the topic SIIOT/Edge/<mark>.
		String entityMark = (String) gatewayList.get(0).get("mark");

		// 发送指令
		String requestId = null;
		// The operation string has the form operation_entityId_requestId, so "stop_E1_R9" yields
		// requestId "R9". A blank string leaves requestId null, and sendOrderToSmdc then supplies
		// its own id.
		if (StringUtils.isNotBlank(optEntityIdRequestId)) {
			String[] optList = optEntityIdRequestId.split("_");
			requestId = optList[2];
		}

		sendOrderToSmdc(rs, optEntityId, gatewayId, entityMark, fileId, sessions, requestId,optUserId);

		// 同步数据至工程协同
		try {
			// Runs fixEdgeProject for this gateway through the task scheduler. A failure here is
			// only logged and does not change the true result, because the configuration has
			// already been published.
			RecordSet schedulerRs = rs.getMeta().get("iiot_task_scheduler");
			schedulerRs.call("realTimeTaskWithArgs", new Object[]{"iiot_config_file_processor", "fixEdgeProject", null, gatewayId});
		} catch (Exception e) {
			logger.error("工程配置下发,同步数据至工程协同失败:", e);
		}

		return true;
	}

	/**
	 * Writes the assembled content into rootPath as IOLink.scfg, IOTService.scfg and TagInfo.scfg,
	 * and adds RDDC.scfg and Program.scfg only when that content exists. Any write failure is
	 * logged and rethrown as AppException, so files written before the failure stay on disk.
	 */
	private void writeFileByJsonData(RecordSet rs, String gatewayId, String rootPath, Map<String, Object> jsonData, String optEntityId) {
		Map<String, Object> iolinkJson = (Map<String, Object>) jsonData.get("iolink");
		Map<String, Object> iotServiceJson = (Map<String, Object>) jsonData.get("iotService");
		String rddcJson = MapUtils.getString(jsonData, "rddcJson");

		// 根据操作类型修改 iotServiceJson
		if (StringUtils.isNotBlank(optEntityId)) {
			String[] optList = optEntityId.split("_");
			if (optList.length == 2) {
				String operation = optList[0];
				String operationEntityId = optList[1];

				if (operationEntityId.equals(gatewayId)) {
					Map<String, Object> serverConfig = (Map<String, Object>) iotServiceJson.get("ServerConfig");
					if ("stop".equals(operation)) {
						serverConfig.put("EnableReport", false);
					} else {
						serverConfig.put("EnableReport", true);
					}
				} else {
					if ("stop".equals(operation)) {
						List<Map<String, Object>> propertyUpdataModel = (List<Map<String, Object>>) iotServiceJson.get("PropertyUpdataModel");
						propertyUpdataModel = propertyUpdataModel.stream().filter(bean -> !operationEntityId.equals(bean.get("Id"))).collect(Collectors.toList());
						iotServiceJson.put("PropertyUpdataModel", propertyUpdataModel);
					}
				}
			}
		}

		Map<String, Object> tagInfoJson = (Map<String, Object>) jsonData.get("tagInfo");

		File rootPathFile = new File(rootPath);
		if (!rootPathFile.exists()) {
			// mkdirs also creates any missing parent folders, such as tempFile and uploads.
			rootPathFile.mkdirs();
		}

		String iolinkFilePath = rootPath + File.separator + "IOLink.scfg";
		String iotServiceFilePath = rootPath + File.separator + "IOTService.scfg";
		String tagInfoFilePath = rootPath + File.separator + "TagInfo.scfg";
		String rddcFilePath = rootPath + File.separator + "RDDC.scfg";
		String programFilePath = rootPath + File.separator + "Program.scfg";

		File iolinkFile = new File(iolinkFilePath);
		if (iolinkFile.exists()) {
			iolinkFile.delete();
		}

		// IOLink, TagInfo and Program are written pretty-printed, while IOTService below is
		// compact but keeps null-valued keys through WriteMapNullValue; every file is written as
		// UTF-8.
		try (Writer fw = new OutputStreamWriter(new FileOutputStream(iolinkFile), StandardCharsets.UTF_8)) {
			fw.write(JSON.toJSONString(iolinkJson, true));
		} catch (IOException e) {
			logger.error("工程配置，IOLink.scfg文件生成异常，实体id:{}", gatewayId, e);
			throw new AppException("工程配置，IOLink.scfg文件生成异常，实体id" + gatewayId);
		}

		File iotServiceFile = new File(iotServiceFilePath);
		if (iotServiceFile.exists()) {
			iotServiceFile.delete();
		}

		try (Writer fw = new OutputStreamWriter(new FileOutputStream(iotServiceFilePath), StandardCharsets.UTF_8)) {
			fw.write(JSON.toJSONString(iotServiceJson, SerializerFeature.WriteMapNullValue));
		} catch (IOException e) {
			logger.error("工程配置，iotService.scfg文件生成异常，实体id:{}", gatewayId, e);
			throw new AppException("工程配置，iotService.scfg文件生成异常，实体id" + gatewayId);
		}

		File tagInfoFile = new File(tagInfoFilePath);
		if (tagInfoFile.exists()) {
			tagInfoFile.delete();
		}

		try (Writer fw = new OutputStreamWriter(new FileOutputStream(tagInfoFilePath), StandardCharsets.UTF_8)) {
			fw.write(JSON.toJSONString(tagInfoJson, true));
		} catch (IOException e) {
			logger.error("工程配置，TagInfo.scfg文件生成异常，实体id:{}", gatewayId, e);
			throw new AppException("工程配置，TagInfo.scfg文件生成异常，实体id" + gatewayId);
		}

		// The RDDC content is already a JSON string, so it is written as it is, without
		// serializing it again.
		if (StringUtils.isNotBlank(rddcJson)) {
			File rddcFile = new File(rddcFilePath);
			if (rddcFile.exists()) {
				rddcFile.delete();
			}

			try (Writer fw = new OutputStreamWriter(new FileOutputStream(rddcFilePath), StandardCharsets.UTF_8)) {
				fw.write(rddcJson);
			} catch (IOException e) {
				logger.error("工程配置，RDDC.scfg文件生成异常，实体id:{}", gatewayId, e);
				throw new AppException("工程配置，RDDC.scfg文件生成异常，实体id" + gatewayId);
			}
		}

		Map<String, Object> programJson = (Map<String, Object>) jsonData.get("program");
		if (programJson != null && programJson.size() > 0) {
			File programFile = new File(programFilePath);
			if (programFile.exists()) {
				programFile.delete();
			}

			try (Writer fw = new OutputStreamWriter(new FileOutputStream(programFilePath), StandardCharsets.UTF_8)) {
				fw.write(JSON.toJSONString(programJson, true));
			} catch (IOException e) {
				logger.error("工程配置，Program.scfg文件生成异常，实体id:{}", gatewayId, e);
				throw new AppException("工程配置，Program.scfg文件生成异常，实体id" + gatewayId);
			}
		}
	}

	/**
	 * Sends the download URL to the gateway in the data format stored on the gateway entity,
	 * records one iiot_config_log row, then publishes to every session. Publish errors are caught,
	 * so the caller sees no failure; instead the log row, if one was created, is updated to a
	 * failed result with the exception text appended to its remark.
	 */
	private void sendOrderToSmdc(RecordSet rs, String optEntityId, String gatewayId, String entityMark,
			String fileId, RecordSet sessions, String requestId,String optUserId) {
		// 发送配置信息, 存储发送记录
		// 获取组网实体数据格式
		List<Map<String, Object>> gatawayMapList = rs.getMeta().get("iiot_thing_entity")
				.search(Filter.equal("id", gatewayId), Collections.singletonList("data_format"), 1, 0, "");
		// "Json" is kept only when the gateway row is missing. A row with an empty data_format
		// sets the value to null, and any value other than "Binary" takes the JSON branch.
		String dataFormat = "Json";
		if (CollectionUtils.isNotEmpty(gatawayMapList)) {
			dataFormat = (String) gatawayMapList.get(0).get("data_format");
			logger.info("配置下发-->当前实体【{}】消息格式为【{}】", gatewayId, dataFormat);
		}

		byte[] byteArray;
		String downloadUrl = String.format("/api/file/download?id=%s", fileId);
		// 获取组网实例下发工程信息的主题
		String topic = String.format("SIIOT/Edge/%s", entityMark);
		// 构造发送消息
		String sendStr = "";
		if ("Binary".equals(dataFormat)) {
			// The sequence number, drawn from BinaryUtils with bounds 10201 and 10300, is written
			// into the binary frame and also serves as the request id.
			short seq = BinaryUtils.getNextSequence("0x39", 10201, 10300);
			byteArray = getBinaryMessage(downloadUrl, seq);
			sendStr += String.format("文件下载路径:%s", downloadUrl);
			sendStr += String.format(" 二进制内容:%s", BinaryUtils.byteArrayToString(byteArray));

			// The key maps gatewayId_requestId from the operation string to the new sequence; for
			// example, key iiot:data:edgeConfig:requestId:G1_R9 holds "10205". With no operation
			// string the key ends in "_null". The value 300 is passed as the third argument of
			// setString.
			String requestIdKey = String.format("iiot:data:edgeConfig:requestId:%s", gatewayId + "_" + requestId);
			RecordSet redis = rs.getMeta().get("redis_utils");

			String newRequestId = String.valueOf(seq);
			redis.call("setString", new Object[]{requestIdKey, newRequestId, 300});

			// From this point the sequence replaces the request id, so the log row records the
			// sequence.
			requestId = newRequestId;
		} else {
			// The same timestamp fills msg.ts and, when no request id was given, the request id as
			// well.
			long ts = System.currentTimeMillis();
			if (StringUtils.isBlank(requestId)) {
				requestId = String.valueOf(ts);
			}

			// Serialized to JSON as a FileIssued message with reporter "iiot", carrying dataType
			// IOTService/DownloadProjectConfig and the url in params.
			Message msg = new Message();
			msg.ts = ts;
			msg.reporter = "iiot";
			msg.requestId = requestId;
			msg.type = "FileIssued";

			Data data = new Data();
			data.dataType = "IOTService/DownloadProjectConfig";
			data.params = new LinkedHashMap<>();
			data.params.put("url", String.format("/api/file/download?id=%s", fileId));

			msg.data = data;

			sendStr = JSON.toJSONString(msg);
			byteArray = sendStr.getBytes(StandardCharsets.UTF_8);
		}

		// The log row is written before publishing, so it always starts with a successful result;
		// the catch block below rewrites it when publishing fails.
		boolean isSuccess = true;
		String sendMsg = String.format("配置下发：topic:【%s】,消息内容：【%s】", topic, sendStr);
		final String finalSendMsg = sendMsg;

		RecordSet logRs = null;
		try {
			Boolean finalIsSuccess = isSuccess;
			// When no request is bound to the current context, the ip is stored as null.
			HttpServletRequest httpServletRequest = (HttpServletRequest) BaseContextHandler.get("request");
			String requestIp;
			if(httpServletRequest!=null){
				requestIp = IPUtil.getIpAddr(httpServletRequest);
			}else{
				requestIp=null;
			}
			Map<String, Object> configLog = new HashMap<String, Object>() {
				{
					put("entity_id", optEntityId);
					put("belong_smdc", gatewayId);
					put("operation_time", new Date());
					put("operation", "工程配置下发");
					put("result", finalIsSuccess ? "成功" : "失败");
					put("remark", finalSendMsg);
					put("ip", requestIp);
					put("operation_type", "edgeConfig");
					put("operation_user", optUserId);
				}
			};

			configLog.put("request_id", requestId);
			// flush and commit store the row before the publish. A failure while logging is only
			// logged and leaves logRs null; the publish still goes ahead, but a later publish
			// failure then cannot be recorded on the row.
			logRs = rs.getMeta().get("iiot_config_log").create(configLog);
			logRs.getMeta().flush();
			logRs.getMeta().commit();
		} catch (Exception e) {
			logger.error("配置下发记录日志失败, topic:{}", topic, e);
		}

		// 下发配置
		try {
			// Each session gets the same bytes on the same topic, with 0 and false as the last two
			// arguments. An exception ends the loop, so any later sessions are skipped.
			for (RecordSet session : sessions) {
				session.call("publish", byteArray, topic, 0, false);
			}
		} catch (Exception ex) {
			sendMsg += ex.toString();
			if (logRs != null) {
				Map<String, Object> configLog = new HashMap<>();
				configLog.put("result", "失败");
				configLog.put("remark", sendMsg);
				logRs.update(configLog);
			}

			logger.error("配置下发异常, 网关:{}, 物标识:{}",gatewayId, entityMark );
		}
	}

	/**
	 * Builds the binary frame: the bytes "GS", a 4-byte little-endian length, the byte 0x39, the
	 * little-endian sequence, the payload, and a big-endian CRC16 over everything before it. The
	 * payload is an 8-byte little-endian millisecond timestamp, one byte holding the URL length,
	 * then the UTF-8 URL.
	 */
	private byte[] getBinaryMessage(String downloadUrl, short seq) {
		ArrayList<Byte> playload = new ArrayList<>();

		byte[] tempBytes = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN)
				.putLong(System.currentTimeMillis()).array();
		for (byte b : tempBytes) {
			playload.add(b);
		}

		// The URL length takes up a single byte of the payload.
		tempBytes = ByteBuffer.allocate(1).order(ByteOrder.LITTLE_ENDIAN)
				.put((byte) downloadUrl.getBytes(StandardCharsets.UTF_8).length).array();
		for (byte b : tempBytes) {
			playload.add(b);
		}

		tempBytes = downloadUrl.getBytes(StandardCharsets.UTF_8);
		for (byte b : tempBytes) {
			playload.add(b);
		}

		ArrayList<Byte> data = new ArrayList<>();
		data.add((byte) 0x47); // G
		data.add((byte) 0x53); // S

		// The length adds 11 fixed bytes to the payload (2 marker, 4 length, 1 for 0x39, 2
		// sequence, 2 CRC), so it equals the full frame size. For a 25-byte URL the payload is 8 +
		// 1 + 25 = 34 bytes, and both this field and the final array come to 45.
		tempBytes = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN)
				.putInt(playload.size() + 2 + 4 + 1 + 2 + 2).array();
		for (byte b : tempBytes) {
			data.add(b);
		}

		data.add((byte) 0x39); // 9

		tempBytes = ByteBuffer.allocate(2).order(ByteOrder.LITTLE_ENDIAN).putShort(seq).array();
		for (byte b : tempBytes) {
			data.add(b);
		}

		data.addAll(playload);

		// The CRC covers the header and payload only, so it is computed before its own two bytes
		// are appended.
		short crc16 = (short) CRC16.getCRC16(data.toArray(new Byte[0]));
		tempBytes = ByteBuffer.allocate(2).order(ByteOrder.BIG_ENDIAN).putShort(crc16).array();
		for (byte b : tempBytes) {
			data.add(b);
		}

		byte[] byteArray = new byte[data.size()];
		for (int i = 0; i < data.size(); i++) {
			byteArray[i] = data.get(i);
		}

		return byteArray;
	}

	/**
	 * Zips either the whole catalogPath or, when it is blank, the files directly in rootPath, into
	 * a .sppkg in rootPath using EdgeConfigConstants.ZIP_PASSWORD. It then uploads the zip through
	 * meta_attachment and deletes rootPath together with the zip. Returns the attachment id and
	 * key; both are empty strings if the zip file cannot be opened.
	 */
	private Tuple zipAndUploadFiles(RecordSet rs, String rootPath, String catalogPath) {
		File folder = new File(rootPath);
		String zipPath = rootPath + File.separator + "zip" + System.currentTimeMillis() + ".sppkg";

		// Fails early when rootPath holds nothing to package; the zip does not exist yet, so it is
		// not counted.
		File[] listFiles = folder.listFiles();
		if (ArrayUtils.isEmpty(listFiles)) {
			throw new AppException("路径" + rootPath + "下没有文件");
		}

		try {
			if (StringUtils.isNotBlank(catalogPath)) {
				ZipUtil.packageZip(catalogPath, zipPath, EdgeConfigConstants.ZIP_PASSWORD);
			} else {
				// The folder is listed again here, and because the zip has not been created yet it
				// is not packed into itself.
				ZipUtil.packageZip(Arrays.asList(folder.listFiles()), zipPath, EdgeConfigConstants.ZIP_PASSWORD);
			}
		} catch (Exception e) {
			logger.error("工程配置，下发配置时压缩文件异常", e);
			throw new AppException("下发配置时压缩文件异常，请联系管理员");
		}

		String fileId = "";
		String fileKey = "";
		try {
			FileInputStream fileInputStream = new FileInputStream(zipPath);
			Map<String, Object> upload = (Map<String, Object>) rs.getMeta().get("meta_attachment")
					.call("putObject", fileInputStream, "org.sppkg", "apps");
			fileId = (String) upload.get("id");
			fileKey = (String) upload.get("key");
		} catch (FileNotFoundException e) {
			logger.error("工程配置，上传文件到minio失败，文件找不到");
		}

		// Commits the attachment record before the local folder is removed; the returned id is
		// then used in the download URL sent afterwards.
		rs.getMeta().commit();
		try {
			FileUtils.deleteDirectory(folder);
		} catch (IOException e) {
			logger.error("工程配置，删除文件夹失败，路径：{}", rootPath);
		}

		return new Tuple(fileId, fileKey);
	}

	/**
	 * Assembles the parts of a gateway's project as maps keyed iolink, iotService, tagInfo,
	 * rddcJson and, when non-empty, program. Disabled child entities keep their IOLink device
	 * entries but contribute no properties to IOTService. The operation string can add one entity
	 * to that disabled set or remove one from it.
	 */
	@SDK.MethodService(description = "工程配置json文件内容")
	public Map<String, Object> getAllJson(RecordSet rs, String gatewayId, String optEntityIdRequestId) {
		// 获取所有子设备id
		Filter filter = Filter.equal("gateway", gatewayId);
		List<Map<String, Object>> childEntitys = rs.getMeta().get("iiot_thing_entity").search(filter,
				Arrays.asList("id", "is_enable"), 100000, 0, null);
		List<String> deviceIds = childEntitys.stream().map(bean -> (String) bean.get("id")).collect(Collectors.toList());
		List<String> disableDeviceIds = childEntitys.stream().filter(bean -> !"1".equals(bean.get("is_enable")))
				.map(bean -> (String) bean.get("id")).collect(Collectors.toList());
		// 根据操作类型，在 disableDeviceIds 中增加/删除
		String opt = "";
		String optEntityId = null;
		if (StringUtils.isNotBlank(optEntityIdRequestId)) {
			String[] optList = optEntityIdRequestId.split("_");
			if (optList.length == 3) {
				opt = optList[0];
				optEntityId = optList[1];
			}
		}

		if ("stop".equals(opt) && !disableDeviceIds.contains(optEntityId)) {
			disableDeviceIds.add(optEntityId);
		} else if ("start".equals(opt) && disableDeviceIds.contains(optEntityId)) {
			disableDeviceIds.remove(optEntityId);
		}

		// 通讯配置IOLink.scfg
		List<Map<String, Object>> deviceList = (List<Map<String, Object>>) rs.getMeta().get("iiot_config_iolink_device")
				.call("getJsonByEntityIds", deviceIds);

		if (CollectionUtils.isEmpty(deviceList)) {
			throw new AppException("工程配置，smdc下的设备的通讯配置数据还没配置，smdc的id:" + gatewayId);
		}

		List<Map<String, Object>> iotServiceDeviceProperty = new ArrayList<>();
		for (Map<String, Object> deviceItem : deviceList) {
			// 删除iotServiceProperty,先把IOLink.scfg文件格式之前的IO点配置备注信息拿出来
			if (deviceItem.get("iotServiceProperty") == null) {
				continue;
			}

			// Removing the key keeps iotServiceProperty out of the device JSON written to
			// IOLink.scfg; this also applies to disabled devices, whose properties are then
			// dropped.
			Map<String, Object> iotServiceProperty = (Map<String, Object>) deviceItem.remove("iotServiceProperty");
			if (!iotServiceProperty.containsKey("Id")) {
				continue;
			}

			String entityId = iotServiceProperty.get("Id").toString();
			if (!disableDeviceIds.contains(entityId)) {
				List<Map<String, Object>> ioTags = (List<Map<String, Object>>) deviceItem.get("IoTags");
				List<Map<String, Object>> properties = (List<Map<String, Object>>) iotServiceProperty.get("Properties");

				// Each property takes the IsReport flag of the IO tag whose Name equals the
				// property Id. Properties with no matching tag, or whose tag has no IsReport, keep
				// their own value.
				for (Map<String, Object> property : properties) {
					String id = (String) property.get("Id");
					Optional<Map<String, Object>> optionalMap = ioTags.stream().filter(ioTag -> ioTag.get("Name").equals(id)).findFirst();
					if (optionalMap.isPresent()) {
						Map<String, Object> tagMap = optionalMap.get();
						if (tagMap.containsKey("IsReport")) {
							property.put("IsReport", tagMap.get("IsReport"));
						}
					}
				}

				iotServiceDeviceProperty.add(iotServiceProperty);
			}
		}

		// 获取组网实例下设备的分组信息
		List<Map<String, Object>> deviceGroupNames = new ArrayList<>();
		Set<String> groupNames = new HashSet<>();
		// "IO" is always present. Names from the edge-sync IO groups are added after one trailing
		// dot is stripped, and the set removes duplicates, so the order of DeviceGroupNames is not
		// fixed. If reading the groups fails, only "IO" is used.
		groupNames.add("IO");
		try {
			List<Map<String, Object>> edgeMapList = rs.getMeta().get("iiot_edgesync")
					.search(Filter.equal("belong_smdc", gatewayId), Collections.singletonList("group"), 1, 0, "");
			if (CollectionUtils.isNotEmpty(edgeMapList)) {
				Map<String, Object> edgeMap = edgeMapList.get(0);
				String groupStr = (String) edgeMap.get("group");
				Map<String, List<Map<String, Object>>> groupMapList = JSON.parseObject(groupStr, Map.class);

				List<Map<String, Object>> IOList = groupMapList.get("IO");
				if (CollectionUtils.isNotEmpty(IOList)) {
					for (Map<String, Object> ioMap : IOList) {
						String fullName = (String) ioMap.get("full_name");
						if (fullName.endsWith(".")){
							fullName = fullName.substring(0, fullName.length() - 1);
						}
						groupNames.add(fullName);
					}
				}
			}
		} catch (Exception e) {
			logger.error("工程配置，获取工程协同分组数据异常", e);
		}

		// 遍历去重
		for (String groupName : groupNames) {
			Map<String, Object> deviceGroupNamesItem = new HashMap<>();
			deviceGroupNamesItem.put("Name", groupName);
			deviceGroupNames.add(deviceGroupNamesItem);
		}

		Map<String, Object> iolinkData = new HashMap<>();
		iolinkData.put("ClassType", "SIE.SCADA.IOCore.DAQManager,SIE.SCADA.IOCore.dll");
		iolinkData.put("Devices", deviceList);
		iolinkData.put("DeviceGroupNames", deviceGroupNames);
		iolinkData.put("Name", "IO");
		iolinkData.put("Description", "");

		// IOTService.scfg
		// 查询自定义属性表
		List<Map<String, Object>> smdcVariableList = (List<Map<String, Object>>) rs.getMeta()
				.get("iiot_config_tag_variable").call("searchVariablesList", Filter.equal("EntityId", gatewayId),
						Arrays.asList("*"), 30000, 0, null);

		// 获取网关下载属性
		Map<String, Object> iotServiceData = (Map<String, Object>) rs.getMeta()
				.get("iiot_config_iot_service_property").call("getIotServiceSmdcJson", gatewayId, smdcVariableList);

		List<Map<String, Object>> propertyUpdataModel = (List<Map<String, Object>>) iotServiceData
				.get("PropertyUpdataModel");

		// 根据操作类型修改 iotServiceData
		if (StringUtils.isNotBlank(optEntityIdRequestId) && gatewayId.equals(optEntityId)) {
			Map<String, Object> serverConfig = (Map<String, Object>) iotServiceData.get("ServerConfig");
			if ("stop".equals(opt)) {
				serverConfig.put("EnableReport", false);
			} else {
				serverConfig.put("EnableReport", true);
			}
		}

		// Device properties are appended after the gateway's own entries; when there is no
		// PropertyUpdataModel list, they are not added at all.
		if (propertyUpdataModel != null) {
			propertyUpdataModel.addAll(iotServiceDeviceProperty);
			iotServiceData.put("PropertyUpdataModel", propertyUpdataModel);
		}

		// TagInfo.scfg
		Map<String, Object> tagInfoData = (Map<String, Object>) rs.getMeta()
				.get(EdgeConfigConstants.IIOT_CONFIG_TAG_VARIABLE).call("getTagInfoJson", smdcVariableList);

		// 通过工程协同获取变量数据
		installTagData(rs, gatewayId, tagInfoData);

		String rddcJson = (String) rs.getMeta().get(EdgeConfigConstants.IIOT_SMDC_RDDC).call("getRddcJson", gatewayId);

		// 获取智能程序
		Map<String, Object> programJson = (Map<String, Object>) rs.getMeta().get("iiot_edge_program").call("getEdgeProgramJson", gatewayId);

		// 构建返回数据
		Map<String, Object> result = new HashMap<>();
		result.put("iolink", iolinkData);
		result.put("iotService", iotServiceData);
		result.put("tagInfo", tagInfoData);
		result.put("rddcJson", rddcJson);
		if (programJson != null && programJson.size() > 0) {
			result.put("program", programJson);
		}

		return result;
	}

	/**
	 * Adds the edge-sync project's tag groups and tags to the TagGroups and Tags lists of
	 * tagInfoData. Groups are appended as they come. A tag is added only when no existing tag has
	 * the same Name, so tags from the configuration tables take precedence. Any exception is
	 * logged and swallowed, and groups added before it remain in the lists.
	 */
	private void installTagData(RecordSet rs, String gatewayId, Map<String, Object> tagInfoData) {
		// 如果tagInfoData为空，直接返回
		if (MapUtils.isEmpty(tagInfoData)) {
			return;
		}

		try {
			// 根据gatewayId获取iiot_edgesync表中信息
			List<Map<String, Object>> edgeMapList = rs.getMeta().get("iiot_edgesync")
					.search(Filter.equal("belong_smdc", gatewayId), Collections.singletonList("*"), 1, 0, "");
			if (CollectionUtils.isEmpty(edgeMapList)) {
				logger.warn("工程配置-->installTagData获取工程协同数据为空，请检查，smdc_id:{}", gatewayId);
				return;
			}

			Map<String, Object> edgeMap = edgeMapList.get(0);
			String edgeId = (String) edgeMap.get("id");
			String groupStr = (String) edgeMap.get("group");
			// The group column holds a JSON object keyed by group kind, such as "IO" and "Tag",
			// each mapping to a list of maps that carry a full_name.
			Map<String, List<Map<String, Object>>> groupMapList = (Map<String, List<Map<String, Object>>>) JSON.parseObject(groupStr, Map.class);
			// 去掉分组全路径末尾的点
			removeEndDot(groupMapList);

			List<Map<String, Object>> tagGroupList = groupMapList.get("Tag");
			// 获取引擎变量数据
			List<Map<String, Object>> enginTagMapList = rs.getMeta().get("iiot_edgesync_engintag").search(
					Filter.equal("edge_id", edgeId), Collections.singletonList("*"), 1000000, 0, "tag_name");
			// 转换TagInfo
			String tagInfoString = TagStructureBuilder.buildTagStructure(enginTagMapList, tagGroupList);
			Map tagMap = JSON.parseObject(tagInfoString, Map.class);

			JSONArray tagGroupJsonArray = (JSONArray) tagMap.get("TagGroups");
			JSONArray tagsJsonArray = (JSONArray) tagMap.get("Tags");

			List tagGroups = (List) tagInfoData.get("TagGroups");
			tagGroups.addAll(tagGroupJsonArray);

			List<Map<String, Object>> tags = (List<Map<String, Object>>) tagInfoData.get("Tags");
			for (Object o : tagsJsonArray) {
				String name = (String) ((JSONObject) o).get("Name");
				boolean exists = tags.stream().anyMatch(tag -> name.equals(tag.get("Name")));
				if (!exists) {
					tags.add((Map<String, Object>) ((JSONObject) o).toJavaObject(Map.class));
				}
			}
		} catch (Exception ex) {
			logger.error("工程配置-->installTagData获取工程协同数据异常:", ex);
		}
	}

	/**
	 * 去掉 IO 和 Tag 分组全路径末尾的点
	 */
	private static void removeEndDot(Map<String, List<Map<String, Object>>> groupMapList) {
		// Edits the maps in place and strips only one trailing dot, so "Line1.Area." becomes
		// "Line1.Area" and "A.." becomes "A.".
		if (MapUtils.isEmpty(groupMapList)) {
			return;
		}

		List<Map<String, Object>> ioList = groupMapList.get("IO");
		List<Map<String, Object>> tagList = groupMapList.get("Tag");

		if (CollectionUtils.isNotEmpty(ioList)) {
			for (Map<String, Object> ioMap : ioList) {
				String fullName = (String) ioMap.get("full_name");
				if (fullName.endsWith(".")) {
					ioMap.put("full_name", fullName.substring(0, fullName.length() - 1));
				}
			}
		}

		if (CollectionUtils.isNotEmpty(tagList)) {
			for (Map<String, Object> tagMap : tagList) {
				String fullName = (String) tagMap.get("full_name");
				if (fullName.endsWith(".")) {
					tagMap.put("full_name", fullName.substring(0, fullName.length() - 1));
				}
			}
		}
	}

	/**
	 * Saves an imported project back into the configuration tables. fileMap carries smdcEntityId
	 * and optional iotService, iolink and taginfo JSON strings, plus lookup maps:
	 * deviceName2EntityId and entityId2PropertySetting for the iolink part, and
	 * tagName2EntityAndProperty for the taginfo part. Each part is handled only when its key is
	 * present.
	 */
	public Boolean syncByEdgeProject(RecordSet rs, Map<String, Object> fileMap) {
		if (MapUtils.isEmpty(fileMap)) {
			throw new AppException("fileMap不能为空");
		}

		if (StringUtils.isBlank(MapUtils.getString(fileMap, "smdcEntityId"))) {
			throw new AppException("fileMap.smdcEntityId不能为空");
		}

		String smdcEntityId = MapUtils.getString(fileMap, "smdcEntityId");

		if (fileMap.containsKey("iotService")) {
			logger.info("工程配置-->同步iotService");
			String iotService = MapUtils.getString(fileMap, "iotService");
			JSONObject responseJson = JSONObject.parseObject(iotService);
			JSONObject jsonServerConfig = responseJson.getJSONObject("ServerConfig");
			JSONArray jsonAutoRegisterModels = jsonServerConfig.getJSONArray("AutoRegisterModels");
			// Only AutoRegisterModels from ServerConfig is kept; it is stored as a JSON string
			// against the SMDC entity.
			Map<String, Object> smdcCache = new HashMap<String, Object>() {{
				put("EntityId", smdcEntityId);
				put("AutoRegisterModels", jsonAutoRegisterModels.toJSONString());
			}};
			rs.getMeta().get("iiot_config_smdc_cache").call("saveOrUpdate", smdcCache);
		}

		if (fileMap.containsKey("iolink")) {
			logger.info("工程配置-->同步iotLink");
			String iolink = MapUtils.getString(fileMap, "iolink");
			JSONObject responseJson = JSONObject.parseObject(iolink);
			JSONArray devices = responseJson.getJSONArray("Devices");

			// key为工程协同中的字段
			Map<String, String> deviceName2EntityId = (Map<String, String>) fileMap.get("deviceName2EntityId");
			Map<String, Map<String, Object>> entityId2PropertySetting = (Map<String, Map<String, Object>>) fileMap.get("entityId2PropertySetting");

			// Each device is matched to an entity through its DefaultDevice value, and devices
			// with no match are skipped.
			for (Object device : devices) {
				Map<String, Object> edgeConfig = (Map<String, Object>) ((JSONObject) device).toJavaObject(Map.class);
				// 约定 DefaultDevice 的值与工程协同device表中的deviceName查询
				String defaultDevice = (String) edgeConfig.get("DefaultDevice");
				if (!MapUtils.isEmpty(deviceName2EntityId) && deviceName2EntityId.containsKey(defaultDevice)) {
					String entityId = deviceName2EntityId.get(defaultDevice);
					// 判断存在两个iotag指向同一个实体
					boolean existsOtherIoTag = false;
					for (Map.Entry<String, String> entry : deviceName2EntityId.entrySet()) {
						if (defaultDevice.equals(entry.getKey())) {
							continue;
						}

						String entityIdEntry = entry.getValue();
						if (entityId.equals(entityIdEntry)) {
							existsOtherIoTag = true;
							break;
						}
					}

					if (existsOtherIoTag) {
						continue;
					}

					// 写入iotLink
					RecordSet iolinkDeviceRs = rs.getMeta().get("iiot_config_iolink_device");

					// 写入ioTags
					Map<String, Object> entityIoTagName2PropertySetting = entityId2PropertySetting.get(entityId);

					String deviceType = (String) edgeConfig.get("DeviceType");
					Map<String, Object> entityMap = new HashMap<>();
					entityMap.put("DeviceType", deviceType);
					// The entity's DeviceType is updated even when the type is blank; only the
					// iolink device save below depends on a non-blank type.
					rs.getMeta().get("iiot_thing_entity")
							.browse(new String[]{entityId})
							.callSuper(ConfigFileProcessor.class, "update", entityMap);

					// 设备类型为空，不写iolink表
					if (StringUtils.isNotBlank(deviceType)) {
						List<Map<String, Object>> edgeConfigList = new ArrayList<>();
						edgeConfig.put("EntityId", entityId);
						// 通道
						JSONArray channels = (JSONArray) edgeConfig.get("Channels");
						// Only the first channel is used. Its ClassType gives ChannelType through
						// ChannelEnums, and ChannelConfig is removed before the channel is stored
						// as Channel.
						JSONObject channelObj = (JSONObject) channels.get(0);
						String classType = (String) channelObj.get("ClassType");
						String type = ChannelEnums.getType(classType);
						edgeConfig.put("ChannelType", type); // 通道类型
						channelObj.remove("ChannelConfig");
						edgeConfig.put("Channel", channelObj.toJavaObject(Map.class));

						// 设备类型分类的配置信息放在通用字段下
						JSONObject protocolConfig = (JSONObject) edgeConfig.get("ProtocolConfig");
						Map<String, Object> protocolConfigMap = new HashMap<>();
						for (Map.Entry<String, Object> entry : protocolConfig.entrySet()) {
							String key = entry.getKey();
							Object entryValue = entry.getValue();

							if (entryValue instanceof Map) {
								for (Map.Entry<?, ?> entry1 : ((Map<?, ?>) entryValue).entrySet()) {
									Object key1 = entry1.getKey();
									Object value = entry1.getValue();

									protocolConfigMap.put((String) key1, value);
								}
							} else {
								protocolConfigMap.put(key, entryValue);
							}
						}
						// A missing EnableRDDCPort defaults to false.
						if (!edgeConfig.containsKey("EnableRDDCPort")) {
							edgeConfig.put("EnableRDDCPort", false);
						}

						edgeConfigList.add(edgeConfig);
						iolinkDeviceRs.call("saveConfig", edgeConfigList);

					}
					// IO tags are processed even when the device type is blank, and each is
					// stamped with the entity id and device type.
					List<Map<String, Object>> ioTags = (List<Map<String, Object>>) edgeConfig.get("IoTags");
					if (ioTags != null && ioTags.size() > 0) {
						for (Map<String, Object> map : ioTags) {
							map.put("DeviceType", deviceType);
							map.put("EntityId", entityId);
							// ReadWriteMode is always stored as a string, with "0" when it is
							// absent.
							if (map.containsKey("ReadWriteMode")) {
								map.put("ReadWriteMode", map.get("ReadWriteMode").toString());
							} else {
								map.put("ReadWriteMode", "0");
							}

							String name = (String) map.get("Name");
							// A property setting found for the tag name is merged over the tag,
							// and Address is then flattened into Address* fields. AddressDataType
							// falls back to "1", and AddressCycle is stored as a string.
							if (!MapUtils.isEmpty(entityIoTagName2PropertySetting) && entityIoTagName2PropertySetting.containsKey(name)) {
								Map propertyMap = (Map) entityIoTagName2PropertySetting.get(name);
								map.putAll(propertyMap);

								Map<String, Object> addressMap = (Map<String, Object>) map.remove("Address");
								map.put("AddressRegister", addressMap.get("Register"));
								map.put("AddressRegNo", addressMap.get("RegNo"));
								map.put("AddressBitNo", addressMap.get("BitNo"));
								map.put("AddressLength", addressMap.get("Length"));
								map.put("AddressDataType", Objects.isNull(addressMap.get("DataType"))? "1": addressMap.get("DataType").toString());
								map.put("AddressCycle", addressMap.get("Cycle").toString());
							}
						}

						// Only tags that carry CustomPropertyId after the merge are saved.
						List<Map<String, Object>> saveList = ioTags.stream().filter(u -> u.containsKey("CustomPropertyId")).collect(Collectors.toList());
						if (CollectionUtils.isNotEmpty(saveList)) {
							rs.getMeta().get("iiot_config_base_iotags").call("batchSave", saveList);
						}
					}
				}
			}
		}

		if (fileMap.containsKey("taginfo")) {
			logger.info("工程配置-->同步tagInfo");
			// 写入自定义参数表
			String taginfo = MapUtils.getString(fileMap, "taginfo");
			JSONObject tagInfoJson = JSONObject.parseObject(taginfo);
			JSONArray tags = tagInfoJson.getJSONArray("Tags");
			Map tagName2EntityAndProperty = (Map) fileMap.get("tagName2EntityAndProperty");

			List<Map<String, Object>> tagMapList = new ArrayList<>();
			for (Object tag : tags) {
				Map<String, Object> tagMap = (Map<String, Object>) ((JSONObject) tag).toJavaObject(Map.class);
				String name = (String) tagMap.get("Name");

				// Only tags named in tagName2EntityAndProperty are kept; all other tags are
				// dropped.
				if (!MapUtils.isEmpty(tagName2EntityAndProperty) && tagName2EntityAndProperty.containsKey(name)) {
					// entityId_propertyId
					String tempId = (String) tagName2EntityAndProperty.get(name);
					// The split has a limit of 2, so only the first underscore separates the
					// parts: "E1_P_7" gives EntityId "E1" and CustomPropertyId "P_7".
					String[] partStr = tempId.split("_", 2);
					tagMap.put("EntityId", partStr[0]);
					tagMap.put("CustomPropertyId", partStr[1]);
					tagMapList.add(tagMap);
				}
			}

			// 按实体分组保存
			Map<String, List<Map<String, Object>>> groupedTemps = tagMapList.stream()
					.collect(Collectors.groupingBy(map -> (String) map.get("EntityId")));

			RecordSet configTagVariableRs = rs.getMeta().get("iiot_config_tag_variable");
			for (Map.Entry<String, List<Map<String, Object>>> entry : groupedTemps.entrySet()) {
				String entityId = entry.getKey();
				List<Map<String, Object>> tempList = entry.getValue();
				for (Map<String, Object> map : tempList) {
					String classType = (String) map.get("ClassType");
					String dataType = getDataType(classType);
					map.put("AddressDataType", dataType);
				}
				configTagVariableRs.call("save", entityId, tempList);
			}
		}

		return true;
	}

	/**
	 * Maps a tag class name to the code stored as AddressDataType; unknown names get "0", the same
	 * code as BoolTag.
	 */
	private String getDataType(String classType) {
		switch (classType) {
			case "BoolTag":
				return "0";
			case "LongTag":
				return "1";
			case "DoubleTag":
				return "3";
			case "StringTag":
				return "4";
			case "SByteTag":
				return "6";
			case "ByteTag":
				return "7";
			case "Int16Tag":
				return "8";
			case "Uint16Tag":
				return "9";
			case "Int32Tag":
				return "10";
			case "Uint32Tag":
				return "11";
			case "FloatTag":
				return "12";
			case "DatetimeTag":
				return "13";
			case "DynamicTag":
				return "14";
			default:
				return "0";
		}
	}

	/**
	 * Pushes the stored configuration of one SMDC, or of every entity of type "3" (up to 10000)
	 * when smdcId is blank, into the edge-sync project by building the package and calling
	 * importEnginProcess. Returns false only when no SMDC is found; SMDCs that fail are skipped
	 * with a warning, and the result is still true.
	 */
	public Boolean fixEdgeProject(RecordSet rs, String smdcId) {
		// 生成工程并写入工程数据
		Set<String> smdcIds = new HashSet<>();

		if (StringUtils.isBlank(smdcId)) {
			List<Map<String, Object>> smdcMapList = rs.getMeta().get("iiot_thing_entity")
					.search(Filter.equal("entity_type", "3"), Collections.singletonList("id"), 10000, 0, "");
			if (CollectionUtils.isEmpty(smdcMapList)) {
				logger.warn("修复工程协同数据失败，未找到SMDC实体信息");
				return false;
			}

			List<String> idList = smdcMapList.stream().map(u -> (String) u.get("id")).collect(Collectors.toList());
			smdcIds.addAll(idList);
		} else {
			smdcIds.add(smdcId);
		}

		RecordSet edgeProjectRs = rs.getMeta().get("iiot_edgesync");
		for (String id : smdcIds) {
			logger.info("已工程配置数据为准，修复工程协同数据，当前SMDCID为{}", id);
			Map<String, Object> jsonResult;
			try {
				// When a single SMDC was requested, a build error is rethrown to the caller; in
				// the all-SMDC run it is logged and that SMDC is skipped.
				jsonResult = (Map<String, Object>) rs.call("getAllJson", id, null);
			} catch (Exception e) {
				if (StringUtils.isNotBlank(smdcId)) {
					throw e;
				}
				logger.warn("已工程配置数据为准，修复工程协同数据失败，获取json数据异常，当前SMDCID为{}", id, e);
				continue;
			}
			if (MapUtils.isEmpty(jsonResult)) {
				logger.warn("已工程配置数据为准，修复工程协同数据失败，json数据为空");
				continue;
			}

			Map<String, Object> iolinkMap = (Map<String, Object>) jsonResult.get("iolink");
			if (!iolinkMap.containsKey("Devices")) {
				logger.warn("已工程配置数据为准，修复工程协同数据失败，iolink数据为空");
				continue;
			}

			String rootPath = "." + File.separator + "tempFile" + File.separator + "apps" + File.separator + "edgeConfig"
					+ File.separator + "uploads" + File.separator + id;
			// Files are written into a Modules folder inside a per-id project folder, and that
			// project folder is passed as catalogPath so that it is what gets zipped.
			String writePath = rootPath + File.separator + id + "工程" + File.separator + "Modules";
			String zipPath = rootPath + File.separator + id + "工程";

			// No operation string is passed, so no device is excluded or re-enabled, and
			// EnableReport is left as built.
			writeFileByJsonData(rs, id, writePath, jsonResult, null);
			Tuple fileTuple = zipAndUploadFiles(rs, rootPath, zipPath);
			// Item2 is the attachment key; a blank key, as happens when the zip could not be
			// opened, skips the import for this SMDC.
			String fileKey = (String) fileTuple.getItem2();
			if (StringUtils.isBlank(fileKey)) {
				logger.warn("已工程配置数据为准，修复工程协同数据失败，fileKey数据为空");
				continue;
			}

			logger.info("工程配置数据同步至工程协同开始，文件Key:{},smdcId:{}", fileKey, id);
			// fromEdgeConfig is passed as true to importEnginProcess for imports made through this
			// path.
			Boolean fromEdgeConfig = true;
			edgeProjectRs.call("importEnginProcess", fileKey, id, fromEdgeConfig);
			logger.info("工程配置数据同步至工程协同结束，文件Key:{},smdcId:{}", fileKey, id);
		}

		return true;
	}

}
