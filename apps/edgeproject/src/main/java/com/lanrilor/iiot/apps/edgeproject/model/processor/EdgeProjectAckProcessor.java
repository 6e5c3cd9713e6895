/*
 * Records acknowledgements that edge devices send back after a project is pushed to them, and
 * accepts them either as a JSON message through execute or as a binary frame through
 * executeBuffer. Both paths check that the sender exists in iiot_thing_entity and look up its
 * remote IP from the first netty_channel session returned by net_manager. They then add one row to
 * iiot_edgesync_log and close the Buss data access for the meta. The JSON path also clears
 * old_device_name on the sender's iotag rows once the reported progress reaches 100.
 */
package com.lanrilor.iiot.apps.edgeproject.model.processor;

import com.alibaba.fastjson.JSON;
import com.lanrilor.iiot.apps.edgeproject.common.message.Message;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.data.access.ModelDataAccessFactory;
import com.lanrilor.snest.engine.data.access.ModelTypeEnum;
import com.lanrilor.snest.engine.exception.AppException;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.SDK;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SDK.Model(name = "iiot_edgeprojectack_processor", displayName = "工厂协同下发应答", type = SDK.Model.ModelType.Data)
public class EdgeProjectAckProcessor extends Model {

  private static final Logger logger = LoggerFactory.getLogger(EdgeProjectAckProcessor.class);

  /**
   * The serial warning comes from the double-brace HashMap literals below, each of which is an
   * anonymous subclass.
   */
  @SuppressWarnings({"serial"})
  public void execute(final RecordSet rs, String msg) {
    logger.info("工程协同接收到消息：" + msg);

    Message message = JSON.parseObject(msg, Message.class);
    // Any other message type, or a null one, makes this method return before it reads the database
    // or writes to it.
    if (!"edgeprojectack".equalsIgnoreCase(message.type)) {
      return;
    }

    if (StringUtils.isBlank(message.reporter)) {
      logger.warn("应答消息异常，message.reporter不能为空");
      return;
    }
    // Only whether a record exists matters here, so the lookup is capped at one row and the record
    // is not read.
    RecordSet smdc_entity = rs.getMeta().get("iiot_thing_entity")
        .find(Filter.equal("id", message.reporter), 1, 0, "");
    if (Objects.isNull(smdc_entity) || !smdc_entity.any()) {
      logger.warn("应答消息异常，未找到Id为【{}】的实体信息", message.reporter);
      return;
    }
    // ============网络会话===================
    RecordSet session = (RecordSet) rs.getMeta().get("net_manager").
        call("findSessions", "netty_channel", null, "1", message.reporter);
    String remote_ip;
    if (session == null || !session.any()) {
      remote_ip = null;
    } else {
      RecordSet record = session.browse(session.getIds()[0]);
      remote_ip = record.getStr("remote_ip");
    }
    // The code param must be the String "200" for success, because String.equals also compares
    // types, so a numeric 200 counts as a failure.
    final boolean result = message.data.params.get("code").equals("200");
    rs.getMeta().get("iiot_edgesync_log").create(new HashMap<String, Object>() {{
      put("belong_smdc", message.reporter);
      put("operation_time", new Date());
      put("operation", "下发应答");
      put("result", result ? "成功" : "失败");
      // Java string concatenation turns a missing msg or error into the text "null", so a payload
      // with msg "ok" and no error gives the remark "oknull".
      put("remark", message.data.params.get("msg") + (String) message.data.params.get("error"));
      put("ip", remote_ip);
    }});

    // 结束缓存同步处理
    endProcess(rs, message);

    ModelDataAccessFactory.getDataAccess(ModelTypeEnum.Buss).close(rs.getMeta());
  }

