/*
 * Exposes Redis commands as a platform data model, all sharing one Redisson client that lives in a
 * static field and is built lazily by getRedisson through init. init takes the database index from
 * a system configuration row, falling back to a property and storing that fallback as a new row.
 * It then builds single, sentinel or cluster settings from configuration and creates the client.
 * Most public methods ignore their RecordSet, fetch the shared client and map one Redis command
 * onto a Redisson object with StringCodec, so values are stored as plain strings. Subscriptions
 * call back into another model's method under a fresh meta per message, and transfer copies keys
 * between two databases with short-lived clients from getRedissonByDb.
 */
package com.lanrilor.iiot.apps.redis.model;

import com.alibaba.fastjson.JSON;
import com.lanrilor.iiot.apps.redis.common.ListPosition;
import com.lanrilor.iiot.apps.redis.common.RedisModeEnum;
import com.lanrilor.iiot.apps.redis.utils.CommonUtils;
import com.lanrilor.snest.engine.container.Meta;
import com.lanrilor.snest.engine.context.BaseContextHandler;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.data.access.ModelDataAccessFactory;
import com.lanrilor.snest.engine.data.access.ModelTypeEnum;
import com.lanrilor.snest.engine.exception.AppException;
import com.lanrilor.snest.engine.exception.ValidationException;
import com.lanrilor.snest.engine.utils.ConfigUtils;
import com.lanrilor.snest.engine.utils.Tuple;
import com.lanrilor.snest.sdk.BaseModel;
import com.lanrilor.snest.sdk.annotation.meta.MethodService;
import com.lanrilor.snest.sdk.annotation.meta.Model;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.redisson.Redisson;
import org.redisson.api.RBatch;
import org.redisson.api.RBlockingDeque;
import org.redisson.api.RBucket;
import org.redisson.api.RFuture;
import org.redisson.api.RKeys;
import org.redisson.api.RList;
import org.redisson.api.RLock;
import org.redisson.api.RMap;
import org.redisson.api.RMapAsync;
import org.redisson.api.RScoredSortedSet;
import org.redisson.api.RScript;
import org.redisson.api.RSet;
import org.redisson.api.RTopic;
import org.redisson.api.RTopicAsync;
import org.redisson.api.RType;
import org.redisson.api.RedissonClient;
import org.redisson.api.listener.MessageListener;
import org.redisson.client.codec.ByteArrayCodec;
import org.redisson.client.codec.StringCodec;
import org.redisson.client.protocol.ScoredEntry;
import org.redisson.config.Config;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Model(
        name = "redis_utils",
        type = Model.ModelType.Data,
        displayName = "Redis模型",
        description = "参考 https://www.runoob.com/redis/redis-commands.html"
)
public class RedissonCache extends BaseModel<RedissonCache> {
    private static final Logger logger = LoggerFactory.getLogger(RedissonCache.class);
    /**
     * Default time to live in seconds for setString, read once when the class loads: a blank
     * redis.default_expired gives 86400 (one day), and a non-numeric value makes Long.parseLong
     * throw during class initialisation. The value -1 makes setString store keys without expiry
     * when the caller passes no expire.
     */
    private static final Long DEFAULT_KEY_EXPIRED = StringUtils.isBlank(ConfigUtils.get("redis.default_expired")) ?
            86400L : Long.parseLong(ConfigUtils.get("redis.default_expired"));
    /**
     * Prepended to host:port in single mode and to every node in parseNodes, because Redisson
     * expects addresses as URIs.
     */
    private static final String REDIS_ADDRESS_PREFIX = "redis://";
    /**
     * Static, so every instance of the model shares it. It stays null until init creates a client,
     * and init leaves it null when reading settings or connecting fails, so the next getRedisson
     * call tries again.
     */
    private static RedissonClient redisson = null;

    /**
     * Synchronized on this instance, not on the class; init checks the static field again before
     * creating a client and only logs a warning if one already exists. Callers receive null when
     * init failed, and the Redisson call that follows then throws.
     */
    public synchronized RedissonClient getRedisson() {
        if (redisson == null) {
            init();
        }
        return redisson;
    }

    /**
     * Builds the shared client. The database index comes first from the configuration row
     * redis.db, then from the redis.db property, default "0". Any failure while reading settings
     * or connecting is logged and swallowed, so callers find redisson still null. The meta this
     * variable holds is closed in finally on every path.
     */
    public void init() {
        Meta meta = BaseContextHandler.getMeta();
        try {
            // 设置新的meta
            CommonUtils.setMetaIfNull();
            // A new meta is derived and put into the context so the configuration read and the
            // possible insert below run under their own meta, which the finally block closes.
            meta = BaseContextHandler.getMeta().createNewMeta();
            BaseContextHandler.setMeta(meta);
            RecordSet configRs = meta.get("iiot_system_configuration");
            CommonUtils.setToken(configRs);
            Integer db = null;
            String redisKey = "redis.db";
            // The value is looked up by name through the record set and cast to String; a result
            // of another type throws ClassCastException, which lands in the outer catch and aborts
            // the connection.
            String dbValue = (String) configRs.call("getByKeyWithoutCache", redisKey);
            if (StringUtils.isNotBlank(dbValue)) {
                try {
                    // Example: "3" gives database 3, while "abc" logs a warning and leaves db null
                    // so the property path below takes over.
                    db = Integer.parseInt(dbValue);
                } catch (NumberFormatException e) {
                    logger.warn("redis-->解析配置参数【{}】失败，请确认参数值是否整数，接下来将从配置文件获取该参数",redisKey,e);
                }
            }
            if (Objects.isNull(db)) {
                // The property is the second source; a non-integer value here throws
                // NumberFormatException, which the outer catch logs, and no client is created.
                String defaultDb = ConfigUtils.getOrDefault(redisKey, "0");
                db = Integer.parseInt(defaultDb);
                // 默认不存在，则写入默认配置
                try {
                    // Stores the fallback value as a configuration row in category redis, so the
                    // next init reads it from the row. A failed insert is only logged and does not
                    // stop the connection.
                    configRs.create(new HashMap<String, Object>() {{
                        put("category", "redis");
                        put("level", "20");
                        put("key", redisKey);
                        put("value", defaultDb);
                        put("description", "redis db值");
                    }});
                    // Writes the new row and ends the meta's transaction before the connection
                    // settings are read.
                    configRs.getMeta().flush();
                    configRs.getMeta().commit();
                } catch (Exception e) {
                    logger.error("redis-->初始化，插入默认"+redisKey+"异常");
                }
            }

            // If redis.mode matches none of the three values, this empty Config is kept and
            // Redisson.create is still attempted with it.
            Config config = new Config();
            String mode = ConfigUtils.getOrDefault("redis.mode", RedisModeEnum.SINGLE.getValue());

            try {
                if (RedisModeEnum.SINGLE.getValue().equals(mode)) {
                    config = singleConfig(db);
                } else if (RedisModeEnum.SENTINEL.getValue().equals(mode)) {
                    config = sentinelConfig(db);
                } else if (RedisModeEnum.CLUSTER.getValue().equals(mode)) {
                    // Cluster settings take no database index, because Redis Cluster serves only
                    // database 0.
                    config = clusterConfig();
                }
            }  catch (Exception e) {
                logger.error("redis-->初始化读取配置异常", e);
                // Wrapping and rethrowing only hands the error to the outer catch, which logs it
                // and returns, so the failure never reaches the caller.
                throw new RuntimeException("redis初始化读取配置异常", e);
            }
            // Checks again because another instance may have set the shared client since its own
            // check in getRedisson; creating a second client here would leave the first one open
            // with no reference to it.
            if (redisson == null) {
                try {
                    redisson = Redisson.create(config);
                    logger.info("redis-->连接成功, config: {}",config);
                }catch (Exception e){
                    logger.error("redis-->连接异常",e);
                    // Rethrown so the outer catch logs the common "cannot connect" message and
                    // returns.
                    throw e;
                }
            } else {
                logger.warn("redis-->重复连接, config: {}",config);
            }
        } catch (Exception ex) {
            logger.error("=====================================redis无法连接=======================================");
            logger.error("redis-->连接异常，请检测配置，异常信息：",ex);
            // Returning here still runs the finally block, so the meta is closed even when the
            // connection fails.
            return;
        } finally {
            if (meta != null) {
                meta.close();
            }
        }



    }

