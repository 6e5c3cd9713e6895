/*
 * Exposes Redis commands as service methods of a data model, all backed by one Jedis connection
 * pool that the constructor builds from configuration and keeps in a static field shared by every
 * instance. Each command method borrows a connection, runs one command, a scan loop or a pipeline,
 * and hands the connection back. Any exception is logged and turned into a fixed fallback value
 * such as false, 0, "0", -1 or null instead of being thrown. The RecordSet parameter is read only
 * by the two subscribe methods, which take its Meta to run a named callback model method for each
 * received message. A constructor must first have built the pool with a non-blank host; until then
 * every command falls into its catch block.
 */
package com.lanrilor.iiot.apps.redis.model;

import com.alibaba.fastjson.JSON;
import com.lanrilor.snest.engine.container.Meta;
import com.lanrilor.snest.engine.context.BaseContextHandler;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.data.access.ModelDataAccessFactory;
import com.lanrilor.snest.engine.data.access.ModelTypeEnum;
import com.lanrilor.snest.engine.utils.ConfigUtils;
import com.lanrilor.snest.engine.utils.Tuple;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.SDK;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import redis.clients.jedis.BinaryJedisPubSub;
import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.JedisPoolConfig;
import redis.clients.jedis.JedisPubSub;
import redis.clients.jedis.Pipeline;
import redis.clients.jedis.Response;
import redis.clients.jedis.args.ListPosition;
import redis.clients.jedis.params.ScanParams;
import redis.clients.jedis.params.SetParams;
import redis.clients.jedis.resps.ScanResult;

/**
 * Registered as a data model named redis_utils. Only del, exists, setString and getString carry
 * method-service annotations; the other public methods are plain methods of the model.
 */
@SDK.Model(name = "redis_utils", type = SDK.Model.ModelType.Data, displayName = "Redis模型", description = "参考 https://www.runoob.com/redis/redis-commands.html")
public class RedisUtils extends Model {

    private static final Logger logger = LoggerFactory.getLogger(RedisUtils.class);

    /**
     * One pool for the whole process, assigned only by the constructor. It stays null until a
     * constructor runs with a non-blank host, and each later construction that gets that far
     * replaces it. While it is null, every getResource call throws NullPointerException, which
     * each method catches, logs and turns into its fallback value.
     */
    static JedisPool redis_pool = null;

    public RedisUtils() {
        // Declared outside the try so the catch can log which settings were used. It stays null
        // when parsing fails before the string is formatted, for example when redis.port is not a
        // number.
        String connectStr = null;
        try {
            // A blank host skips all setup and leaves the pool as it was, which is null on the
            // first construction; only an error line is logged.
            String host = ConfigUtils.get("redis.host");
            if (StringUtils.isBlank(host)) {
                logger.error("设备服务-->redis.host不能为空值");
            } else {
                // Objects.toString turns a null lookup into the default text before parsing, so a
                // missing redis.port gives "6379" and then 6379. A value that is present but not
                // numeric throws NumberFormatException, which the catch below logs.
                int port = Integer.parseInt(Objects.toString(ConfigUtils.get("redis.port"), "6379"));
                String password = ConfigUtils.get("redis.password");
                // max_total caps how many connections can be borrowed at once (8 by default). When
                // all are out, a borrower waits up to max_wait_millis (5000 ms by default) before
                // getResource fails.
                int max_total = Integer.parseInt(Objects.toString(ConfigUtils.get("redis.max_total"), "8"));
                int max_idle = Integer.parseInt(Objects.toString(ConfigUtils.get("redis.max_idle"), "8"));
                int min_idle = Integer.parseInt(Objects.toString(ConfigUtils.get("redis.min_idle"), "0"));
                long max_wait_millis = Long.parseLong(Objects.toString(ConfigUtils.get("redis.max_wait_millis"), "5000"));
                // connection_timeout bounds opening the socket and so_timeout bounds waiting for a
                // reply; both default to 2000 ms.
                int connection_timeout = Integer.parseInt(Objects.toString(ConfigUtils.get("redis.connection_timeout"), "2000"));
                int so_timeout = Integer.parseInt(Objects.toString(ConfigUtils.get("redis.so_timeout"), "2000"));
                // the password is masked so that it never reaches the log
                connectStr = String.format(
                        "host=%s,port=%s,redis_password=%s,max_total=%s,max_idle=%s,min_idle=%s,max_wait_millis=%s,connection_timeout=%s,so_timeout=%s",
                        host, port, StringUtils.isEmpty(password) ? password : "******", max_total, max_idle, min_idle,
                        max_wait_millis, connection_timeout, so_timeout);
                // Jedis连接池配置
                JedisPoolConfig jedisPoolConfig = new JedisPoolConfig();
                jedisPoolConfig.setMaxTotal(max_total);
                jedisPoolConfig.setMaxIdle(max_idle);
                jedisPoolConfig.setMinIdle(min_idle);
                jedisPoolConfig.setMaxWait(Duration.ofMillis(max_wait_millis));
                jedisPoolConfig.setTestOnBorrow(true); // 确保连接池返回的连接是可用的
                // The arguments after the password select database 0, no client name and no SSL.
                redis_pool = new JedisPool(jedisPoolConfig, host, port, connection_timeout, so_timeout, password, 0, null, false);
                // Borrowing one connection and returning it at once proves at startup that the
                // server is reachable and the credentials are accepted. If this throws, the catch
                // logs it, but the pool assigned on the line above stays in place, so later calls
                // try to connect again on their own.
                Jedis jedis = redis_pool.getResource();
                if (jedis != null) {
                    // close() on a pooled Jedis returns it to the pool rather than dropping the
                    // socket.
                    jedis.close();
                }
            }
        } catch (Exception ex) {
            // Errors are only logged and the constructor never throws, so a model instance exists
            // even when Redis is unreachable.
            logger.error("=====================================redis无法连接=======================================");
            logger.error("redis-->连接异常，请检测配置【{}】，异常信息：{}", connectStr, ex.toString());
        }
    }

    /**
     * Deletes every given key with one DEL and returns how many existed, e.g. keys {a, b, c} with
     * only a present gives 1. A failure returns 0.
     */
    @SDK.MethodService(name = "del", description = "删除key")
    public Long del(RecordSet rs, String[] keys) {
        // Starts as null so the catch and finally blocks can tell whether a connection was
        // actually borrowed. Every method below follows the same borrow, catch and finally
        // pattern.
        Jedis jedis = null;
        try {
            // With a null pool this throws before jedis is set, so the catch finds nothing to
            // close.
            jedis = redis_pool.getResource();
            return jedis.del(keys);
        } catch (Exception e) {
            // On failure the connection is closed here and nulled, so the finally block skips it
            // and close runs only once on the same object.
            if (null != jedis) {
                jedis.close();
                jedis = null;
            }
            logger.error("redis异常del，keys:{}", keys, e);
        } finally {
            // On the success path this finally block returns the connection to the pool. The
            // return value was computed before it runs, so closing does not change what the caller
            // gets.
            if (null != redis_pool && null != jedis) {
                jedis.close();
            }
        }
        // Reached only after a caught failure.
        return 0L;
    }