  /**
   * 结束缓存处理
   */
  private static void endProcess(RecordSet rs, Message message) {
    // Cleanup happens only when progress is an Integer equal to 100; a Long, a String or a value
    // below 100 returns without any change.
    Object progress = message.data.params.get("progress");
    if (progress == null || !(progress instanceof Integer)) {
      return;
    }
    if (!progress.equals(100)) {
      return;
    }
    // 通过Smdc查找EdgeId
    List<Map<String, Object>> edgeMapList = rs.getMeta().get("iiot_edgesync").
        search(Filter.equal("belong_smdc", message.reporter)
            , Collections.singletonList("id"), 1, 0, "");
    if (CollectionUtils.isEmpty(edgeMapList)) {
      return;
    }
    Map<String, Object> edgeMap = edgeMapList.get(0);
    String edgeId = (String) edgeMap.get("id");
    // 清理iiot_edgesync_iotag表中old_device_name字段
    RecordSet ioTagRs = rs.getMeta().get("iiot_edgesync_iotag");
    // Selects up to 100000 iotag rows of that edge whose old_device_name is not null and fetches
    // just their ids.
    List<Map<String, Object>> ioTagMapList = ioTagRs
        .search(Filter.AND(Filter.equal("edge_id", edgeId), Filter.notEqualNull("old_device_name"))
            , Collections.singletonList("id"), 100000, 0, "");
    if (CollectionUtils.isEmpty(ioTagMapList)) {
      return;
    }
    for (Map<String, Object> ioMap : ioTagMapList) {
      String id = (String) ioMap.get("id");
      // Each row is loaded by id and updated on its own, so the number of updates equals the
      // number of rows found.
      ioTagRs.browse(id).update(new HashMap<String, Object>() {{
        put("old_device_name", null);
      }});
    }
  }

  public void executeBuffer(final RecordSet rs, String sessionId, String topic, String clientId, byte[] buffer) {
    // Integer.parseInt(String.valueOf(b)) yields the signed byte value, so a byte of 0xFF is
    // logged as -1.
    List<Integer> result = new ArrayList<>();
    for (byte b : buffer) {
      result.add(Integer.parseInt(String.valueOf(b)));
    }
    logger.info("工程下发应答：" + result);
    RecordSet smdc_entity = rs.getMeta().get("iiot_thing_entity")
        .find(Filter.equal("id", clientId), 1, 0, "");
    if (Objects.isNull(smdc_entity) || !smdc_entity.any()) {
      logger.warn("应答消息异常，未找到Id为【{}】的实体信息", clientId);
      return;
    }
    // ============网络会话===================
    RecordSet session = (RecordSet) rs.getMeta().get("net_manager").
        call("findSessions", "netty_channel", null, "1", clientId);
    String remote_ip;
    if (session == null || !session.any()) {
      remote_ip = null;
    } else {
      RecordSet record = session.browse(session.getIds()[0]);
      remote_ip = record.getStr("remote_ip");
    }
    // The frame layout is: bytes 0-1 skipped, 2-5 total length as a little-endian int, 6-8
    // skipped, 9-16 timestamp, 17-18 message type, 19 status, 20 fragment index, 21-22 text
    // length, then the UTF-8 text.
    int bufferLength = buffer.length;
    // 1.消息预处理
    ByteBuf buf = Unpooled.wrappedBuffer(buffer);
    buf.skipBytes(2);
    // 2.读取消息长度
    int messageLength = buf.readIntLE();
    System.out.println("messageLength:" + messageLength);
    // The declared length must equal the whole buffer including the first two bytes; for example,
    // a 30-byte buffer must carry 30 at offset 2, or an AppException is thrown before anything is
    // logged.
    if (messageLength != bufferLength) {
      throw new AppException("工程协同-->消息长度解析异常");
    }
    // 3.读取消息头
    buf.skipBytes(3);
    // 3.1.时间戳
    buf.readLongLE();
    // 4.读取消息体
    // 4.1.消息类型
    buf.readShortLE();
    // 4.2.返回状态
    byte ackResult = buf.readByte();
    // 4.3.信息分片序号
    buf.readByte();
    // 4.4.应答消息
    short ackMsgLength = buf.readShortLE();
    // Netty throws IndexOutOfBoundsException if fewer than ackMsgLength bytes remain after offset
    // 23.
    String ackMsg = buf.readCharSequence(ackMsgLength, StandardCharsets.UTF_8).toString();

    rs.getMeta().get("iiot_edgesync_log").create(new HashMap<String, Object>() {{
      put("belong_smdc", clientId);
      put("operation_time", new Date());
      put("operation", "下发应答");
      put("result", 0 == ackResult ? "失败" : "成功");
      put("remark", ackMsg);
      put("ip", remote_ip);
    }});

    ModelDataAccessFactory.getDataAccess(ModelTypeEnum.Buss).close(rs.getMeta());
  }
}