    /**
     * Single-server settings. Host and port are required, and a missing one throws an exception
     * that init turns into a logged failure. Each numeric setting falls back to a literal when its
     * property is blank: timeout 5000 ms, connect timeout 3000 ms, both pools 256 connections with
     * minimum idle 1, 3 retries every 3000 ms, idle timeout 30000 ms. A non-numeric property
     * throws NumberFormatException.
     */
    private Config singleConfig(Integer db) {
        String host = ConfigUtils.get("redis.host");
        String port = ConfigUtils.get("redis.port");
        if (StringUtils.isBlank(host)) {
            throw new RuntimeException("缺少配置redis.host,请检查");
        }
        if (StringUtils.isBlank(port)) {
            throw new RuntimeException("缺少配置redis.port,请检查");
        }
        String password = ConfigUtils.get("redis.password");
        String connectTimeout = ConfigUtils.get("redis.connection_timeout");
        Config config = new Config();
        // Objects fetched without an explicit codec, such as in scard and on transfer's target
        // side, use this string codec.
        config.setCodec(new StringCodec());  //设置编码器
        config.useSingleServer()
                .setAddress(REDIS_ADDRESS_PREFIX+host+":"+port)
                .setPassword(StringUtils.isBlank(password)? null : password)
                .setDatabase(db)
                .setTimeout(StringUtils.isBlank(ConfigUtils.get("redis.timeout")) ? 5000 : Integer.parseInt(ConfigUtils.get("redis.timeout")))
                .setSubscriptionConnectionMinimumIdleSize(StringUtils.isBlank(ConfigUtils.get("redis.sub_minimum_idle"))? 1 : Integer.parseInt(ConfigUtils.get("redis.sub_minimum_idle")))
                .setSubscriptionConnectionPoolSize(StringUtils.isBlank(ConfigUtils.get("redis.sub_max_total")) ? 256 : Integer.parseInt(ConfigUtils.get("redis.sub_max_total")))
                .setConnectTimeout(StringUtils.isBlank(connectTimeout) ? 3000 : Integer.parseInt(connectTimeout))
                .setConnectionPoolSize(StringUtils.isBlank(ConfigUtils.get("redis.max_total")) ? 256 : Integer.parseInt(ConfigUtils.get("redis.max_total")))
                .setConnectionMinimumIdleSize(StringUtils.isBlank(ConfigUtils.get("redis.minimum_idle")) ? 1 : Integer.parseInt(ConfigUtils.get("redis.minimum_idle")))
                .setRetryAttempts(StringUtils.isBlank(ConfigUtils.get("redis.retry_attempts")) ? 3 : Integer.parseInt(ConfigUtils.get("redis.retry_attempts")))
                .setRetryInterval(StringUtils.isBlank(ConfigUtils.get("redis.retry_interval")) ? 3000 : Integer.parseInt(ConfigUtils.get("redis.retry_interval")))
                .setIdleConnectionTimeout(StringUtils.isBlank(ConfigUtils.get("redis.idle_connection_timeout")) ? 30000 : Integer.parseInt(ConfigUtils.get("redis.idle_connection_timeout")));
        return config;
    }

    /**
     * Sentinel settings: redis.cluster.nodes lists the sentinel addresses, redis.master names the
     * monitored master, and the topology is rescanned every redis.cluster.scanInterval ms (default
     * 2000). Unlike single mode, the pool sizes for ordinary commands are not set here, so
     * Redisson's own defaults apply. A blank node list throws in parseNodes.
     */
    private Config sentinelConfig(Integer db) {
        String password = ConfigUtils.get("redis.password");
        String nodes = ConfigUtils.get("redis.cluster.nodes");
        int scanInterval = ConfigUtils.getInt("redis.cluster.scanInterval", 2000);
        String master = ConfigUtils.get("redis.master");
        String connectTimeout = ConfigUtils.get("redis.connection_timeout");
        String[] nodeArr = parseNodes(nodes);
        Config config = new Config();
        config.setCodec(new StringCodec());  //设置编码器
        config.useSentinelServers()
                .addSentinelAddress(nodeArr)
                .setMasterName(master)
                .setScanInterval(scanInterval)
                .setPassword(StringUtils.isBlank(password)? null : password)
                .setDatabase(db)
                .setTimeout(StringUtils.isBlank(ConfigUtils.get("redis.timeout")) ? 5000 : Integer.parseInt(ConfigUtils.get("redis.timeout")))
                .setSubscriptionConnectionMinimumIdleSize(StringUtils.isBlank(ConfigUtils.get("redis.sub_minimum_idle"))? 1 : Integer.parseInt(ConfigUtils.get("redis.sub_minimum_idle")))
                .setSubscriptionConnectionPoolSize(StringUtils.isBlank(ConfigUtils.get("redis.sub_max_total")) ? 256 : Integer.parseInt(ConfigUtils.get("redis.sub_max_total")))
                .setConnectTimeout(StringUtils.isBlank(connectTimeout) ? 3000 : Integer.parseInt(connectTimeout))
                .setRetryAttempts(StringUtils.isBlank(ConfigUtils.get("redis.retry_attempts")) ? 3 : Integer.parseInt(ConfigUtils.get("redis.retry_attempts")))
                .setRetryInterval(StringUtils.isBlank(ConfigUtils.get("redis.retry_interval")) ? 3000 : Integer.parseInt(ConfigUtils.get("redis.retry_interval")))
                .setIdleConnectionTimeout(StringUtils.isBlank(ConfigUtils.get("redis.idle_connection_timeout")) ? 30000 : Integer.parseInt(ConfigUtils.get("redis.idle_connection_timeout")));
        return config;
    }

    /**
     * Cluster settings: redis.cluster.nodes gives the seed nodes, and the slot map is rescanned
     * every redis.cluster.scanInterval ms (default 2000). The remaining defaults match
     * sentinelConfig.
     */
    private Config clusterConfig() {
        String password = ConfigUtils.get("redis.password");
        String nodes = ConfigUtils.get("redis.cluster.nodes");
        int scanInterval = ConfigUtils.getInt("redis.cluster.scanInterval", 2000);
        String connectTimeout = ConfigUtils.get("redis.connection_timeout");
        String[] nodeArr = parseNodes(nodes);
        Config config = new Config();
        config.setCodec(new StringCodec());  //设置编码器
        config.useClusterServers()
                .addNodeAddress(nodeArr)
                .setScanInterval(scanInterval)
                .setPassword(StringUtils.isBlank(password)? null : password)
                .setTimeout(StringUtils.isBlank(ConfigUtils.get("redis.timeout")) ? 5000 : Integer.parseInt(ConfigUtils.get("redis.timeout")))
                .setSubscriptionConnectionMinimumIdleSize(StringUtils.isBlank(ConfigUtils.get("redis.sub_minimum_idle"))? 1 : Integer.parseInt(ConfigUtils.get("redis.sub_minimum_idle")))
                .setSubscriptionConnectionPoolSize(StringUtils.isBlank(ConfigUtils.get("redis.sub_max_total")) ? 256 : Integer.parseInt(ConfigUtils.get("redis.sub_max_total")))
                .setConnectTimeout(StringUtils.isBlank(connectTimeout) ? 3000 : Integer.parseInt(connectTimeout))
                .setRetryAttempts(StringUtils.isBlank(ConfigUtils.get("redis.retry_attempts")) ? 3 : Integer.parseInt(ConfigUtils.get("redis.retry_attempts")))
                .setRetryInterval(StringUtils.isBlank(ConfigUtils.get("redis.retry_interval")) ? 3000 : Integer.parseInt(ConfigUtils.get("redis.retry_interval")))
                .setIdleConnectionTimeout(StringUtils.isBlank(ConfigUtils.get("redis.idle_connection_timeout")) ? 30000 : Integer.parseInt(ConfigUtils.get("redis.idle_connection_timeout")));
        return config;
    }

    private String[] parseNodes(String nodes) {
        if (StringUtils.isBlank(nodes)) {
            throw new ValidationException("未正确配置redis.cluster.nodes");
        }
        String[] nodeArr = StringUtils.split(nodes, ",");
        for (int i = 0; i < nodeArr.length; i++) {
            nodeArr[i] = REDIS_ADDRESS_PREFIX + nodeArr[i];
        }
        return nodeArr;
    }

    /**
     * Turns a Redis glob into a Java regex: regex metacharacters are escaped first so they match
     * literally, then * becomes .* and ? becomes a single dot. The backslash is escaped before the
     * others so the backslashes added later are not doubled. Example: "dev.*" becomes "dev\..*",
     * which matches "dev.42". Glob classes such as [ab] are escaped too, so they match only
     * literally.
     */
    private String convert(String redisPattern) {
        String regexPattern = redisPattern
                .replace("\\", "\\\\")
                .replace(".", "\\.")
                .replace("^", "\\^")
                .replace("$", "\\$")
                .replace("(", "\\(")
                .replace(")", "\\)")
                .replace("[", "\\[")
                .replace("]", "\\]")
                .replace("{", "\\{")
                .replace("}", "\\}")
                .replace("|", "\\|")
                .replace("+", "\\+");
        return regexPattern.replace("*", ".*").replace("?", ".");
    }

    @MethodService(name = "del", description = "删除key")
    public Long del(RecordSet rs, String[] keys){
        // Queues one delete per key and sends them as a single batch; the result counts the
        // responses that are true. Example: keys a, b, c with only b present gives 1. A key listed
        // twice counts once, because the second delete finds nothing.
        RBatch rBatch = getRedisson().createBatch();
        for (String key : keys) {
            rBatch.getBucket(key, StringCodec.INSTANCE).deleteAsync();
        }
        return rBatch.execute().getResponses().stream().filter(resp -> (Boolean)resp).count();
    }