    /**
     * Checks one key. A failure returns false, the same answer as for a missing key.
     */
    @SDK.MethodService(name = "exists", description = "判断key存在与否")
    public Boolean exists(RecordSet rs, String key) {
        Jedis jedis = null;
        try {
            jedis = redis_pool.getResource();
            return jedis.exists(key);
        } catch (Exception e) {
            if (null != jedis) {
                jedis.close();
                jedis = null;
            }
            logger.error("redis异常exists，key:{}", key, e);
        } finally {
            if (null != redis_pool && null != jedis) {
                jedis.close();
            }
        }
        return false;
    }

    public Boolean expire(RecordSet rs, String key, long seconds) {
        Jedis jedis = null;
        try {
            jedis = redis_pool.getResource();
            // Redis replies 1 when the timeout was set and 0 when the key does not exist, so a
            // missing key gives false here.
            return jedis.expire(key, seconds) == 1L;
        } catch (Exception e) {
            if (null != jedis) {
                jedis.close();
                jedis = null;
            }
            logger.error("redis异常expire，key:{}, seconds:{}", key, seconds, e);
        } finally {
            if (null != redis_pool && null != jedis) {
                jedis.close();
            }
        }
        return false;
    }

    public Boolean pexpireAt(RecordSet rs, String key, long ts) {
        Jedis jedis = null;
        try {
            jedis = redis_pool.getResource();
            // ts is an absolute Unix time in milliseconds, e.g. the current time plus 60000 makes
            // the key expire a minute later. The reply is mapped to a Boolean the same way as in
            // expire.
            return jedis.pexpireAt(key, ts) == 1L;
        } catch (Exception e) {
            if (null != jedis) {
                jedis.close();
                jedis = null;
            }
            logger.error("redis异常pexpireAt，key:{}, ts:{}", key, ts, e);
        } finally {
            if (null != redis_pool && null != jedis) {
                jedis.close();
            }
        }
        return false;
    }

    /**
     * KEYS returns every matching name in one reply. The result is an empty set when nothing
     * matches and null only after a failure.
     */
    public Set<String> keys(RecordSet rs, String pattern) {
        Jedis jedis = null;
        try {
            jedis = redis_pool.getResource();
            return jedis.keys(pattern);
        } catch (Exception e) {
            if (null != jedis) {
                jedis.close();
                jedis = null;
            }
            logger.error("redis异常keys，pattern:{}", pattern, e);
        } finally {
            if (null != redis_pool && null != jedis) {
                jedis.close();
            }
        }
        return null;
    }

    /**
     * Walks the keyspace with SCAN instead of KEYS and collects every page until the server hands
     * back cursor 0.
     */
    public Set<String> scan(RecordSet rs, String pattern) {
        Jedis jedis = null;
        try {
            jedis = redis_pool.getResource();
            // Cursor 0 tells the server to start a new iteration.
            int scanCursor = 0;
            Set<String> results = new HashSet<>();
            ScanParams params = new ScanParams();
            params.match(pattern);
            // COUNT is a hint for how much work each call does, not a cap on results; a page can
            // hold more or fewer keys than 10000.
            params.count(10000);
            // The do-while issues the first call with cursor 0 and stops once the returned cursor
            // is 0 again. For example, 0 returns "1536", the next call with 1536 returns "0", and
            // the loop ends after two pages.
            do {
                ScanResult<String> scanResult = jedis.scan(String.valueOf(scanCursor), params);
                scanCursor = Integer.parseInt(scanResult.getCursor());
                // A key can show up in more than one page; the HashSet keeps a single copy.
                results.addAll(scanResult.getResult());
            } while (scanCursor > 0);
            return results;
        } catch (Exception e) {
            if (null != jedis) {
                jedis.close();
                jedis = null;
            }
            logger.error("redis异常scan，pattern:{}", pattern, e);
        } finally {
            if (null != redis_pool && null != jedis) {
                jedis.close();
            }
        }
        return null;
    }

    /**
     * PERSIST replies 1 only when a timeout was removed. A missing key and a key with no timeout
     * both give 0, and so false.
     */
    public Boolean persist(RecordSet rs, String key) {
        Jedis jedis = null;
        try {
            jedis = redis_pool.getResource();
            return jedis.persist(key) == 1L;
        } catch (Exception e) {
            if (null != jedis) {
                jedis.close();
                jedis = null;
            }
            logger.error("redis异常persist，key:{}", key, e);
        } finally {
            if (null != redis_pool && null != jedis) {
                jedis.close();
            }
        }
        return false;
    }

    public Long pttl(RecordSet rs, String key) {
        Jedis jedis = null;
        try {
            jedis = redis_pool.getResource();
            // Remaining lifetime in milliseconds. Redis replies -2 for a missing key and -1 for a
            // key without a timeout; this method returns 0 after a failure.
            return jedis.pttl(key);
        } catch (Exception e) {
            if (null != jedis) {
                jedis.close();
                jedis = null;
            }
            logger.error("redis异常pttl，key:{}", key, e);
        } finally {
            if (null != redis_pool && null != jedis) {
                jedis.close();
            }
        }
        return 0L;
    }

    public Long ttl(RecordSet rs, String key) {
        Jedis jedis = null;
        try {
            jedis = redis_pool.getResource();
            // Same as pttl but in seconds, with the same -2 and -1 replies.
            return jedis.ttl(key);
        } catch (Exception e) {
            if (null != jedis) {
                jedis.close();
                jedis = null;
            }
            logger.error("redis异常ttl，key:{}", key, e);
        } finally {
            if (null != redis_pool && null != jedis) {
                jedis.close();
            }
        }
        return 0L;
    }

    /**
     * A null value is stored as the empty string. When expire is greater than 0 the key is written
     * with SETEX and that many seconds of lifetime, e.g. 30 gives a 30-second key; 0 or a negative
     * value writes it with plain SET and no timeout.
     */
    @SDK.MethodService(name = "setString", description = "根据键设置值")
    public String setString(RecordSet rs, String key, String value, Long expire) {
        Jedis jedis = null;
        value = value == null ? "" : value;
        try {
            jedis = redis_pool.getResource();
            // Unboxing a null expire throws here, inside the try, so the call ends in the catch
            // and returns "0".
            if (expire > 0L) {
                return jedis.setex(key, expire, value);
            } else {
                return jedis.set(key, value);
            }
        } catch (Exception e) {
            if (null != jedis) {
                jedis.close();
                jedis = null;
            }
            logger.error("redis异常setString，key:{}", key, e);
        } finally {
            if (null != redis_pool && null != jedis) {
                jedis.close();
            }
        }
        // "0" on failure differs from the "OK" reply of a successful SET or SETEX.
        return "0";
    }

