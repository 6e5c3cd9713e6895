/*
 * Runs a blocking polling loop that copies newer real-time tag values from Redis into the
 * tag-value table until cancelAsyncTagValue flips the shared static flag. Each round sleeps, asks
 * the ApiProxy side-car whether this service has any assigned entities, and merges the hashes of
 * every matching Redis key into one field map. It then reads all table rows and updates each row
 * whose timestamps are older than the cached ones. Any exception in a round is logged and the loop
 * goes on to the next round.
 */
package com.lanrilor.iiot.apps.thing.model.main;

import com.alibaba.fastjson.JSON;
import com.lanrilor.iiot.apps.thing.common.ThingConstant;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.SDK;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SDK.Model(name = "iiot_thing_entity_tagvalue", parent = "iiot_thing_entity_tagvalue")
public class TagValueForJob extends Model {

    private static final Logger logger = LoggerFactory.getLogger(TagValueForJob.class);

    /**
     * The flag is shared by all instances and callers; asyncTagValue reads it and
     * cancelAsyncTagValue sets it.
     */
    private static Boolean isStop = false;

    public void asyncTagValue(RecordSet rs, long interval) {

        RecordSet sideCar = rs.getMeta().get("ApiProxy");
        // Resetting here lets a new run start even after an earlier cancel.
        isStop = false;
        while (isStop == false) {
            // Thread.sleep is inside the try, so an interruption is only logged and the loop keeps
            // running.
            try {
                // 每轮同步前等待 interval 毫秒
                Thread.sleep(interval);

                // 当前服务没有分配实体时跳过本轮同步
                List<String> distributedEntityIds = (List<String>) sideCar.call("searchResourceByService", ThingConstant.CURRENT_SERVICE_NAME);
                // The assigned entity list only decides whether the round runs; the rows read
                // below are not filtered by it.
                if (CollectionUtils.isEmpty(distributedEntityIds)) {
                    logger.info("当前服务没有运行无实体，不需要同步测点实时值");
                    continue;
                }

                // 从 Redis 缓存中加载实时值
                Set<String> keys = (Set<String>) ThingConstant.Rs.RS_REDIS.call("scan", "iiot:data:tag_value*");
                Map<String, String> allValues = new HashMap<>();
                // Fields from all scanned keys go into one flat map, and a field name present in
                // two hashes keeps the later one.
                keys.forEach(tagKey -> {
                    Map<String, String> values = (Map<String, String>) ThingConstant.Rs.RS_REDIS.call("hgetAll", tagKey);
                    allValues.putAll(values);
                });

                // 批量从iiot_thing_entity_tagvalue表读取测点实时值并比较
                RecordSet allTagValues = rs.find(new Filter(), 10000000, 0, "");
                int asyncCount = 0;
                for (RecordSet tagValue : allTagValues) {
                    String entityId = tagValue.getStr("entity_id");
                    String cid = tagValue.getStr("custom_property_id");
                    String field = ThingConstant.getTagValueField(entityId,cid);
                    // Rows with no cached field are left unchanged.
                    if (allValues.containsKey(field)) {
                        Map<String, Object> redisValue = JSON.parseObject(MapUtils.getString(allValues, field, "{}"), HashMap.class);
                        Long cloudTs = tagValue.getLong("cloud_ts");
                        // getLongValue yields 0 when the key is missing or not numeric, so such a
                        // cached value never counts as newer on that timestamp.
                        long redisCloudTs = MapUtils.getLongValue(redisValue, "cloud_ts");
                        Long ts = tagValue.getLong("ts");
                        long redisTs = MapUtils.getLongValue(redisValue, "ts");
                        Long oldBasicTs = tagValue.getLong("old_basic_ts");
                        long redisOldBasicTs = MapUtils.getLongValue(redisValue, "old_basic_ts");

                        // 缓存比db新时才更新，
                        // old_basic_ts:库内值带old_basic_ts属性并且小于缓存值时，也进行更新
                        if (cloudTs == null || ts == null || cloudTs < redisCloudTs || ts < redisTs || ((oldBasicTs != null) && oldBasicTs < redisOldBasicTs)) {
                            synchronized (tagValue) {
                                tagValue.update(redisValue);
                                asyncCount += 1;
                            }
                        }
                    }
                }
                logger.info("本次同步测点实时值数量：{}", asyncCount);
            } catch (Exception ex) {
                logger.error("测点实时值同步任务发生异常：{}", ex.toString());
            }
        }
    }
    /**
     * The running loop exits only after finishing its current round, including the sleep.
     */
    public void cancelAsyncTagValue(RecordSet rs) {
        isStop = true;
    }
}