    @MethodService(name = "exists", description = "判断key存在与否")
    public Boolean exists(RecordSet rs, String key){
        // Works for a key of any type, because existence is checked on the key, not on its value.
        return getRedisson().getBucket(key, StringCodec.INSTANCE).isExists();
    }

    public Boolean expire(RecordSet rs, String key, long seconds) {
        // Returns false when the key does not exist, since there is nothing to set a timeout on.
        return getRedisson().getBucket(key, StringCodec.INSTANCE).expire(Duration.ofSeconds(seconds));
    }

    /**
     * @ignore
     */
    public Boolean pexpireAt(RecordSet rs, String key, long ts) {
        // ts is an absolute time in epoch milliseconds, not a duration.
        return getRedisson().getBucket(key, StringCodec.INSTANCE).expire(Instant.ofEpochMilli(ts));
    }

    /**
     * Collects every matching key into a HashSet, so the whole result is held in memory and no
     * order is kept. A null pattern matches all keys in Redisson.
     */
    public Set<String> keys(RecordSet rs, String pattern){
        Set<String> keys = new HashSet<>();
        RKeys rKeys = getRedisson().getKeys();
        Iterable<String> keysIterator = rKeys.getKeysByPattern(pattern);
        for (String key : keysIterator) {
            keys.add(key);
        }
        return keys;
    }

    public Set<String> scan(RecordSet rs, String pattern){
        RKeys rKeys = getRedisson().getKeys();
        // Same result as keys, built from Redisson's key stream instead of its iterable.
        return rKeys.getKeysStreamByPattern(pattern).collect(Collectors.toSet());
    }

    /**
     * @ignore
     */
    public Boolean persist(RecordSet rs, String key) {
        // Removes any timeout so the key no longer expires; false when the key has none or is
        // missing.
        return getRedisson().getBucket(key, StringCodec.INSTANCE).clearExpire();
    }

    /**
     * @ignore
     */
    public Long pttl(RecordSet rs, String key) {
         // Remaining lifetime in milliseconds, -1 for a key without timeout, -2 for a missing key.
         return getRedisson().getBucket(key, StringCodec.INSTANCE).remainTimeToLive();
    }

    public Long ttl(RecordSet rs, String key) {
        // Milliseconds are truncated to whole seconds, so 1999 ms becomes 1. -1 and -2 are kept.
        long remain = getRedisson().getBucket(key, StringCodec.INSTANCE).remainTimeToLive();
        return remain < 0 ? remain : remain / 1000;
    }

    @MethodService(name = "setString", description = "根据键设置值")
    public String setString(RecordSet rs, String key, String value, Long expire){
        RBucket<String> rBucket = getRedisson().getBucket(key, StringCodec.INSTANCE);
        // An explicit -1, or no expire while the default is -1, stores the value without timeout.
        // Otherwise a positive expire is used as seconds, and any other value (null, 0, or
        // negative but not -1) falls back to DEFAULT_KEY_EXPIRED. Example with default 86400:
        // expire 60 lives 60 s, expire 0 lives one day, expire null lives one day.
        if ((expire != null && expire.equals(-1L)) || (expire == null && DEFAULT_KEY_EXPIRED.equals(-1L))) {
            rBucket.set(value);
        } else {
            rBucket.set(value, Duration.ofSeconds(expire != null && expire > 0 ? expire : DEFAULT_KEY_EXPIRED));
        }
        return "OK";
    }

    public Long incr(RecordSet rs, String key){
        // The counter is kept under key as a plain integer; a missing key starts at 0, so the
        // first call returns 1.
        return getRedisson().getAtomicLong(key).incrementAndGet();
    }

    public Long incrBy(RecordSet rs, String key, long increment){
        // Adds increment atomically and returns the new value; a negative increment counts down.
        return getRedisson().getAtomicLong(key).addAndGet(increment);
    }

    /**
     * @ignore
     */
    public Double incrByFloat(RecordSet rs, String key, double increment) {
        // Same as incrBy for a floating-point counter stored under key.
        return getRedisson().getAtomicDouble(key).addAndGet(increment);
    }

    
    /**
     * 模型中使用redis多个key设置问题
     *
     * @param rs
     * @param keysvalues
     * @return
     */
    /**
     * @ignore
     */
    public String msetString(RecordSet rs, String[] keysvalues){
        // Expects alternating key and value, e.g. ["a","1","b","2"] sets a=1 and b=2. An odd
        // length returns "0" without writing anything, and a failed batch is logged and also
        // returns "0". No timeout is applied to these keys.
        if(keysvalues.length % 2 != 0){
            return "0";
        }
        try {
            RBatch rBatch = getRedisson().createBatch();
            for (int i = 0; i < keysvalues.length ; i+=2) {
                rBatch.getBucket(keysvalues[i], StringCodec.INSTANCE).setAsync(keysvalues[i+1]);
            }
            rBatch.execute();
            return "OK";
        } catch (Exception e) {
            logger.error("redis-->执行msetString发生异常，keysvalues:{}",keysvalues,e);
        }
        return "0";
    }

    
    /**
     * 模型中使用redis一个key获取一个值
     *
     * @param rs
     * @param key
     * @return
     */
    @MethodService(name = "getString", description = "根据键获取值")
    public String getString(RecordSet rs, String key){
        // Returns null when the key is missing.
        RBucket<String> rBucket = getRedisson().getBucket(key, StringCodec.INSTANCE);
        return rBucket.get();
    }

    @MethodService(name = "getStringAndDelete", description = "根据键获取值并删除键")
    public String getStringAndDelete(RecordSet rs, String key) {
        RBucket<String> rBucket = getRedisson().getBucket(key, StringCodec.INSTANCE);
        // Reads and deletes in one step, so two concurrent callers never both receive the same
        // value.
        return rBucket.getAndDelete();
    }
    
    
    /**
     * 模型中使用redis多个key获取多个值
     *
     * @param rs
     * @param keys
     * @return
     */
    /**
     * @ignore
     */
    public List<String> mgetString(RecordSet rs, String[] keys){
        // Returns one entry per key in the same order, so duplicates appear twice. A missing key
        // yields null, because toString on the null result throws and the inner catch keeps value
        // null. Example: keys [a,b] where only a holds "1" gives ["1", null]. If the batch itself
        // fails, the list is returned empty.
        List<String> valueList = new ArrayList<>(keys.length);
        try {
            List<RFuture<Object>> rFutureList = new ArrayList<>(keys.length);
            RBatch rBatch = getRedisson().createBatch();
            for (String key : keys) {
                rFutureList.add(rBatch.getBucket(key, StringCodec.INSTANCE).getAsync());
            }
            rBatch.execute();
            for (RFuture<Object> rFuture : rFutureList) {
                String value = null;
                try {
                    value = rFuture.get().toString();
                }catch (Exception e){
                    // 取值失败或值不存在时保留null
                }
                valueList.add(value);
            }
        } catch (Exception e) {
            logger.error("redis-->执行mgetString发生异常，keys: {}",keys,e);
        }
        return valueList;
    }
    
    
    
    /**
     * 模型中使用redis的hset设置
     *
     * @param rs
     * @param key
     * @param field
     * @param value
     * @return
     */
    /**
     * @ignore
     */
    public Long hset(RecordSet rs, String key, String field, String value){
        // Returns 1 when the field was new and 0 when it was overwritten, matching HSET's count.
        // The existence check and the write are separate round trips.
        RMap<String, String> rMap = getRedisson().getMap(key, StringCodec.INSTANCE);
        if (rMap.containsKey(field)) {
            rMap.put(field, value);
            return 0L;
        } else {
            rMap.put(field, value);
            return 1L;
        }
    }

    /**
     * Stores value as fastjson text, so the number 5 is stored as 5 and the string abc as "abc"
     * with quotes; null is stored as an empty string. Returns 1 for a new field and 0 for an
     * overwritten one, as hset does.
     */
    public Long hsetObject(RecordSet rs, String key, String field, Object value){
        RMap<String, Object> rMap = getRedisson().getMap(key, StringCodec.INSTANCE);
        String jsonStrValue = "";
        if(null != value) {
            jsonStrValue = JSON.toJSONString(value);
        }
        if (rMap.containsKey(field)) {
            rMap.put(field, jsonStrValue);
            return 0L;
        } else {
            rMap.put(field, jsonStrValue);
            return 1L;
        }
    }
    
    /**
     * 模型中使用redis的hmset设置
     *
     * @param rs
     * @param hash
     * @return
     */
    /**
     * @ignore
     */
    public Boolean hmset(RecordSet rs, String key, Map<String, String> hash){
        // A null or empty map returns false without contacting Redis; otherwise all fields are
        // written in one call and true is returned.
        if(MapUtils.isEmpty(hash)) {
            return false;
        }
        RMap<String, String> rMap = getRedisson().getMap(key, StringCodec.INSTANCE);
        rMap.putAll(hash);
        return true;
    }