    //自增
    public Long incr(RecordSet rs, String key) {
        Jedis jedis = null;
        try {
            jedis = redis_pool.getResource();
            // A missing key counts as 0, so the first call returns 1. A value that is not an
            // integer makes the server reply with an error, which ends in the catch and returns
            // null.
            return jedis.incr(key);
        } catch (Exception e) {
            if (null != jedis) {
                jedis.close();
                jedis = null;
            }
            logger.error("redis异常incr，key:{}", key, e);
        } finally {
            if (null != redis_pool && null != jedis) {
                jedis.close();
            }
        }
        return null;
    }

    //自增Int型数字
    public Long incrBy(RecordSet rs, String key, long increment) {
        Jedis jedis = null;
        try {
            jedis = redis_pool.getResource();
            // The increment may be negative, e.g. a stored "10" with increment -3 becomes 7 and 7
            // is returned.
            return jedis.incrBy(key, increment);
        } catch (Exception e) {
            if (null != jedis) {
                jedis.close();
                jedis = null;
            }
            logger.error("redis异常incrBy，key:{}", key, e);
        } finally {
            if (null != redis_pool && null != jedis) {
                jedis.close();
            }
        }
        return null;
    }

    //自增Float型数据增量
    public Double incrByFloat(RecordSet rs, String key, double increment) {
        Jedis jedis = null;
        try {
            jedis = redis_pool.getResource();
            // Adds a floating-point increment, e.g. "10.5" plus 0.25 stores and returns 10.75. A
            // failure returns null.
            return jedis.incrByFloat(key, increment);
        } catch (Exception e) {
            if (null != jedis) {
                jedis.close();
                jedis = null;
            }
            logger.error("redis异常incrByFloat，key:{},increment:{}", key, increment, e);
        } finally {
            if (null != redis_pool && null != jedis) {
                jedis.close();
            }
        }
        return null;
    }

    /**
     * The array alternates key and value, e.g. {"a","1","b","2"} sets a to 1 and b to 2 in one
     * MSET. The reply is "OK", and "0" is returned on failure.
     */
    public String msetString(RecordSet rs, String[] keysvalues) {
        Jedis jedis = null;
        try {
            jedis = redis_pool.getResource();
            return jedis.mset(keysvalues);
        } catch (Exception e) {
            if (null != jedis) {
                jedis.close();
                jedis = null;
            }
            logger.error("redis异常msetString，key:{}", keysvalues, e);
        } finally {
            if (null != redis_pool && null != jedis) {
                jedis.close();
            }
        }
        return "0";
    }

    @SDK.MethodService(name = "getString", description = "根据键获取值")
    public String getString(RecordSet rs, String key) {
        Jedis jedis = null;
        // Declared before the try so a single return after the finally block serves both the
        // success and the failure path. It stays null both for a missing key and after a failure.
        String value = null;
        try {
            jedis = redis_pool.getResource();
            value = jedis.get(key);
        } catch (Exception e) {
            if (null != jedis) {
                jedis.close();
                jedis = null;
            }
            logger.error("redis异常getString，key:{}", key, e);
        } finally {
            if (null != redis_pool && null != jedis) {
                jedis.close();
            }
        }
        return value;
    }

    public List<String> mgetString(RecordSet rs, String[] keys) {
        Jedis jedis = null;
        try {
            jedis = redis_pool.getResource();
            // The list has one entry per requested key, in the same order, with null for each key
            // that does not exist.
            return jedis.mget(keys);
        } catch (Exception e) {
            if (null != jedis) {
                jedis.close();
                jedis = null;
            }
            logger.error("redis异常mgetString，key:{}", keys, e);
        } finally {
            if (null != redis_pool && null != jedis) {
                jedis.close();
            }
        }
        return null;
    }

    public Long hset(RecordSet rs, String key, String field, String value) {
        Jedis jedis = null;
        // Null is stored as the empty string so HSET always gets a value.
        value = value == null ? "" : value;
        try {
            jedis = redis_pool.getResource();
            // Redis replies 1 when the field is new and 0 when an existing field was overwritten.
            return jedis.hset(key, field, value);
        } catch (Exception e) {
            if (null != jedis) {
                jedis.close();
                jedis = null;
            }
            logger.error("redis异常hset，key:{}", field, e);
        } finally {
            if (null != redis_pool && null != jedis) {
                jedis.close();
            }
        }
        return 0L;
    }

    public Long hsetObject(RecordSet rs, String key, String field, Object value) {
        Jedis jedis = null;
        try {
            jedis = redis_pool.getResource();
            String temp = "";
            if (null != value) {
                // The value is serialized with fastjson, e.g. a map holding a=1 is stored as the
                // text {"a":1}; a null value is stored as the empty string.
                temp = JSON.toJSONString(value);
            }
            return jedis.hset(key, field, temp);
        } catch (Exception e) {
            if (null != jedis) {
                jedis.close();
                jedis = null;
            }
            logger.error("redis异常hsetObject，key:{}, field:{}, value:{}", key, field, value, e);
        } finally {
            if (null != redis_pool && null != jedis) {
                jedis.close();
            }
        }
        return 0L;
    }

    public Boolean hmset(RecordSet rs, String key, Map<String, String> hash) {
        // HMSET needs at least one field, so a null or empty map returns false at once without
        // borrowing a connection.
        if (hash == null || hash.size() == 0) {
            return false;
        }
        Jedis jedis = null;
        try {
            jedis = redis_pool.getResource();
            // True only when the server replies "OK".
            return "OK".equals(jedis.hmset(key, hash));
        } catch (Exception e) {
            if (null != jedis) {
                jedis.close();
                jedis = null;
            }
            logger.error("redis异常hmset，key:{}, hash:{}", key, hash, e);
        } finally {
            if (null != redis_pool && null != jedis) {
                jedis.close();
            }
        }
        return false;
    }

    /**
     * Writes several hashes in one round trip: each outer entry becomes one HMSET on its key. A
     * null or empty outer map returns false without a connection.
     */
    public Boolean hmsetAll(RecordSet rs, Map<String, Map<String, String>> hashes) {
        if (hashes == null || hashes.size() == 0) {
            return false;
        }
        Jedis jedis = null;
        try {
            jedis = redis_pool.getResource();
            Pipeline pipeline = jedis.pipelined();
            for (Map.Entry<String, Map<String, String>> entry : hashes.entrySet()) {
                // Commands are only queued in the pipeline here; nothing is read back yet.
                pipeline.hmset(entry.getKey(), entry.getValue());
            }
            // sync sends every queued command and reads all replies before the connection goes
            // back to the pool. The method then returns true without inspecting the individual
            // replies.
            pipeline.sync();
            return true;
        } catch (Exception e) {
            if (null != jedis) {
                jedis.close();
                jedis = null;
            }
            logger.error("redis异常hmsetAll，hashes:{}", hashes, e);
        } finally {
            if (null != redis_pool && null != jedis) {
                jedis.close();
            }
        }
        return false;
    }

    public Long hdel(RecordSet rs, String key, List<String> field) {
        // A null or empty list returns 0 without a connection.
        if (field == null || field.size() == 0) {
            return 0L;
        }
        Jedis jedis = null;
        try {
            jedis = redis_pool.getResource();
            // The list is turned into an array for the varargs HDEL, which returns how many of the
            // fields were actually removed.
            return jedis.hdel(key, field.toArray(new String[0]));
        } catch (Exception e) {
            if (null != jedis) {
                jedis.close();
                jedis = null;
            }
            logger.error("redis异常hdel，key:{},field:{}", key, field, e);
        } finally {
            if (null != redis_pool && null != jedis) {
                jedis.close();
            }
        }
        return 0L;
    }

    public Boolean hexists(RecordSet rs, String key, String field) {
        Jedis jedis = null;
        try {
            jedis = redis_pool.getResource();
            // False both when the field is absent and after a failure.
            return jedis.hexists(key, field);
        } catch (Exception e) {
            if (null != jedis) {
                jedis.close();
                jedis = null;
            }
            logger.error("redis异常hexists，key:{},field:{}", key, field, e);
        } finally {
            if (null != redis_pool && null != jedis) {
                jedis.close();
            }
        }
        return false;
    }

    public String hget(RecordSet rs, String key, String field) {
        Jedis jedis = null;
        try {
            jedis = redis_pool.getResource();
            // Null when the key or the field does not exist, and also after a failure.
            return jedis.hget(key, field);
        } catch (Exception e) {
            if (null != jedis) {
                jedis.close();
                jedis = null;
            }
            logger.error("redis获取值异常，hget命令, key:{},field:{}", key, field, e);
        } finally {
            if (null != redis_pool && null != jedis) {
                jedis.close();
            }
        }
        return null;
    }

    public Map<String, String> hgetAll(RecordSet rs, String key) {
        Jedis jedis = null;
        try {
            jedis = redis_pool.getResource();
            // A missing key gives an empty map; null means the call failed.
            return jedis.hgetAll(key);
        } catch (Exception e) {
            if (null != jedis) {
                jedis.close();
                jedis = null;
            }
            logger.error("redis异常hgetAll，key:{}", key, e);
        } finally {
            if (null != redis_pool && null != jedis) {
                jedis.close();
            }
        }
        return null;
    }

    public Set<String> hkeys(RecordSet rs, String key) {
        Jedis jedis = null;
        try {
            jedis = redis_pool.getResource();
            // Field names of one hash; null after a failure.
            return jedis.hkeys(key);
        } catch (Exception e) {
            if (null != jedis) {
                jedis.close();
                jedis = null;
            }
            logger.error("redis异常hkeys，key:{}", key, e);
        } finally {
            if (null != redis_pool && null != jedis) {
                jedis.close();
            }
        }
        return null;
    }

    public Long hlen(RecordSet rs, String key) {
        Jedis jedis = null;
        try {
            jedis = redis_pool.getResource();
            // Field count of one hash; 0 for a missing key and after a failure.
            return jedis.hlen(key);
        } catch (Exception e) {
            if (null != jedis) {
                jedis.close();
                jedis = null;
            }
            logger.error("redis异常hlen，key:{}", key, e);
        } finally {
            if (null != redis_pool && null != jedis) {
                jedis.close();
            }
        }
        return 0L;
    }

    /**
     * Sums the field counts of several hashes using one pipelined round trip.
     */
    public Long hlenAll(RecordSet rs, List<String> keys) {
        Jedis jedis = null;
        Pipeline pipeline = null;
        try {
            jedis = redis_pool.getResource();
            pipeline = jedis.pipelined();
            Long result = 0L;
            // Each Response only holds its value after sync, so the replies are collected first
            // and read afterwards.
            List<Response<Long>> resultList = new ArrayList<>();
            for (String key : keys) {
                Response<Long> resultByKey = pipeline.hlen(key);
                resultList.add(resultByKey);
            }
            pipeline.sync();
            // For keys [a, b] where a has 3 fields and b does not exist, the sum is 3 + 0 = 3. An
            // empty list gives 0, and a null list throws in the loop and also ends with 0.
            for (Response<Long> resultItem : resultList) {
                result += resultItem.get();
            }
            return result;
        } catch (Exception e) {
            if (null != jedis) {
                jedis.close();
                jedis = null;
            }
            logger.error("redis异常hlenAll，keys:{}", keys, e);
        } finally {
            // Besides the connection, the pipeline is closed too whenever one was created; after a
            // failure jedis is already null, so only the pipeline is closed here.
            if (null != redis_pool) {
                if (null != jedis) {
                    jedis.close();
                }
                if (null != pipeline) {
                    pipeline.close();
                }
            }
        }
        return 0L;
    }

    public List<String> hmget(RecordSet rs, String key, String[] fields) {
        Jedis jedis = null;
        try {
            jedis = redis_pool.getResource();
            // One entry per requested field, in order, with null for each field that is absent.
            return jedis.hmget(key, fields);
        } catch (Exception e) {
            if (null != jedis) {
                jedis.close();
                jedis = null;
            }
            logger.error("redis异常hmget，key:{},fields:{}", key, fields, e);
        } finally {
            if (null != redis_pool && null != jedis) {
                jedis.close();
            }
        }
        return null;
    }

    public List<String> hvals(RecordSet rs, String key) {
        Jedis jedis = null;
        try {
            jedis = redis_pool.getResource();
            // Values of every field in one hash; null after a failure.
            return jedis.hvals(key);
        } catch (Exception e) {
            if (null != jedis) {
                jedis.close();
                jedis = null;
            }
            logger.error("redis异常hvals，key:{}", key, e);
        } finally {
            if (null != redis_pool && null != jedis) {
                jedis.close();
            }
        }
        return null;
    }

    /**
     * Runs the same cursor loop as scan, but over the fields of one hash, matching the pattern
     * against field names and collecting field-to-value entries.
     */
    public List<Map.Entry<String, String>> hscan(RecordSet rs, String key, String pattern) {
        Jedis jedis = null;
        try {
            jedis = redis_pool.getResource();
            int scanCursor = 0;
            // Entries go into a list, so a field returned on two pages appears twice.
            List<Map.Entry<String, String>> results = new ArrayList<>();
            ScanParams params = new ScanParams();
            params.match(pattern);
            params.count(10000);
            do {
                ScanResult<Map.Entry<String, String>> scanResult = jedis.hscan(key, String.valueOf(scanCursor), params);
                scanCursor = Integer.parseInt(scanResult.getCursor());
                results.addAll(scanResult.getResult());
            } while (scanCursor > 0);
            return results;
        } catch (Exception e) {
            if (null != jedis) {
                jedis.close();
                jedis = null;
            }
            logger.error("redis异常hscan，key:{}", key, e);
        } finally {
            if (null != redis_pool && null != jedis) {
                jedis.close();
            }
        }
        return null;
    }

    public Long hincrBy(RecordSet rs, String key, String field, long increment) {
        Jedis jedis = null;
        try {
            jedis = redis_pool.getResource();
            // A missing field counts as 0, e.g. incrementing a missing field by 5 stores and
            // returns 5. A failure returns null.
            return jedis.hincrBy(key, field, increment);
        } catch (Exception e) {
            if (null != jedis) {
                jedis.close();
                jedis = null;
            }
            logger.error("redis异常incrBy，key:{}", key, e);
        } finally {
            if (null != redis_pool && null != jedis) {
                jedis.close();
            }
        }
        return null;
    }