    /**
     * @ignore
     */
    public Boolean hmsetWithExpire(RecordSet rs, String key, Map<String, String> hash, Long keyExpireSeconds) {
        // The timeout applies to the whole hash and is set by a separate command after the write.
        // A null or non-positive keyExpireSeconds leaves any existing timeout unchanged.
        if(MapUtils.isEmpty(hash)) {
            return false;
        }
        RMap<String, String> rMap = getRedisson().getMap(key, StringCodec.INSTANCE);
        rMap.putAll(hash);
        if (keyExpireSeconds != null && keyExpireSeconds > 0) {
            rMap.expire(Duration.ofSeconds(keyExpireSeconds));
        }
        return true;
    }

    /**
     * Outer keys are hash names and inner maps are their fields; all writes go out in one batch.
     * True is returned once the batch executes, and batch errors propagate to the caller.
     */
    public Boolean hmsetAll(RecordSet rs, Map<String, Map<String, String>> hashes){
        if(MapUtils.isEmpty(hashes)) {
            return false;
        }
        RBatch batch = getRedisson().createBatch();
        for (Map.Entry<String, Map<String, String>> entry : hashes.entrySet()) {
            RMapAsync<String,String> rMap = batch.getMap(entry.getKey(), StringCodec.INSTANCE);
            rMap.putAllAsync(entry.getValue());
        }
        batch.execute();
        return true;
    }

    /**
     * 删除redis的hash key指定字段
     *
     * @param rs
     * @param key
     * @param fields
     * @return
     */
    /**
     * @ignore
     */
    public Long hdel(RecordSet rs, String key, List<String> fields){
        // Returns the number of fields actually removed, so fields that do not exist are not
        // counted; an empty or null list returns 0 without contacting Redis.
        if(CollectionUtils.isEmpty(fields)){
            return 0L;
        }

        RMap<String, String> rMap = getRedisson().getMap(key, StringCodec.INSTANCE);
        return rMap.fastRemove(fields.toArray(new String[0]));
    }
    
    /**
     * @ignore
     */
    public Boolean hexists(RecordSet rs, String key, String field){
        RMap<String, String> rMap = getRedisson().getMap(key, StringCodec.INSTANCE);
        // True only for the field itself; a missing hash counts as absent.
        return rMap.containsKey(field);
    }
    
    /**
     * @ignore
     * 模型中使用redis获取哈希内字段
     *
     * @param rs
     * @param key
     * @param field
     * @return
     */
    public String hget(RecordSet rs, String key, String field){
        RMap<String, String> rMap = getRedisson().getMap(key, StringCodec.INSTANCE);
        // Null when either the hash or the field is missing.
        return rMap.get(field);
    }
    /**
     * 模型中使用redis获取哈希内所有字段
     *
     * @param rs
     * @param key
     * @return
     */
    public Map<String,String> hgetAll(RecordSet rs, String key){
        // Reads the field names first, then their values in a second call; a field deleted between
        // the two calls is left out of the result.
        RMap<String, String> rMap = getRedisson().getMap(key, StringCodec.INSTANCE);
        return rMap.getAll(rMap.keySet());
    }

    /**
     * Reads every hash in one batch and merges them into a single map, so for a field name found
     * in several hashes the later key in the list wins. Example: keys [h1,h2] with h1 {a:1} and h2
     * {a:2,b:3} give {a:2,b:3}. A null or empty key list returns an empty map.
     */
    public Map<String,String> hgetAllBatch(RecordSet rs, List<String> keys){
        Map<String, String> result = new HashMap<>();
        if (keys == null || keys.isEmpty()) {
            return result;
        }
        List<RFuture<Map<String, String>>> rFutureList = new ArrayList<>();
        RBatch rBatch = getRedisson().createBatch();
        for (String key : keys) {
            RMapAsync<String, String> map = rBatch.getMap(key, StringCodec.INSTANCE);
            RFuture<Map<String, String>> future = map.readAllMapAsync();
            rFutureList.add(future);
        }
        rBatch.execute();
        for(int i = 0; i < keys.size(); i++){
            // getNow is read only after execute has finished the batch, so each future already
            // holds its map.
            Map<String, String> map = rFutureList.get(i).getNow();
            if (map != null && !map.isEmpty()) {
                result.putAll(map);
            }
        }
        return result;
    }

    /**
     * 模型中使用redis获取哈希内所有key字段
     *
     * @param rs
     * @param key
     * @return
     */
    /**
     * @ignore
     */
    public Set<String> hkeys(RecordSet rs, String key){
        RMap<String, String> rMap = getRedisson().getMap(key, StringCodec.INSTANCE);
        return rMap.keySet();
    }
    
    /**
     * @ignore
     * 模型中使用redis获取哈希内key长度
     *
     * @param rs
     * @param key
     * @return
     */
    public Long hlen(RecordSet rs, String key){
        RMap<String, String> rMap = getRedisson().getMap(key, StringCodec.INSTANCE);
        // Counts by reading all field names rather than asking Redis for the length.
        return (long) rMap.keySet().size();
    }

    /**
     * Sums the field counts of all hashes from one batch, e.g. hashes of 2 and 3 fields give 5;
     * missing hashes count 0. Any failure, including a null key list, is logged and returns 0.
     */
    public Long hlenAll(RecordSet rs, List<String> keys) {
        try {
            List<RFuture<Set<Object>>> rFutureList = new ArrayList<>();
            RBatch rBatch = getRedisson().createBatch();
            for (String key : keys) {
                rFutureList.add(rBatch.getMap(key, StringCodec.INSTANCE).readAllKeySetAsync());
            }
            rBatch.execute();
            return rFutureList.stream().map(RFuture::getNow).mapToLong(Set::size).sum();
        } catch (Exception e) {
            logger.error("redis-->执行hlenAll发生异常，keys: {}",keys,e);
        }
        return 0L;
    }
    
    /**
     * @ignore
     * 模型中使用redis获取哈希内多个字段
     *
     * @param rs
     * @param key
     * @param fields
     * @return
     */
    public List<String> hmget(RecordSet rs, String key, String[] fields){
        // Duplicate field names are fetched once through the set, but every position in fields
        // gets its value, and a missing field yields null. Example: fields [a,x,a] where only a
        // exists give [va, null, va]. A null or empty array returns an empty list.
        if(fields == null || fields.length == 0){
            return new ArrayList<>();
        }
        List<String> valueList = new ArrayList<>(fields.length);
        Set<String> fieldSet = new HashSet<>(Arrays.asList(fields));
        RMap<String, String> rMap = getRedisson().getMap(key, StringCodec.INSTANCE);
        Map<String, String> hash = rMap.getAll(fieldSet);
        for(String field:fields){
            valueList.add(hash.get(field));
        }
        return valueList;
    }

    /**
     * @ignore
     * 模型中使用redis获取哈希内多个字段值
     *
     * @param rs
     * @param key
     * @return
     */
    public List<String> hvals(RecordSet rs, String key){
        // Copies the values into a list; the order follows Redis and is not guaranteed to match
        // hkeys.
        RMap<String, String> rMap = getRedisson().getMap(key, StringCodec.INSTANCE);
        return new ArrayList<>(rMap.values());
    }

    /**
     * @ignore
     * @param rs
     * @param key
     * @param pattern
     * @return
     */
    public List<Map<String, String>> hscan(RecordSet rs, String key, String pattern){
        // Reads all field names, filters them locally with the regex from convert and fetches each
        // match by its own call, wrapping every match in a single-entry map. matches() tests the
        // whole field, so the pattern "t*" matches "temp" but not "xt".
        List<Map<String,String>> kvList = new ArrayList<>();
        RMap<String,String> rMap = getRedisson().getMap(key, StringCodec.INSTANCE);
        Pattern regexPattern = Pattern.compile(convert(pattern));
        for (String field : rMap.keySet()) {
            if (regexPattern.matcher(field).matches()) {
                String value = rMap.get(field);
                Map<String, String> kv = new HashMap<>();
                kv.put(field,value);
                kvList.add(kv);
            }
        }
        return kvList;
    }

    /**
     * @ignore
     * @param rs
     * @param key 键
     * @param field 字段，其值按数字累加，累加失败时返回null
     * @param increment
     * @return
     */
    public Long hincrBy(RecordSet rs, String key, String field, long increment){
    	try {
            RMap<String, String> rMap = getRedisson().getMap(key, StringCodec.INSTANCE);
            // The new value comes back as a number (HINCRBY) and is read as a long. A non-numeric
            // existing value makes Redis fail, and that case returns null.
            Object value = rMap.addAndGet(field, increment);
            return Long.parseLong(String.valueOf(value));
        } catch (Exception e) {
            return null;
        }
    }

    

    /**
     * @ignore
     * redis 的 list在指定元素之前/之后插入元素
     *
     * @param rs
     * @param key
     * @param where
     * @param pivot
     * @param value 字段
     * @return
     */
    public Long linsert(RecordSet rs, String key, ListPosition where, String pivot, String value) {
        // 脚本实现：pivot不存在时返回-1，否则返回插入后的列表长度
        String script = "local index = redis.call('lpos', KEYS[1], ARGV[2]) if not index then    return -1 end if ARGV[1] == 'BEFORE' then    redis.call('linsert', KEYS[1], 'BEFORE', ARGV[2], ARGV[3]) else    redis.call('linsert', KEYS[1], 'AFTER', ARGV[2], ARGV[3]) end return redis.call('llen', KEYS[1])";
        // where.name() is passed as ARGV[1], so any constant other than BEFORE inserts after the
        // pivot. The script runs as one atomic unit on the server, so no other client can change
        // the list between finding the pivot and inserting.
        return getRedisson().getScript().eval(RScript.Mode.READ_WRITE, script, RScript.ReturnType.INTEGER,
                Collections.singletonList(key), new Object[]{where.name(), pivot, value});
    }

    
    /**
     * 模型中使用redis的lpush
     * @param rs
     * @param key
     * @param values
     * @return
     */
    /**
     * @ignore
     */
    public Long lpush(RecordSet rs, String key, String[] values){
        // Inserts each value at the head in turn, so the last value ends up first, as with LPUSH:
        // pushing [a,b] onto [x] gives [b,a,x]. The returned length is read by a separate call.
        RList<String> rList = getRedisson().getList(key, StringCodec.INSTANCE);
        for (String value : values) {
            rList.add(0, value);
        }
        return (long) rList.size();
    }

    /**
     * @ignore
     * 模型中使用redis的rpush
     * @param rs
     * @param key
     * @param values
     * @return
     */
    public Long rpush(RecordSet rs, String key, String[] values){
        // Appends all values in order; the returned length is read by a separate call.
        RList<String> rList = getRedisson().getList(key, StringCodec.INSTANCE);
        rList.addAll(Arrays.asList(values));
        return (long) rList.size();
    }

    /**
     * @ignore
     * @param rs
     * @param key
     * @param index
     * @param value
     * @return
     */
    public String lset(RecordSet rs, String key, Long index, String value) {
        RList<String> rList = getRedisson().getList(key, StringCodec.INSTANCE);
        // Returns the value that was replaced; the index is narrowed to int and must fall inside
        // the list.
        return rList.set(index.intValue(),value);
    }

    /**
     * @ignore
     * @param rs
     * @param key
     * @param count
     * @param value
     * @return
     */
    public Long lrem(RecordSet rs, String key, Long count, String value) {
       RList<String> rList = getRedisson().getList(key, StringCodec.INSTANCE);
        // Returns the list length after removal, not the number removed, and 0 when nothing
        // matched.
        return rList.remove(value, count.intValue()) ? (long) rList.size() : 0L;
    }

    
    /**
     * 模型中使用redis的rpop
     *
     * @param rs
     * @param key
     * @param count
     * @return
     */
    /**
     * @ignore
     */
    public List<String> rpop(RecordSet rs, String key, int count){
        // Clamps count to the current length, then removes the tail element once per step.
        // Example: [a,b,c] with count 2 returns [c,b] and leaves [a]. A zero or negative count
        // returns an empty list.
        List<String> valueList = new ArrayList<>();
        RList<String> rList = getRedisson().getList(key, StringCodec.INSTANCE);
        if(count > rList.size()){
            count = rList.size();
        }
        for (int i = 1; i <= count ; i++) {
            valueList.add(rList.remove(rList.size()-1));
        }
        return valueList;
    }
    
    /**
     * 模型中使用redis的lpop
     *
     * @param rs
     * @param key
     * @param count
     * @return
     */
    /**
     * @ignore
     */
    public List<String> lpop(RecordSet rs, String key, int count){
        // Same as rpop from the head: [a,b,c] with count 2 returns [a,b] and leaves [c].
        List<String> valueList = new ArrayList<>();
        RList<String> rList = getRedisson().getList(key, StringCodec.INSTANCE);
        if(count > rList.size()){
            count = rList.size();
        }

        for (int i = 0; i < count ; i++) {
            valueList.add(rList.remove(0)); //run时表示将 rList元素的首位去除，并返回去除内容
        }
        return valueList;
    }

    /**
     * @ignore
     * @param rs
     * @param key
     * @param start
     * @param stop
     * @return
     */
    public List<String> lrange(RecordSet rs, String key, Long start, Long stop) {
        RList<String> rList = getRedisson().getList(key, StringCodec.INSTANCE);
        // Both indexes are narrowed to int and passed unchanged, so the usual Redis rules for
        // inclusive and negative indexes apply.
        return rList.range(start.intValue(), stop.intValue());
    }
    