    /**
     * Inserts value before or after the first element equal to pivot, as where selects. Redis
     * returns the new list length, -1 when pivot is not found and 0 when the key is missing. This
     * method also returns -1 after a failure. A null value is inserted as the empty string.
     */
    public Long linsert(RecordSet rs, String key, ListPosition where, String pivot, String value) {
        Jedis jedis = null;
        value = value == null ? "" : value;
        try {
            jedis = redis_pool.getResource();
            return jedis.linsert(key, where, pivot, value);
        } catch (Exception e) {
            if (null != jedis) {
                jedis.close();
                jedis = null;
            }
            logger.error("redis异常linsert，key:{},where:{},pivot:{},value:{}", key, where, pivot, value, e);
        } finally {
            if (null != redis_pool && null != jedis) {
                jedis.close();
            }
        }
        return -1L;
    }

    public Long lpush(RecordSet rs, String key, String[] values) {
        Jedis jedis = null;
        try {
            jedis = redis_pool.getResource();
            // Elements are pushed at the head one after another, so lpush of {a, b, c} onto an
            // empty list leaves c, b, a. The new length is returned.
            return jedis.lpush(key, values);
        } catch (Exception e) {
            if (null != jedis) {
                jedis.close();
                jedis = null;
            }
            logger.error("redis异常lpush，key:{},values:{}", key, values, e);
        } finally {
            if (null != redis_pool && null != jedis) {
                jedis.close();
            }
        }
        return 0L;
    }

    public Long rpush(RecordSet rs, String key, String[] values) {
        Jedis jedis = null;
        try {
            jedis = redis_pool.getResource();
            // Elements are appended at the tail in array order, so {a, b, c} leaves a, b, c. The
            // new length is returned.
            return jedis.rpush(key, values);
        } catch (Exception e) {
            if (null != jedis) {
                jedis.close();
                jedis = null;
            }
            logger.error("redis异常rpush，key:{},values:{}", key, values, e);
        } finally {
            if (null != redis_pool && null != jedis) {
                jedis.close();
            }
        }
        return 0L;
    }

    public String lset(RecordSet rs, String key, Long index, String value) {
        Jedis jedis = null;
        value = value == null ? "" : value;
        try {
            jedis = redis_pool.getResource();
            // index may count from the tail, with -1 as the last element. An index out of range
            // makes the server reply with an error, which gives null here; success gives "OK".
            return jedis.lset(key, index, value);
        } catch (Exception e) {
            if (null != jedis) {
                jedis.close();
                jedis = null;
            }
            logger.error("redis异常lset，key:{},index:{},value:{}", key, index, value, e);
        } finally {
            if (null != redis_pool && null != jedis) {
                jedis.close();
            }
        }
        return null;
    }

    public Long lrem(RecordSet rs, String key, long count, String value) {
        Jedis jedis = null;
        try {
            jedis = redis_pool.getResource();
            // A positive count removes up to count matches from the head, a negative count removes
            // them from the tail, and 0 removes every match. The number removed is returned.
            return jedis.lrem(key, count, value);
        } catch (Exception e) {
            if (null != jedis) {
                jedis.close();
                jedis = null;
            }
            logger.error("redis异常lrem，key:{},count:{},value:{}", key, count, value, e);
        } finally {
            if (null != redis_pool && null != jedis) {
                jedis.close();
            }
        }
        return 0L;
    }

    public List<String> rpop(RecordSet rs, String key, int count) {
        Jedis jedis = null;
        try {
            jedis = redis_pool.getResource();
            // Removes up to count elements from the tail and returns them in the order they were
            // popped.
            return jedis.rpop(key, count);
        } catch (Exception e) {
            if (null != jedis) {
                jedis.close();
                jedis = null;
            }
            logger.error("redis异常rpop，key:{},count:{}", key, count, e);
        } finally {
            if (null != redis_pool && null != jedis) {
                jedis.close();
            }
        }
        return null;
    }

    public List<String> lpop(RecordSet rs, String key, int count) {
        Jedis jedis = null;
        try {
            jedis = redis_pool.getResource();
            // Same as rpop but from the head of the list.
            return jedis.lpop(key, count);
        } catch (Exception e) {
            if (null != jedis) {
                jedis.close();
                jedis = null;
            }
            logger.error("redis异常lpop，key:{},count:{}", key, count, e);
        } finally {
            if (null != redis_pool && null != jedis) {
                jedis.close();
            }
        }
        return null;
    }

    public List<String> lrange(RecordSet rs, String key, long start, long stop) {
        Jedis jedis = null;
        try {
            jedis = redis_pool.getResource();
            // Both bounds are inclusive and may be negative, so 0 and -1 return the whole list.
            return jedis.lrange(key, start, stop);
        } catch (Exception e) {
            if (null != jedis) {
                jedis.close();
                jedis = null;
            }
            logger.error("redis异常lrange，key:{},start:{},stop:{}", key, start, stop, e);
        } finally {
            if (null != redis_pool && null != jedis) {
                jedis.close();
            }
        }
        return null;
    }

    public List<String> blpop(RecordSet rs, String key, int timeout) {
        Jedis jedis = null;
        try {
            jedis = redis_pool.getResource();
            // Blocks for up to timeout seconds, and 0 waits without limit. The reply lists the key
            // followed by the popped value. The borrowed connection stays busy for the whole wait
            // and counts against max_total.
            return jedis.blpop(timeout, key);
        } catch (Exception e) {
            if (null != jedis) {
                jedis.close();
                jedis = null;
            }
            logger.error("redis异常blpop，key:{},timeout:{}", key, timeout, e);
        } finally {
            if (null != redis_pool && null != jedis) {
                jedis.close();
            }
        }
        return null;
    }

    public List<String> brpop(RecordSet rs, String key, int timeout) {
        Jedis jedis = null;
        try {
            jedis = redis_pool.getResource();
            // Same as blpop but takes the element from the tail.
            return jedis.brpop(timeout, key);
        } catch (Exception e) {
            if (null != jedis) {
                jedis.close();
                jedis = null;
            }
            logger.error("redis异常brpop，key:{},timeout:{}", key, timeout, e);
        } finally {
            if (null != redis_pool && null != jedis) {
                jedis.close();
            }
        }
        return null;
    }

    public String lindex(RecordSet rs, String key, long index) {
        Jedis jedis = null;
        try {
            jedis = redis_pool.getResource();
            // A negative index counts from the tail. The result is null when the index is out of
            // range and after a failure.
            return jedis.lindex(key, index);
        } catch (Exception e) {
            if (null != jedis) {
                jedis.close();
                jedis = null;
            }
            logger.error("redis异常lindex，key:{},index:{}", key, index, e);
        } finally {
            if (null != redis_pool && null != jedis) {
                jedis.close();
            }
        }
        return null;
    }