    /**
     * 模型中使用redis的blpop
     *
     * @param rs
     * @param key
     * @param timeout
     * @return
     */
    /**
     * @ignore
     */
    public List<String> blpop(RecordSet rs, String key, int timeout){
        // Waits up to timeout seconds for a head element and always returns [key, value], with
        // value null on timeout or interrupt. The interrupt flag is set again so the calling
        // thread still sees it.
        List<String>  kvList = new ArrayList<>();
        RBlockingDeque<String> rList = getRedisson().getBlockingDeque(key, StringCodec.INSTANCE);
        String value = null;
        try {
            value = rList.pollFirst(timeout, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        kvList.add(key);
        kvList.add(value);
        return kvList;
    }

    /**
     * 模型中使用redis的brpop
     *
     * @param rs
     * @param key
     * @param timeout
     * @return
     */
    /**
     * @ignore
     */
    public List<String> brpop(RecordSet rs, String key, int timeout){
        // Same as blpop, taking from the tail.
        List<String>  kvList = new ArrayList<>();
        RBlockingDeque<String> rList = getRedisson().getBlockingDeque(key, StringCodec.INSTANCE);
        String value = null;
        try {
            value = rList.pollLast(timeout, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        kvList.add(key);
        kvList.add(value);
        return kvList;
    }
    
    /**
     * 模型中使用redis的index
     * @param rs
     * @param key
     * @param index
     * @return
     */
    /**
     * @ignore
     */
    public String lindex(RecordSet rs, String key, Long index){
        RList<String> rList = getRedisson().getList(key, StringCodec.INSTANCE);
        // The index is narrowed to int; null when it lies outside the list.
        return rList.get(index.intValue());
    }
    
    /**
     * 模型中使用redis的llen
     *
     * @param rs
     * @param key
     * @return
     */
    /**
     * @ignore
     */
    public Long llen(RecordSet rs, String key){
        RList<String> rList = getRedisson().getList(key, StringCodec.INSTANCE);
        // A missing key gives 0.
        return (long) rList.size();
    }

    
    /**
     * 模型中使用redis的sadd
     *
     * @param rs
     * @param key
     * @param members
     * @return
     */
    /**
     * @ignore
     */
    public Long sadd(RecordSet rs, String key, String[] members){
        // Returns members.length whenever the set changed and 0 otherwise, so adding [a,b] when a
        // already exists returns 2, not the 1 that SADD would report.
        RSet<String> rSet = getRedisson().getSet(key, StringCodec.INSTANCE);

        return rSet.addAll(Arrays.asList(members)) ? (long) members.length : 0L;
    }
    
    /**
     * 模型中使用redis的srem
     *
     * @param rs
     * @param key
     * @param members
     * @return
     */
    /**
     * @ignore
     */
    public Long srem(RecordSet rs, String key, String[] members){
        RSet<String> rSet = getRedisson().getSet(key, StringCodec.INSTANCE);
        // Same counting rule as sadd: the full array length when anything was removed, else 0.
        return rSet.removeAll(Arrays.asList(members)) ? members.length : 0L;
    }
    
    /**
     * 模型中使用redis的scard
     *
     * @param rs
     * @param key
     * @return
     */
    /**
     * @ignore
     */
    public Long scard(RecordSet rs, String key){
        // No codec is given here, so the client-wide string codec from the config applies,
        // matching the other set methods.
        RSet<String> rSet = getRedisson().getSet(key);
        return (long) rSet.size();
    }
    
    /**
     * 模型中使用redis的sdiff
     *
     * @param rs
     * @param keys
     * @return
     */
    /**
     * @ignore
     */
    public Set<String> sdiff(RecordSet rs, String[] keys){
        // Members of the first set that none of the others contain. Example: {a,b,c} minus {b}
        // minus {c,d} gives {a}. A single key returns that set, and no keys return an empty set.
        if(keys == null || keys.length == 0){
            return new HashSet<>();
        }
        if(keys.length == 1){
            RSet<String> rSet = getRedisson().getSet(keys[0], StringCodec.INSTANCE);
            return rSet.readAll();
        }
        RSet<String> firstRSet = getRedisson().getSet(keys[0], StringCodec.INSTANCE);
        String[] otherKeys = Arrays.copyOfRange(keys, 1, keys.length);
        return firstRSet.readDiff(otherKeys);
    }

    /**
     * @ignore
     * 模型中使用redis的求交集sinter key 的所有set 的交集
     *
     * @param rs
     * @param keys
     * @return
     */
    public Set<String> sinter(RecordSet rs, String[] keys){
        // Members common to every listed set, e.g. {a,b,c} and {b,c,d} give {b,c}; one key returns
        // that set and no keys an empty set.
        if(keys == null || keys.length == 0){
            return new HashSet<>();
        }
        if(keys.length == 1){
            RSet<String> rSet = getRedisson().getSet(keys[0], StringCodec.INSTANCE);
            return rSet.readAll();
        }
        RSet<String> firstRSet = getRedisson().getSet(keys[0], StringCodec.INSTANCE);
        String[] otherKeys = Arrays.copyOfRange(keys, 1, keys.length);
        return firstRSet.readIntersection(otherKeys);
    }
    
    /**
     * @ignore
     */
    public Set<String> sunion(RecordSet rs, String[] keys){
        // All members of all listed sets, e.g. {a,b} and {b,c} give {a,b,c}; one key returns that
        // set and no keys an empty set.
        if(keys == null || keys.length == 0){
            return new HashSet<>();
        }
        if(keys.length == 1){
            RSet<String> rSet = getRedisson().getSet(keys[0], StringCodec.INSTANCE);
            return rSet.readAll();
        }
        RSet<String> firstRSet = getRedisson().getSet(keys[0], StringCodec.INSTANCE);
        String[] otherKeys = Arrays.copyOfRange(keys, 1, keys.length);
        return firstRSet.readUnion(otherKeys);
    }


    /**
     * 模型中使用redis的sismember
     *
     * @param rs
     * @param key
     * @param member
     * @return
     */
    /**
     * @ignore
     */
    public Boolean sismember(RecordSet rs, String key, String member){
        RSet<String> rSet = getRedisson().getSet(key, StringCodec.INSTANCE);
        // Loads the whole set and tests membership locally, so the cost grows with the set size.
        return rSet.readAll().contains(member);
    }
    
    /**
     * 模型中使用redis的smembers
     *
     * @param rs
     * @param key
     * @return
     */
    /**
     * @ignore
     */
    public Set<String> smembers(RecordSet rs, String key){
        RSet<String> rSet = getRedisson().getSet(key, StringCodec.INSTANCE);
        return rSet.readAll();
    }

    /**
     * @ignore
     * @param rs
     * @param key
     * @param score
     * @param member
     * @return
     */
    public Long saddOne(RecordSet rs, String key, double score, String member){
        // Adds one member with its score, or updates the score of an existing member, then returns
        // the set size read by a separate call.
        RScoredSortedSet<String> rScoredSortedSet = getRedisson().getScoredSortedSet(key, StringCodec.INSTANCE);
        rScoredSortedSet.add(score, member);
        return (long) rScoredSortedSet.size();
    }
    
    /**
     * 模型中使用redis的zadd（有序集合使用此方法，设置score和member）
     *
     * @param rs
     * @param key
     * @param scoreMembers
     * @return
     */
    /**
     * @ignore
     */
    public Long sadd(RecordSet rs, String key, Map<String, Double> scoreMembers){
        // Overload for sorted sets: map keys are members and map values are scores. Returns the
        // size after adding, not the number added.
        RScoredSortedSet<String> rScoredSortedSet = getRedisson().getScoredSortedSet(key, StringCodec.INSTANCE);
        rScoredSortedSet.addAll(scoreMembers);
        return (long) rScoredSortedSet.size();
    }
    
    
    
    /**
     * 模型中使用redis的zrange（设置有序集合的范围）
     * 升序排列
     * @param rs
     * @param key
     * @param startScore
     * @param stopScore
     * @return
     */
    /**
     * @ignore
     */
    public List<String> zrange(RecordSet rs, String key, double startScore, double stopScore){
        // Ascending by score with both bounds inclusive; returns the same result as zrangeByScore.
        RScoredSortedSet<String> rScoredSortedSet = getRedisson().getScoredSortedSet(key, StringCodec.INSTANCE);
        return new ArrayList<>(rScoredSortedSet.valueRange(startScore,true,stopScore,true));
    }

    /**
     * Removes and returns the lowest-scored member, or null for an empty set.
     */
    public String zpopmin(RecordSet rs, String key) {
        RScoredSortedSet<String> rScoredSortedSet = getRedisson().getScoredSortedSet(key, StringCodec.INSTANCE);
        return rScoredSortedSet.pollFirst();
    }

    /**
     * Removes and returns the highest-scored member, or null for an empty set.
     */
    public String zpopmax(RecordSet rs, String key) {
        RScoredSortedSet<String> rScoredSortedSet = getRedisson().getScoredSortedSet(key, StringCodec.INSTANCE);
        return rScoredSortedSet.pollLast();
    }


    /**
     * @ignore
     * @param rs
     * @param key
     * @return
     */
    public String zfirst(RecordSet rs, String key){
        RScoredSortedSet<String> rScoredSortedSet = getRedisson().getScoredSortedSet(key, StringCodec.INSTANCE);
        // Reads the lowest-scored member without removing it; null when empty.
        return rScoredSortedSet.first();
    }

    /**
     * @ignore
     * @param rs
     * @param key
     * @return
     */
    public String zlast(RecordSet rs, String key) {
        RScoredSortedSet<String> rScoredSortedSet = getRedisson().getScoredSortedSet(key, StringCodec.INSTANCE);
        // Reads the highest-scored member without removing it; null when empty.
        return rScoredSortedSet.last();
    }

    /**
     * Reads emptiness, member and score in separate calls, so a concurrent change can pair a
     * member with a missing score. An empty set returns null.
     */
    public Tuple<String, Double> zFirstWithScores(RecordSet rs, String key){
        RScoredSortedSet<String> rScoredSortedSet = getRedisson().getScoredSortedSet(key, StringCodec.INSTANCE);
       if (null == rScoredSortedSet || rScoredSortedSet.isEmpty()) {
           return null;
       }
        return new Tuple<String,Double>(rScoredSortedSet.first(),rScoredSortedSet.getScore(rScoredSortedSet.first()));
    }

    /**
     * @ignore
     */
    public Tuple<String, Double> zLastWithScores(RecordSet rs, String key) {
        // Highest-scored member with its score, read in separate calls; null for an empty set.
        RScoredSortedSet<String> rScoredSortedSet = getRedisson().getScoredSortedSet(key, StringCodec.INSTANCE);
        if (rScoredSortedSet.isEmpty()) {
            return null;
        }
        return new Tuple<String,Double>(rScoredSortedSet.last(),rScoredSortedSet.getScore(rScoredSortedSet.last()));
    }

    /**
     * Ranks, not scores, with both ends inclusive and negative values counted from the end, so 0
     * and -1 return every member as member/score pairs.
     */
    public List<Tuple<String, Double>> zrangeWithScores(RecordSet rs, String key, int startIndex, int stopIndex) {
        RScoredSortedSet<String> rScoredSortedSet = getRedisson().getScoredSortedSet(key, StringCodec.INSTANCE);
        return rScoredSortedSet.entryRange(startIndex, stopIndex).stream().map(e-> new Tuple<>(e.getValue(), e.getScore())).collect(Collectors.toList());
    }

    
    /**
     * 模型中使用redis的zrangeByScore（通过score设置范围）
     * 升序排列
     * @param rs
     * @param key
     * @param startScore
     * @param stopScore
     * @return
     */
    /**
     * @ignore
     */
    public List<String> zrangeByScore(RecordSet rs, String key, double startScore, double stopScore) {
        RScoredSortedSet<String> rScoredSortedSet = getRedisson().getScoredSortedSet(key, StringCodec.INSTANCE);
        return new ArrayList<>(rScoredSortedSet.valueRange(startScore,true,stopScore,true));
    }

    /**
     * @ignore
     * @param rs
     * @param key
     * @param startIndex
     * @param stopIndex
     * @return
     */
    public long zremrangeByScore(RecordSet rs, String key, int startIndex, int stopIndex) {
        // The two int arguments are used as score bounds, both inclusive: 10 and 20 remove every
        // member scored 10 through 20. Returns how many were removed.
        RScoredSortedSet<String> rScoredSortedSet = getRedisson().getScoredSortedSet(key, StringCodec.INSTANCE);
        return rScoredSortedSet.removeRangeByScore(startIndex, true, stopIndex, true);
    }

    public List<String> zrevrange(RecordSet rs, String key, double startScore, double stopScore){
        RScoredSortedSet<String> rScoredSortedSet = getRedisson().getScoredSortedSet(key, StringCodec.INSTANCE);
        // Members whose scores lie in the inclusive range, highest score first.
        return new ArrayList<>(rScoredSortedSet.valueRangeReversed(startScore, true, stopScore, true));
    }
    
    /**
     * 模型中使用redis的zrevrange（设置有序集合的范围,根据score值的大小逆序）
     * 降序排列
     * @param rs
     * @param key
     * @param startScore
     * @param stopScore
     * @return
     */
    /**
     * @ignore
     */
    public List<String> zrevrangeByScore(RecordSet rs, String key, double startScore, double stopScore){
        RScoredSortedSet<String> rScoredSortedSet = getRedisson().getScoredSortedSet(key, StringCodec.INSTANCE);
        return new ArrayList<>(rScoredSortedSet.valueRangeReversed(startScore,true,stopScore,true));
    }


    /**
     * @ignore
     */
    public List<Tuple<String, Double>> zrevrangeWithScores(RecordSet rs, String key, int startIndex, int stopIndex){
        // Like zrangeWithScores, but ranks are counted from the highest score.
        RScoredSortedSet<String> rScoredSortedSet = getRedisson().getScoredSortedSet(key, StringCodec.INSTANCE);
        return rScoredSortedSet.entryRangeReversed(startIndex, stopIndex).stream().map(e-> new Tuple<>(e.getValue(), e.getScore())).collect(Collectors.toList());
    }


    /**
     * 模型中使用redis的zcard（返回有序集合的基数）
     *
     * @param rs
     * @param key
     * @return
     */
    /**
     * @ignore
     */
    public Long zcard(RecordSet rs, String key){
        RScoredSortedSet<String> rScoredSortedSet = getRedisson().getScoredSortedSet(key, StringCodec.INSTANCE);
        return (long) rScoredSortedSet.size();
    }

    
    /**
     * 模型中使用redis的zcount（计算出有序集合在指定区间中的members数）
     *
     * @param rs
     * @param key
     * @param startScore
     * @param stopScore
     * @return
     */
    /**
     * @ignore
     */
    public Long zcount(RecordSet rs, String key, double startScore, double stopScore){
        RScoredSortedSet<String> rScoredSortedSet = getRedisson().getScoredSortedSet(key, StringCodec.INSTANCE);
        // Both score bounds are inclusive.
        return (long) rScoredSortedSet.count(startScore, true, stopScore, true);
    }
    
    /**
     * 模型中使用redis的zrank（获取有序集合排名值）
     *
     * @param rs
     * @param key
     * @param member
     * @return
     */
    /**
     * @ignore
     */
    public Long zrank(RecordSet rs, String key, String member) {
        // Ascending rank starting at 0. A missing member makes rank return null, and casting that
        // null to long throws, so the catch turns it into null, as it does any Redis error.
        try {
            RScoredSortedSet<String> rScoredSortedSet = getRedisson().getScoredSortedSet(key, StringCodec.INSTANCE);
            return (long) rScoredSortedSet.rank(member);
        } catch (Exception e) {
            return null;
        }
    }
    
    /**
     * @ignore
     * 模型中使用redis的zrem（移除有序集合的一个或多个成员）
     *
     * @param rs
     * @param key
     * @param members
     * @return
     */
    public Long zrem(RecordSet rs, String key, String[] members){
        RScoredSortedSet<String> rScoredSortedSet = getRedisson().getScoredSortedSet(key, StringCodec.INSTANCE);
        // Same counting rule as srem: the full array length when anything was removed, else 0.
        return rScoredSortedSet.removeAll(Arrays.asList(members)) ? members.length : 0L;
    }
    
    /**
     * 模型中使用redis的zrevrank（获取有序集合逆序排名值）
     *
     * @param rs
     * @param key
     * @param member
     * @return
     */
    /**
     * @ignore
     */
    public Long zrevrank(RecordSet rs, String key, String member){
        RScoredSortedSet<String> rScoredSortedSet = getRedisson().getScoredSortedSet(key, StringCodec.INSTANCE);
        // Rank counted from the highest score, starting at 0; null when the member is missing.
        Integer rank = rScoredSortedSet.revRank(member);
        return rank == null ? null : rank.longValue();
    }
    
    /**
     * 模型中使用redis的zscore（获取有序集合的score值）
     *
     * @param rs
     * @param key
     * @param member
     * @return
     */
    /**
     * @ignore
     */
    public Double zscore(RecordSet rs, String key, String member){
        RScoredSortedSet<String> rScoredSortedSet = getRedisson().getScoredSortedSet(key, StringCodec.INSTANCE);
        // Null when the member is missing.
        return rScoredSortedSet.getScore(member);
    }

    
    /**
     * @ignore
     * @param rs
     * @param kLockKey
     * @param expireTime 单位：毫秒
     * @return
     */
    public Boolean tryGetLockV2(RecordSet rs, String kLockKey, int expireTime){
        // Tries once without waiting, with the lock expiring after expireTime milliseconds.
        return tryGetLockV3(rs, kLockKey, 0, expireTime);
    }
    
    
    /***
     * @ignore
     */
    public Boolean tryGetLockV3(RecordSet rs, String kLockKey, int waitTime, int expireTime){
        // Waits up to waitTime ms and holds the lock for expireTime ms. A Redisson lock belongs to
        // the thread that took it, so releaseLock must run on that thread. An interrupt or Redis
        // error is logged and returns false.
        try {
            RLock rLock = getRedisson().getLock(kLockKey);
            return rLock.tryLock(waitTime, expireTime, TimeUnit.MILLISECONDS);
        } catch (Exception e) {
            logger.error("获取分布式锁异常",e);
        }
        return false;
    }

    /**
     * @ignore
     * @param rs
     * @param kLockKey
     * @return
     */
    public boolean releaseLock(RecordSet rs, String kLockKey) {
        try {
            RLock rLock = getRedisson().getLock(kLockKey);
            // Unlocking from a thread that does not hold the lock throws; the exception is logged
            // and false is returned.
            rLock.unlock();
            return true;
        } catch (Exception e) {
            logger.error("释放分布式锁异常", e);
        }
        return false;
    }

    /**
     * A lock held under the value requestId, which only releaseLock with the same value removes.
     * @param expireTime 单位：毫秒
     */
    public Boolean tryGetLock(RecordSet rs, String lockKey, String requestId, int expireTime) {
        try {
            // Sets the key only if it is absent, holding requestId as a plain string that expires
            // after expireTime ms even if never released. This is a separate key from the
            // RLock-based methods, so the two lock styles do not exclude each other.
            return getRedisson().getBucket(lockKey, StringCodec.INSTANCE).setIfAbsent(requestId, Duration.ofMillis(expireTime));
        } catch (Exception e) {
            logger.error("获取分布式锁异常", e);
        }
        return false;
    }

    /** Removes the lock only while it still holds requestId. */
    public boolean releaseLock(RecordSet rs, String lockKey, String requestId) {
        try {
            // Comparing with requestId and setting null happen as one atomic step, which deletes
            // the key only while it still holds that value; it returns false when another holder's
            // value or no key is found.
            return getRedisson().getBucket(lockKey, StringCodec.INSTANCE).compareAndSet(requestId, null);
        } catch (Exception e) {
            logger.error("释放分布式锁异常", e);
        }
        return false;
    }

    public void publish(RecordSet rs, String channel, String message){
        // A blank channel or message is dropped without any error.
        if(StringUtils.isBlank(channel) || StringUtils.isBlank(message)){
            return;
        }
        RTopic rTopic = getRedisson().getTopic(channel, StringCodec.INSTANCE);
        rTopic.publish(message);
    }

    /**
     * @ignore
     * 批量发布redis通道消息
     * @param rs
     * @param channel
     * @param messages
     */
    public void publishBatch(RecordSet rs, String channel, List<String> messages){
        // Sends all messages to one channel in a single batch; a failure is logged and not
        // rethrown, and nothing reports which messages were delivered.
        if(StringUtils.isBlank(channel) || CollectionUtils.isEmpty(messages)){
            return;
        }
        try {
            RBatch rBatch = getRedisson().createBatch();
            RTopicAsync rTopicAsync = rBatch.getTopic(channel, StringCodec.INSTANCE);
            for (String message : messages) {
                rTopicAsync.publishAsync(message);
            }
            rBatch.execute();
        } catch (Exception e) {
            logger.error("redis-->执行publishBatch发生异常, channel: {}, messages: {}",channel,messages,e);
        }
    }

    /**
     * Adds a listener per channel to the shared client; listeners are never removed, so calling
     * twice for a channel delivers each message twice. The callback method receives the channel
     * name and the message text as two string arguments, and empty inputs return without
     * subscribing.
     */
    public void subscribe(RecordSet rs, List<String> channels, String callBackModel, String callBackMethod){
        if(CollectionUtils.isEmpty(channels) || StringUtils.isEmpty(callBackModel) || StringUtils.isEmpty(callBackMethod)){
            return;
        }
        for (String channel : channels) {
            RTopic rTopic = getRedisson().getTopic(channel, StringCodec.INSTANCE);
            rTopic.addListener(String.class, new MessageListener<String>() {
                @Override
                public void onMessage(CharSequence channel, String message) {  //监听器处理
                    try {
                        // Each message runs on a Redisson thread with its own meta derived from
                        // the subscriber's RecordSet, which is closed after the callback, also
                        // when the callback throws; the exception is only logged.
                        Meta meta = rs.getMeta().createNewMeta();
                        BaseContextHandler.setMeta(meta);
                        try {
                            meta.get(callBackModel).call(callBackMethod, channel.toString(), message);
                        } finally {
                            ModelDataAccessFactory.getDataAccess(ModelTypeEnum.Buss).close(meta);
                        }
                    } catch (Exception e) {
                        logger.error("redis-->执行subscribe发生异常, channel: {}, callBackModel: {}, callBackMethod: {}, message: {}",channel,callBackModel,callBackMethod,message,e);
                    }
                }
            });
        }
    }

    /**
     * The channel bytes are turned into a name with the platform default charset, while the
     * message is sent as raw bytes through ByteArrayCodec.
     */
    public void publish_binary(RecordSet rs, byte[] channel, byte[] message){
        if(channel == null || channel.length == 0
                || message == null || message.length == 0) {
            return;
        }
        RTopic rTopic = getRedisson().getTopic(new String(channel), ByteArrayCodec.INSTANCE);
        rTopic.publish(message);
    }

    /**
     * Like subscribe for byte payloads, but with no argument checks; the channel name is built
     * with the platform default charset.
     */
    public void subscribe_binary(RecordSet rs, byte[] channel, String callBackModel, String callBackMethod) {
        RTopic rTopic = getRedisson().getTopic(new String(channel), ByteArrayCodec.INSTANCE);
        rTopic.addListener(byte[].class, new MessageListener<byte[]>() { //创建监听器
            @Override
            public void onMessage(CharSequence channel, byte[] message) {  //监听器处理
                try {
                    Meta meta = rs.getMeta().createNewMeta();
                    BaseContextHandler.setMeta(meta);
                    try {
                        // The callback receives the channel as bytes, encoded again with the
                        // default charset, and the raw message bytes.
                        meta.get(callBackModel).call(callBackMethod, channel.toString().getBytes(), message);
                    } finally {
                        ModelDataAccessFactory.getDataAccess(ModelTypeEnum.Buss).close(meta);
                    }
                } catch (Exception e) {
                    logger.error("redis-->执行subscribe_binary发生异常, channel: {}, callBackModel: {}, callBackMethod: {}, message: {}",channel,callBackModel,callBackMethod,message,e);
                }
            }
        });
    }

    /***
     * @ignore
     */
    public synchronized RedissonClient getRedissonByDb(Integer db) {
        // Builds a separate client for the given database on every call, with no caching; the
        // caller must shut it down, as transfer does. Cluster mode ignores db. Any failure is
        // logged and returns null.
        Config config;
        try {
            config = new Config();
            String mode = ConfigUtils.getOrDefault("redis.mode", RedisModeEnum.SINGLE.getValue());
            try {
                if (RedisModeEnum.SINGLE.getValue().equals(mode)) {
                    config = singleConfig(db);
                } else if (RedisModeEnum.SENTINEL.getValue().equals(mode)) {
                    config = sentinelConfig(db);
                } else if (RedisModeEnum.CLUSTER.getValue().equals(mode)) {
                    config = clusterConfig();
                }
            } catch (Exception e) {
                logger.error("redis初始化读取配置异常", e);
                throw new ValidationException("redis初始化读取配置异常", e);
            }
            return Redisson.create(config);
        } catch (Exception ex) {
            logger.error("=====================================redis无法连接=======================================");
            logger.error("redis-->连接异常，请检测配置，异常信息：",ex);
            return null;
        }
    }

    /**
     * Copies every key of sourceDb into targetDb by type: strings overwrite, hashes, sets and
     * sorted sets are merged into what the target already holds, and lists are appended. Positive
     * timeouts are copied in milliseconds, and other types are skipped. Cluster mode is refused,
     * and both temporary clients are shut down in finally, also after a failure.
     */
    @MethodService(description = "迁移Redis数据")
    public void transfer(RecordSet rs, int sourceDb, int targetDb) throws Exception {
        String mode = ConfigUtils.getOrDefault("redis.mode", RedisModeEnum.SINGLE.getValue());
        if (RedisModeEnum.CLUSTER.getValue().equals(mode)) {
            throw new AppException("集群模式不支持迁移操作，请使用单机或哨兵模式");
        }
        RedissonClient sourceClient = null;
        RedissonClient targetClient = null;
        try {
            sourceClient = getRedissonByDb(sourceDb);
            targetClient = getRedissonByDb(targetDb);
            for (String key : sourceClient.getKeys().getKeys()) {
                RType rType = sourceClient.getKeys().getType(key);
                // The timeout is read before the copy: -1 means none and -2 means the key vanished
                // after listing, so only values above 0 are applied to the target.
                Long expireTime = sourceClient.getBucket(key).remainTimeToLive();
                switch (rType) {
                    case OBJECT:
                        RBucket<Object> sourceBucket = sourceClient.getBucket(key, StringCodec.INSTANCE);
                        Object value = sourceBucket.get();
                        // 目标端以字符串编码写入
                        RBucket<Object> targetBucket = targetClient.getBucket(key, StringCodec.INSTANCE);
                        targetBucket.set(value);
                        if (expireTime > 0) {
                            targetBucket.expire(expireTime, TimeUnit.MILLISECONDS);
                        }
                        break;

                    case MAP:
                        Map<Object, Object> map = sourceClient.getMap(key, StringCodec.INSTANCE).readAllMap();
                        targetClient.getMap(key, StringCodec.INSTANCE).putAll(map);
                        if (expireTime > 0) {
                            targetClient.getKeys().expire(key, expireTime, TimeUnit.MILLISECONDS);
                        }
                        break;

                    case LIST:
                        List<Object> valueList = sourceClient.getList(key, StringCodec.INSTANCE).readAll();
                        // The target list has no explicit codec, so the client-wide string codec
                        // from the config applies, the same encoding the source list is read with.
                        targetClient.getList(key).addAll(valueList);
                        if (expireTime > 0) {
                            targetClient.getKeys().expire(key, expireTime, TimeUnit.MILLISECONDS);
                        }
                        break;

                    case SET:
                        Set<Object> valueSet = sourceClient.getSet(key, StringCodec.INSTANCE).readAll();
                        targetClient.getSet(key).addAll(valueSet);
                        if (expireTime > 0) {
                            targetClient.getKeys().expire(key, expireTime, TimeUnit.MILLISECONDS);
                        }
                        break;

                    case ZSET:
                        // Reads every member with its score over an unbounded score range, then
                        // rebuilds a member-to-score map for a single addAll on the target.
                        Set<ScoredEntry<Object>> entries = new HashSet<>(sourceClient.getScoredSortedSet(key, StringCodec.INSTANCE).entryRange(Double.NEGATIVE_INFINITY, false, Double.POSITIVE_INFINITY, false));
                        Map<Object, Double> scoredMap = new HashMap<>();
                        for (ScoredEntry<Object> entry : entries) {
                            scoredMap.put(entry.getValue(), entry.getScore());
                        }
                        targetClient.getScoredSortedSet(key).addAll(scoredMap);
                        if (expireTime > 0) {
                            targetClient.getKeys().expire(key, expireTime, TimeUnit.MILLISECONDS);
                        }
                        break;

                    default:
                        break;
                }
            }
        } finally {
            closeQuietly(sourceClient);
            closeQuietly(targetClient);
        }
    }

    /**
     * 调用 Redis 的time时间
     */
    public Long getRedisTimeSeconds(RecordSet rs) {
        // Uses the Redis server clock, not the local one: TIME returns seconds and microseconds,
        // and the script returns only the seconds. A null or non-numeric result is wrapped in
        // AppException.
        try {
            // Lua 脚本获取时间
            String luaScript = "local t = redis.call('time'); return t[1]";
            Object result = getRedisson().getScript().eval(RScript.Mode.READ_ONLY, luaScript,
                    RScript.ReturnType.VALUE, Collections.emptyList());
            if (result == null) {
                throw new AppException("获取Redis时间失败");
            }
            return Long.valueOf(result.toString());
        } catch (Exception e) {
            throw new AppException("获取Redis时间失败", e);
        }
    }

    /**
     * Shuts down a temporary client and only logs a shutdown failure, so closing the second client
     * in transfer still runs after the first one fails.
     */
    private void closeQuietly(RedissonClient client) {
        if (client != null) {
            try {
                client.shutdown();
            } catch (Exception e) {
                logger.error("关闭Redis连接池异常", e);
            }
        }
    }


}