    public Long llen(RecordSet rs, String key) {
        Jedis jedis = null;
        try {
            jedis = redis_pool.getResource();
            // Length of the list; 0 for a missing key and after a failure.
            return jedis.llen(key);
        } catch (Exception e) {
            if (null != jedis) {
                jedis.close();
                jedis = null;
            }
            logger.error("redis异常llen，key:{}", key, e);
        } finally {
            if (null != redis_pool && null != jedis) {
                jedis.close();
            }
        }
        return 0L;
    }

    public Long sadd(RecordSet rs, String key, String[] members) {
        Jedis jedis = null;
        try {
            jedis = redis_pool.getResource();
            // Returns how many members were new to the set; a member given twice in the array
            // counts once.
            return jedis.sadd(key, members);
        } catch (Exception e) {
            if (null != jedis) {
                jedis.close();
                jedis = null;
            }
            logger.error("redis异常sadd，key:{}, members:{}", key, members, e);
        } finally {
            if (null != redis_pool && null != jedis) {
                jedis.close();
            }
        }
        return 0L;
    }

    public Long srem(RecordSet rs, String key, String[] members) {
        Jedis jedis = null;
        try {
            jedis = redis_pool.getResource();
            // Returns how many of the given members were present and removed.
            return jedis.srem(key, members);
        } catch (Exception e) {
            if (null != jedis) {
                jedis.close();
                jedis = null;
            }
            logger.error("redis异常srem，key:{}, members:{}", key, members, e);
        } finally {
            if (null != redis_pool && null != jedis) {
                jedis.close();
            }
        }
        return 0L;
    }

    public Long scard(RecordSet rs, String key) {
        Jedis jedis = null;
        try {
            jedis = redis_pool.getResource();
            // Number of members; 0 for a missing key and after a failure.
            return jedis.scard(key);
        } catch (Exception e) {
            if (null != jedis) {
                jedis.close();
                jedis = null;
            }
            logger.error("redis异常scard，key:{}", key, e);
        } finally {
            if (null != redis_pool && null != jedis) {
                jedis.close();
            }
        }
        return 0L;
    }

    public Set<String> sdiff(RecordSet rs, String[] keys) {
        Jedis jedis = null;
        try {
            jedis = redis_pool.getResource();
            // Members of the first key that are in none of the later keys, e.g. {a, b, c} and {b}
            // give {a, c}.
            return jedis.sdiff(keys);
        } catch (Exception e) {
            if (null != jedis) {
                jedis.close();
                jedis = null;
            }
            logger.error("redis异常sdiff，keys:{}", keys, e);
        } finally {
            if (null != redis_pool && null != jedis) {
                jedis.close();
            }
        }
        return null;
    }

    public Set<String> sinter(RecordSet rs, String[] keys) {
        Jedis jedis = null;
        try {
            jedis = redis_pool.getResource();
            // Members present in every given key, e.g. {a, b} and {b, c} give {b}.
            return jedis.sinter(keys);
        } catch (Exception e) {
            if (null != jedis) {
                jedis.close();
                jedis = null;
            }
            logger.error("redis异常sinter，keys:{}", keys, e);
        } finally {
            if (null != redis_pool && null != jedis) {
                jedis.close();
            }
        }
        return null;
    }

    public Set<String> sunion(RecordSet rs, String[] keys) {
        Jedis jedis = null;
        try {
            jedis = redis_pool.getResource();
            // Members present in any given key, each once, e.g. {a, b} and {b, c} give {a, b, c}.
            return jedis.sunion(keys);
        } catch (Exception e) {
            if (null != jedis) {
                jedis.close();
                jedis = null;
            }
            logger.error("redis异常sunion，keys:{}", keys, e);
        } finally {
            if (null != redis_pool && null != jedis) {
                jedis.close();
            }
        }
        return null;
    }

    /**
     * Runs SISMEMBER despite taking no position: it returns true when member belongs to the set
     * stored at key. A null member is checked as the empty string.
     */
    public Boolean linsert(RecordSet rs, String key, String member) {
        Jedis jedis = null;
        member = member == null ? "" : member;
        try {
            jedis = redis_pool.getResource();
            return jedis.sismember(key, member);
        } catch (Exception e) {
            if (null != jedis) {
                jedis.close();
                jedis = null;
            }
            logger.error("redis异常linsert，key:{},member:{}", key, member, e);
        } finally {
            if (null != redis_pool && null != jedis) {
                jedis.close();
            }
        }
        return false;
    }

    public Set<String> smembers(RecordSet rs, String key) {
        Jedis jedis = null;
        try {
            jedis = redis_pool.getResource();
            // Every member of one set; null after a failure.
            return jedis.smembers(key);
        } catch (Exception e) {
            if (null != jedis) {
                jedis.close();
                jedis = null;
            }
            logger.error("redis异常smembers，key:{}", key, e);
        } finally {
            if (null != redis_pool && null != jedis) {
                jedis.close();
            }
        }
        return null;
    }

    /**
     * Adds one member with its score to the sorted set at key through ZADD. It returns 1 for a new
     * member and 0 when only the score of an existing member changed. A null member is stored as
     * the empty string.
     */
    public Long saddOne(RecordSet rs, String key, double score, String member) {
        Jedis jedis = null;
        member = member == null ? "" : member;
        try {
            jedis = redis_pool.getResource();
            return jedis.zadd(key, score, member);
        } catch (Exception e) {
            if (null != jedis) {
                jedis.close();
                jedis = null;
            }
            logger.error("redis异常saddOne，key:{},score:{},member:{}", key, score, member, e);
        } finally {
            if (null != redis_pool && null != jedis) {
                jedis.close();
            }
        }
        return 0L;
    }

    public Long sadd(RecordSet rs, String key, Map<String, Double> scoreMembers) {
        Jedis jedis = null;
        try {
            jedis = redis_pool.getResource();
            // Sorted-set variant of ZADD for many members, with the map going from member to
            // score. It returns how many members were new.
            return jedis.zadd(key, scoreMembers);
        } catch (Exception e) {
            if (null != jedis) {
                jedis.close();
                jedis = null;
            }
            logger.error("redis异常sadd，key:{},scoreMembers:{}", key, scoreMembers, e);
        } finally {
            if (null != redis_pool && null != jedis) {
                jedis.close();
            }
        }
        return 0L;
    }

    public List<String> zrange(RecordSet rs, String key, long start, long stop) {
        Jedis jedis = null;
        try {
            jedis = redis_pool.getResource();
            // Members by rank in ascending score order, with inclusive bounds, so 0 and -1 return
            // all of them.
            return jedis.zrange(key, start, stop);
        } catch (Exception e) {
            if (null != jedis) {
                jedis.close();
                jedis = null;
            }
            logger.error("redis异常sadd，key:{},start:{},stop:{}", key, start, stop, e);
        } finally {
            if (null != redis_pool && null != jedis) {
                jedis.close();
            }
        }
        return null;
    }

    public String zfirst(RecordSet rs, String key) {
        Jedis jedis = null;
        try {
            jedis = redis_pool.getResource();
            // Rank 0 to 0 is the single member with the lowest score.
            List<String> results = jedis.zrange(key, 0, 0);
            // The double negation returns null when the list is null or empty, which is the case
            // for a missing or empty key.
            if (!CollectionUtils.isNotEmpty(results)) {
                return null;
            }
            return results.get(0);
        } catch (Exception e) {
            if (null != jedis) {
                jedis.close();
                jedis = null;
            }
            logger.error("redis异常zfirst，key:{}", key, e);
        } finally {
            if (null != redis_pool && null != jedis) {
                jedis.close();
            }
        }
        return null;
    }

    public String zlast(RecordSet rs, String key) {
        Jedis jedis = null;
        try {
            jedis = redis_pool.getResource();
            // The reverse range from 0 to 0 is the single member with the highest score; an empty
            // result gives null as in zfirst.
            List<String> results = jedis.zrevrange(key, 0, 0);
            if (!CollectionUtils.isNotEmpty(results)) {
                return null;
            }
            return results.get(0);
        } catch (Exception e) {
            if (null != jedis) {
                jedis.close();
                jedis = null;
            }
            logger.error("redis异常zlast，key:{}", key, e);
        } finally {
            if (null != redis_pool && null != jedis) {
                jedis.close();
            }
        }
        return null;
    }

    public List<Tuple> zrangeWithScores(RecordSet rs, String key, long start, long stop) {
        Jedis jedis = null;
        try {
            jedis = redis_pool.getResource();
            List<redis.clients.jedis.resps.Tuple> temp = jedis.zrangeWithScores(key, start, stop);
            // An empty range returns null rather than an empty list.
            if (CollectionUtils.isEmpty(temp)) {
                return null;
            }
            // Each library tuple is copied into the engine's Tuple with its element and score,
            // keeping the ascending order.
            return temp.stream().map(p -> new Tuple(p.getElement(), p.getScore())).collect(Collectors.toList());
        } catch (Exception e) {
            if (null != jedis) {
                jedis.close();
                jedis = null;
            }
            logger.error("redis异常zrangeWithScores，key:{},start:{},stop:{}", key, start, stop, e);
        } finally {
            if (null != redis_pool && null != jedis) {
                jedis.close();
            }
        }
        return null;
    }

    public List<String> zrevrange(RecordSet rs, String key, long start, long stop) {
        Jedis jedis = null;
        try {
            jedis = redis_pool.getResource();
            // Like zrange but in descending score order, so rank 0 is the highest score.
            return jedis.zrevrange(key, start, stop);
        } catch (Exception e) {
            if (null != jedis) {
                jedis.close();
                jedis = null;
            }
            logger.error("redis异常zrevrange, key:{},start:{},stop:{}", key, start, stop, e);
        } finally {
            if (null != redis_pool && null != jedis) {
                jedis.close();
            }
        }
        return null;
    }

    public List<Tuple> zrevrangeWithScores(RecordSet rs, String key, long start, long stop) {
        Jedis jedis = null;
        try {
            jedis = redis_pool.getResource();
            List<redis.clients.jedis.resps.Tuple> temp = jedis.zrevrangeWithScores(key, start, stop);
            if (CollectionUtils.isEmpty(temp)) {
                return null;
            }
            // Same conversion as in zrangeWithScores, keeping the descending order.
            return temp.stream().map(p -> new Tuple(p.getElement(), p.getScore())).collect(Collectors.toList());
        } catch (Exception e) {
            if (null != jedis) {
                jedis.close();
                jedis = null;
            }
            logger.error("redis异常zrevrangeWithScores, key:{},start:{},stop:{}", key, start, stop, e);
        } finally {
            if (null != redis_pool && null != jedis) {
                jedis.close();
            }
        }
        return null;
    }

    public Long zcard(RecordSet rs, String key) {
        Jedis jedis = null;
        try {
            jedis = redis_pool.getResource();
            // Member count of the sorted set; 0 for a missing key and after a failure.
            return jedis.zcard(key);
        } catch (Exception e) {
            if (null != jedis) {
                jedis.close();
                jedis = null;
            }
            logger.error("redis异常zcard, key:{}", key, e);
        } finally {
            if (null != redis_pool && null != jedis) {
                jedis.close();
            }
        }
        return 0L;
    }

    public Long zcount(RecordSet rs, String key, Double min, Double max) {
        Jedis jedis = null;
        try {
            jedis = redis_pool.getResource();
            // Both bounds are inclusive, e.g. scores 1, 2 and 5 with min 2 and max 5 give 2. A
            // null bound throws on unboxing, which ends in the catch and returns 0.
            return jedis.zcount(key, min, max);
        } catch (Exception e) {
            if (null != jedis) {
                jedis.close();
                jedis = null;
            }
            logger.error("redis异常zcount, key:{}, min:{}, max:{}", key, min, max, e);
        } finally {
            if (null != redis_pool && null != jedis) {
                jedis.close();
            }
        }
        return 0L;
    }

    public Long zrank(RecordSet rs, String key, String member) {
        Jedis jedis = null;
        try {
            jedis = redis_pool.getResource();
            // Zero-based rank in ascending score order, so the lowest score has rank 0. A failure
            // also returns 0.
            return jedis.zrank(key, member);
        } catch (Exception e) {
            if (null != jedis) {
                jedis.close();
                jedis = null;
            }
            logger.error("redis异常zrank, key:{}, member:{}", key, member, e);
        } finally {
            if (null != redis_pool && null != jedis) {
                jedis.close();
            }
        }
        return 0L;
    }

    public Long zrem(RecordSet rs, String key, String[] members) {
        Jedis jedis = null;
        try {
            jedis = redis_pool.getResource();
            // Returns how many of the given members were removed from the sorted set.
            return jedis.zrem(key, members);
        } catch (Exception e) {
            if (null != jedis) {
                jedis.close();
                jedis = null;
            }
            logger.error("redis异常zrem, key:{}, members:{}", key, members, e);
        } finally {
            if (null != redis_pool && null != jedis) {
                jedis.close();
            }
        }
        return 0L;
    }

    public Long zrevrank(RecordSet rs, String key, String member) {
        Jedis jedis = null;
        try {
            jedis = redis_pool.getResource();
            // Zero-based rank in descending score order, so the highest score has rank 0.
            return jedis.zrevrank(key, member);
        } catch (Exception e) {
            if (null != jedis) {
                jedis.close();
                jedis = null;
            }
            logger.error("redis异常zrevrank, key:{}, member:{}", key, member, e);
        } finally {
            if (null != redis_pool && null != jedis) {
                jedis.close();
            }
        }
        return 0L;
    }

    public Double zscore(RecordSet rs, String key, String member) {
        Jedis jedis = null;
        try {
            jedis = redis_pool.getResource();
            // The member's score, or null when the member is absent. A failure returns 0.
            return jedis.zscore(key, member);
        } catch (Exception e) {
            if (null != jedis) {
                jedis.close();
                jedis = null;
            }
            logger.error("redis异常zscore, key:{}, member:{}", key, member, e);
        } finally {
            if (null != redis_pool && null != jedis) {
                jedis.close();
            }
        }
        return 0D;
    }

    /**
     * Takes a lock with a single atomic SET that writes only when the key is absent and sets an
     * expiry of expireTime seconds, so an abandoned lock frees itself. requestId is stored as the
     * value so that releaseLock can check who owns the lock. For example, the first caller gets
     * "OK" and true, and a second caller while the key still lives gets false.
     */
    public Boolean tryGetLock(RecordSet rs, String lockKey, String requestId, int expireTime) {
        Jedis jedis = null;
        try {
            jedis = redis_pool.getResource();
            SetParams params = new SetParams();
            params.nx(); // 只在键不存在时，才对键进行设置操作
            params.ex(expireTime); // 设置键的过期时间为秒 expireTime
            String result = jedis.set(lockKey, requestId, params);
            // Any reply other than "OK", including the null reply when the key already exists,
            // falls through to false.
            if ("OK".equals(result)) {
                return true;
            }
        } catch (Exception e) {
            if (null != jedis) {
                jedis.close();
                jedis = null;
            }
            logger.error("redis异常tryGetLock, lockKey:{}, requestId:{}, expireTime:{}", lockKey, requestId, expireTime, e);
        } finally {
            if (null != redis_pool && null != jedis) {
                jedis.close();
            }
        }
        return false;
    }

    public boolean releaseLock(RecordSet rs, String lockKey, String requestId) {
        Jedis jedis = null;
        try {
            jedis = redis_pool.getResource();
            // The script runs atomically on the server: it deletes the key only when its value
            // equals requestId. A separate GET and DEL could remove a lock that had expired and
            // been taken by another owner in between.
            String script = "if redis.call('get', KEYS[1]) == ARGV[1] then return redis.call('del', KEYS[1]) else return 0 end";
            Object result = jedis.eval(script, Collections.singletonList(lockKey), Collections.singletonList(requestId));
            // eval returns the Long 1 when the key was deleted and 0 when the value differs or the
            // key is gone. For example, a lock held by "r1" released with "r2" gives 0, and so
            // false.
            Long success = 1L;
            if (!success.equals(result)) {
                return false;
            }
            return true;
        } catch (Exception e) {
            if (null != jedis) {
                jedis.close();
                jedis = null;
            }
            logger.error("redis异常releaseLock, lockKey:{}, requestId:{}", lockKey, requestId, e);
        } finally {
            if (null != redis_pool && null != jedis) {
                jedis.close();
            }
        }
        return false;
    }

    public void publish(RecordSet rs, String channel, String message) {
        Jedis jedis = null;
        try {
            jedis = redis_pool.getResource();
            // PUBLISH returns how many subscribers received the message; it is only logged, and
            // the caller gets nothing back either way.
            long subscriberCount = jedis.publish(channel, message);
            logger.info("向{}通道发布消息‘{}’，接收到该消息的订阅者数量：{}", channel, message, subscriberCount);
        } catch (Exception e) {
            logger.error("向{}通道发布消息‘{}’发生异常", channel, message, e);
            if (null != jedis) {
                jedis.close();
                jedis = null;
            }
        } finally {
            if (null != redis_pool && null != jedis) {
                jedis.close();
            }
        }
    }

    /**
     * Subscribes to every channel in the list. jedis.subscribe blocks the calling thread and
     * dispatches messages to the listener until all channels are unsubscribed or the connection
     * fails.
     */
    public void subscribe(RecordSet rs, List<String> channel, String callBackModel, String calBaskMethod) {
        Jedis jedis = null;
        try {
            jedis = redis_pool.getResource();
            jedis.subscribe(new JedisPubSub() {
                @Override
                public void onMessage(String channel, String message) {
                    try {
                        // Each message gets a new Meta derived from the subscriber's RecordSet,
                        // and it is made the current context before the callback runs.
                        Meta meta = rs.getMeta().createNewMeta();
                        BaseContextHandler.setMeta(meta);
                        try {
                            // Looks up the model named callBackModel through the new Meta and
                            // invokes its method by name, with the channel and the message text as
                            // its two arguments.
                            meta.get(callBackModel, new String[0]).call(calBaskMethod, new Object[]{channel, message});
                        } finally {
                            // The finally block closes the business data access for this Meta even
                            // when the callback throws.
                            ModelDataAccessFactory.getDataAccess(ModelTypeEnum.Buss).close(meta);
                        }
                    } catch (Exception e) {
                        // The exception is caught inside onMessage, so one failing callback does
                        // not end the subscription loop.
                        logger.error("redis订阅回调异常：", e);
                    }
                }

                @Override
                public void onSubscribe(String channel, int subscribedChannels) {
                    // Called once for each channel as it is subscribed; it logs the channel
                    // together with the callback model and method.
                    logger.info("订阅了通道{}，回调服务为{}.{}", String.join(",", channel), callBackModel, calBaskMethod);
                }
            }, channel.toArray(new String[0]));
        } catch (Exception e) {
            // Reached when borrowing fails or the subscription ends with an exception; the
            // connection is closed then.
            logger.error("redis订阅异常：{}", e.toString());
            if (null != jedis) {
                jedis.close();
            }
        }
    }

    public void publish_binary(RecordSet rs, byte[] channel, byte[] message) {
        Jedis jedis = null;
        try {
            jedis = redis_pool.getResource();
            // Binary variant of publish; the log prints the two arrays as objects, not as their
            // contents.
            long subscriberCount = jedis.publish(channel, message);
            logger.info("向{}通道发布消息‘{}’，接收到该消息的订阅者数量：{}", channel, message, subscriberCount);
        } catch (Exception e) {
            logger.error("向{}通道发布消息‘{}’发生异常", channel, message, e);
            if (null != jedis) {
                jedis.close();
                jedis = null;
            }
        } finally {
            if (null != redis_pool && null != jedis) {
                jedis.close();
            }
        }
    }

    /**
     * Subscribes to one binary channel, wrapped in a one-element array, and runs the same
     * per-message callback as subscribe, passing the raw channel and message arrays.
     */
    public void subscribe_binary(RecordSet rs, byte[] channel, String callBackModel, String calBaskMethod) {
        Jedis jedis = null;
        try {
            jedis = redis_pool.getResource();
            jedis.subscribe(new BinaryJedisPubSub() {
                @Override
                public void onMessage(byte[] channel, byte[] message) {
                    try {
                        Meta meta = rs.getMeta().createNewMeta();
                        BaseContextHandler.setMeta(meta);
                        meta.get(callBackModel, new String[0]).call(calBaskMethod, new Object[]{channel, message});
                        // Runs only when the callback returns normally; if the callback throws,
                        // control skips straight to the log line below.
                        ModelDataAccessFactory.getDataAccess(ModelTypeEnum.Buss).close(meta);
                    } catch (Exception e) {
                        logger.error("redis订阅回调异常：", e);
                    }
                }

                @Override
                public void onSubscribe(byte[] channel, int subscribedChannels) {
                }
            }, new byte[][]{channel});
        } catch (Exception e) {
            logger.error("redis订阅异常：{}", e.toString());
            if (null != jedis) {
                jedis.close();
            }
        }
    }

}
