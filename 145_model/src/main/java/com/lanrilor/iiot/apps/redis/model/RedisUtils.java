/*
 * Wraps a Redis server behind a data model whose public methods issue string, hash, list, set,
 * sorted-set, lock and publish/subscribe commands through one static connection pool that is built
 * when the class loads. The static initializer reads the database index from the system
 * configuration table, seeding a default row when it is missing. It then builds either a
 * single-node pool or a sentinel pool, chosen by the redis.mode setting. Each command method
 * borrows a connection, runs one command or one pipeline and gives the connection back; on an
 * exception it logs and returns a fixed fallback value, or only logs when it returns nothing.
 * transfer is the exception to this: it builds two temporary pools for a source and a target
 * database, copies keys by type together with their expiry, and closes both pools at the end.
 */
package com.lanrilor.iiot.apps.redis.model;

import com.alibaba.fastjson.JSON;
import com.lanrilor.iiot.apps.redis.utils.CommonUtils;
import com.lanrilor.snest.engine.container.Meta;
import com.lanrilor.snest.engine.context.BaseContextHandler;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.data.access.ModelDataAccessFactory;
import com.lanrilor.snest.engine.data.access.ModelTypeEnum;
import com.lanrilor.snest.engine.utils.ConfigUtils;
import com.lanrilor.snest.sdk.BaseModel;
import com.lanrilor.snest.sdk.annotation.meta.MethodService;
import com.lanrilor.snest.sdk.annotation.meta.Model;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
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
import redis.clients.jedis.JedisSentinelPool;
import redis.clients.jedis.Pipeline;
import redis.clients.jedis.Response;
import redis.clients.jedis.args.ListPosition;
import redis.clients.jedis.params.ScanParams;
import redis.clients.jedis.params.SetParams;
import redis.clients.jedis.resps.ScanResult;
import redis.clients.jedis.resps.Tuple;
import redis.clients.jedis.util.Pool;

/**
 * Registers the class as the data model "redis_utils_v1". Every method takes the caller's
 * RecordSet as its first argument, but only the subscribe methods use it, to build a Meta for each
 * callback.
 */
@Model(name = "redis_utils_v1", type = Model.ModelType.Data, displayName = "Redis模型", description = "参考 https://www.runoob.com/redis/redis-commands.html")
public class RedisUtils extends BaseModel<RedisUtils> {
	private static final Logger logger = LoggerFactory.getLogger(RedisUtils.class); // 日志记录

	/**
	 * The single pool shared by every instance and every command method. It is assigned once in
	 * the static initializer and stays null if that block fails. In that case each
	 * redis_pool.getResource() call throws NullPointerException inside the method's try, and the
	 * method returns its fallback value.
	 */
	@SuppressWarnings("resource")
	static Pool<Jedis> redis_pool = null;
	/**
	 * Holds the resolved database index. It is only read inside the static initializer, where it
	 * is passed to the pool builder.
	 */
	private static Integer db;

	static {
		// meta starts as the context's current Meta, so the finally block has something to close
		// even if a step before createNewMeta throws. Once it is reassigned, the finally block
		// closes the new Meta instead.
		Meta meta = BaseContextHandler.getMeta();
		try {
			// Runs before getMeta().createNewMeta() on the next line, which dereferences whatever
			// Meta the context holds.
			CommonUtils.setMetaIfNull();
			meta = BaseContextHandler.getMeta().createNewMeta();
			// Installs the fresh Meta in the context, so the configuration-model calls below run
			// under it and not under the caller's Meta.
			BaseContextHandler.setMeta(meta);
			RecordSet configRs = meta.get("iiot_system_configuration");
			CommonUtils.setToken(configRs);
			String redisKey = "redis.db";
			// The stored value is cast to String. Any other type throws ClassCastException, which
			// the outer catch handles, and the pool is then never built.
			String dbValue = (String) configRs.call("getByKeyWithoutCache", redisKey);
			// No stored redis.db row: fall back to the application setting, then persist that
			// value so later loads find it in the table.
			if (StringUtils.isBlank(dbValue)) {
				// Example: no table row and no redis.db setting give "0", so db becomes 0 and a
				// row with value "0" is written.
				String defaultDb = ConfigUtils.getOrDefault(redisKey, "0");
				db = Integer.parseInt(defaultDb);
				try {
					// The anonymous HashMap subclass fills the new configuration row in its
					// instance initializer with category "redis", level "20", the key and the
					// default value.
					configRs.create(new HashMap<String, Object>() {
						{
							put("category", "redis");
							put("level", "20");
							put("key", redisKey);
							put("value", defaultDb);
							put("description", "redis db值");
						}
					});
					// The created row is flushed and then committed on configRs's Meta, before the
					// finally block closes that Meta. A failure here is only logged, and db keeps
					// the default that was already parsed.
					configRs.getMeta().flush();
					configRs.getMeta().commit();
				} catch (Exception e) {
					logger.error("redis 初始化，插入默认redis.db异常");
				}
			} else {
				// A stored value that is not a number throws NumberFormatException here. The outer
				// catch handles it, and redis_pool stays null.
				db = Integer.parseInt(dbValue);
			}
			// "single" builds a JedisPool and "sentinel" builds a JedisSentinelPool, both on
			// database db. Any other value throws, and the catch below handles it.
			String mode = ConfigUtils.getOrDefault("redis.mode", "single");
			if ("single".equals(mode)) {
				JedisPool jedisPool = initializeSingleMode(db);
				redis_pool = jedisPool;
			} else if ("sentinel".equals(mode)) {
				JedisSentinelPool jedisSentinelPool = initializeSentinelMode(db);
				redis_pool = jedisSentinelPool;
			} else {
				throw new RuntimeException("Unsupported Redis mode: " + mode);
			}

		} catch (Exception ex) {
			// Initialization failures are logged and swallowed, so the class still loads. Later
			// commands then fail one by one and return their fallback values.
			logger.error("=====================================redis无法连接=======================================");
			logger.error("redis-->连接异常，请检测配置，异常信息：", ex);
		} finally {
			// Closes the Meta whether initialization succeeded or not, so the temporary context
			// does not outlive the static block.
			if (meta != null)
				meta.close();
		}
	}

	/**
	 * 初始化单机模式连接池
	 * @param database 数据库编号
	 * @return JedisPool
	 * @throws Exception
	 */
	private static JedisPool initializeSingleMode(int database) throws Exception {
		// Every setting is read before the host is validated. A non-numeric port or pool value
		// therefore fails with NumberFormatException before the blank-host check is reached.
		String host = ConfigUtils.get("redis.host");
		// Objects.toString supplies "6379" only when the setting is null. An empty string still
		// reaches parseInt and throws.
		int port = Integer.parseInt(Objects.toString(ConfigUtils.get("redis.port"), "6379"));
		String password = ConfigUtils.get("redis.password");

		// 连接池配置
		int maxTotal = Integer.parseInt(Objects.toString(ConfigUtils.get("redis.max_total"), "8"));
		// The pool defaults are 8 total and 8 idle connections, with no minimum of idle
		// connections kept warm.
		int maxIdle = Integer.parseInt(Objects.toString(ConfigUtils.get("redis.max_idle"), "8"));
		int minIdle = Integer.parseInt(Objects.toString(ConfigUtils.get("redis.min_idle"), "0"));
		// When all maxTotal connections are borrowed, getResource waits up to this many
		// milliseconds (5000 by default) and then throws.
		long max_wait_millis = Long.parseLong(Objects.toString(ConfigUtils.get("redis.max_wait_millis"), "5000"));

		// 超时配置
		int connectionTimeout = Integer.parseInt(Objects.toString(ConfigUtils.get("redis.connection_timeout"), "2000"));
		// connectionTimeout limits the TCP connect and socketTimeout limits each read, both in
		// milliseconds and both 2000 by default.
		int socketTimeout = Integer.parseInt(Objects.toString(ConfigUtils.get("redis.socket_timeout"), "2000"));

		// The host is the one required setting in single mode. A blank host throws before any pool
		// object is created.
		if (StringUtils.isBlank(host)) {
			throw new IllegalArgumentException("redis.host cannot be blank");
		}

		JedisPoolConfig jedisPoolConfig = new JedisPoolConfig();
		jedisPoolConfig.setMaxTotal(maxTotal);
		jedisPoolConfig.setMaxIdle(maxIdle);
		jedisPoolConfig.setMinIdle(minIdle);
		jedisPoolConfig.setMaxWait(Duration.ofMillis(max_wait_millis));
		// Test-on-borrow validates each connection as it is handed out, so a connection the server
		// has dropped is replaced instead of failing the caller's command.
		jedisPoolConfig.setTestOnBorrow(true);

		// The trailing arguments are the password, the database index to select on connect, no
		// client name and no SSL. The password is passed through as read, even when blank.
		JedisPool jedisPool = new JedisPool(jedisPoolConfig, host, port,
				connectionTimeout, socketTimeout, password, database, null, false);

		// 测试连接
		Jedis resource = jedisPool.getResource();
		// Borrowing and returning one connection forces a real connect, authentication and
		// database select. A bad host or password therefore fails here, inside the initializer's
		// catch, rather than on the first command.
		if (resource != null) {
			resource.close();
		}
		return jedisPool;
	}

	/**
	 * 初始化哨兵模式连接池
	 * @param database 数据库编号
	 * @return JedisSentinelPool
	 * @throws Exception
	 */
	private static JedisSentinelPool initializeSentinelMode(int database) throws Exception {
		// The sentinel addresses come from redis.cluster.nodes as a comma-separated list of
		// host:port entries.
		String sentinelHosts = ConfigUtils.get("redis.cluster.nodes");
		if (StringUtils.isBlank(sentinelHosts)) {
			throw new IllegalArgumentException("redis.sentinel.nodes cannot be blank in Sentinel mode");
		}
		// The master name is the name the sentinels monitor. The pool asks the sentinels for that
		// master's current address.
		String masterName = ConfigUtils.get("redis.master");
		if (StringUtils.isBlank(masterName)) {
			throw new IllegalArgumentException("redis.master.name cannot be blank in Sentinel mode");
		}

		// Unlike single mode, a blank password is turned into null when the pool is constructed
		// below.
		String password = ConfigUtils.get("redis.password");

		// 连接池配置
		int maxTotal = Integer.parseInt(Objects.toString(ConfigUtils.get("redis.max_total"), "80")); // 默认值稍大
		// Apart from the larger default maxTotal of 80, the pool and timeout defaults match single
		// mode.
		int maxIdle = Integer.parseInt(Objects.toString(ConfigUtils.get("redis.max_idle"), "8"));
		int minIdle = Integer.parseInt(Objects.toString(ConfigUtils.get("redis.min_idle"), "0"));
		long max_wait_millis = Long.parseLong(Objects.toString(ConfigUtils.get("redis.max_wait_millis"), "5000"));

		// 超时配置
		int connectionTimeout = Integer.parseInt(Objects.toString(ConfigUtils.get("redis.connection_timeout"), "2000"));
		int socketTimeout = Integer.parseInt(Objects.toString(ConfigUtils.get("redis.socket_timeout"), "2000"));

		// 客户端名称（可选）
		String clientName = null;

		// 配置连接池
		JedisPoolConfig jedisPoolConfig = new JedisPoolConfig();
		jedisPoolConfig.setMaxTotal(maxTotal);
		jedisPoolConfig.setMaxIdle(maxIdle);
		jedisPoolConfig.setMinIdle(minIdle);
		jedisPoolConfig.setMaxWait(Duration.ofMillis(max_wait_millis));
		// Test-on-borrow is on here as well, which also helps after a failover moves the master.
		jedisPoolConfig.setTestOnBorrow(true);

		// 解析哨兵列表
		List<String> sentinelHostList = Arrays.asList(StringUtils.split(sentinelHosts, ","));
		// The HashSet removes repeated entries, so "h1:26379,h1:26379,h2:26379" yields two
		// sentinels. The order of the list is not kept.
		Set<String> sentinelSet = new HashSet<>(sentinelHostList);

		// 创建连接池
		JedisSentinelPool jedisPool = new JedisSentinelPool(masterName, sentinelSet, jedisPoolConfig,
				connectionTimeout, socketTimeout,
				StringUtils.isBlank(password) ? null : password,
				database,
				clientName);

		// 测试连接
		Jedis resource = jedisPool.getResource();
		// The same borrow-and-return probe as in single mode. Failing to resolve or reach the
		// master surfaces here.
		if (resource != null) {
			resource.close();
		}

		return jedisPool;
	}

	/**
	 * @param rs
	 * @param keys
	 * @return
	 */
	@MethodService(name = "del", description = "删除key")
	public Long del(RecordSet rs, String[] keys) {
		// Starting jedis as null lets the catch and finally blocks tell whether a connection was
		// borrowed before the failure.
		Jedis jedis = null;
		try {
			jedis = redis_pool.getResource();
			// Returns how many of the given keys existed and were removed. For keys {"a","b"}
			// where only "a" exists, the result is 1.
			return (Long) jedis.del(keys);
		} catch (Exception e) {
			// The connection is closed and nulled in the catch block so the finally block does not
			// close it a second time. Each command method repeats this pattern.
			if (null != jedis) {
				jedis.close();
				jedis = null;
			}
			logger.error("redis异常del，keys:{}", keys, e);
		} finally {
			// On the success path the finally block runs after the return value is computed and
			// hands the connection back to the pool.
			if (null != redis_pool && null != jedis) {
				jedis.close();
			}
		}
		// Reached only after an exception. 0L is also what a successful delete of missing keys
		// returns.
		return 0L;
	}

	/**
	 * @param rs
	 * @param key
	 * @return
	 */
	@MethodService(name = "exists", description = "判断key存在与否")
	public Boolean exists(RecordSet rs, String key) {
		Jedis jedis = null;
		try {
			jedis = redis_pool.getResource();
			// Reports whether the single key exists. After an error the result is false, the same
			// as for a missing key.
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

	/**
	 * @param rs
	 * @param key
	 * @param seconds
	 * @return
	 */
	public Boolean expire(RecordSet rs, String key, long seconds) {
		Jedis jedis = null;
		try {
			jedis = redis_pool.getResource();
			// Compares the EXPIRE reply with 1: true when a timeout was set, false when the key
			// does not exist.
			return jedis.expire(key, seconds) == 1;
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

	/**
	 * @param rs
	 * @param key
	 * @param ts
	 * @return
	 */
	public Boolean pexpireAt(RecordSet rs, String key, long ts) {
		Jedis jedis = null;
		try {
			jedis = redis_pool.getResource();
			// ts is an absolute Unix time in milliseconds, not a duration. A time already in the
			// past deletes the key.
			return jedis.pexpireAt(key, ts) == 1;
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
	 * 建议少使用keys方法，会因为返回的结果较多阻塞redis
	 *
	 * @param rs
	 * @param pattern 比如 xx* aa? e*i
	 * @return
	 */
	public Set<String> keys(RecordSet rs, String pattern) {
		Jedis jedis = null;
		try {
			jedis = redis_pool.getResource();
			// Returns null after an error and an empty set when nothing matches, so callers must
			// handle both.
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
	 * @param rs
	 * @param pattern
	 * @return
	 */
	public Set<String> scan(RecordSet rs, String pattern) {
		Jedis jedis = null;
		try {
			jedis = redis_pool.getResource();
			// Walks the whole keyspace with SCAN. The cursor starts at 0, and the loop stops when
			// the server hands back 0 again.
			int scanCursor = 0;
			// A HashSet is used because SCAN may report the same key more than once during a full
			// iteration. Duplicates collapse here.
			Set<String> results = new HashSet<String>();
			ScanParams params = new ScanParams();
			params.match(pattern);
			// COUNT 10000 is only a hint for how much work each SCAN step does. A step may return
			// more or fewer keys, including none, while the cursor is still nonzero.
			params.count(10000);
			do {
				ScanResult<String> scanResult = jedis.scan(String.valueOf(scanCursor), params);
				// The cursor is parsed into an int before the next call. The do-while loop sends
				// at least one SCAN even on an empty database.
				scanCursor = Integer.parseInt(scanResult.getCursor());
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
	 * @param rs
	 * @param key
	 * @return true 移除了过期时间
	 */
	public Boolean persist(RecordSet rs, String key) {
		Jedis jedis = null;
		try {
			jedis = redis_pool.getResource();
			// True only when the key existed and had a timeout that was removed. A key that has no
			// expiry gives false.
			return jedis.persist(key) == 1;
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

	/**
	 * @param rs
	 * @param key
	 * @return -2 key不存在 -1 永久 正数 剩余的毫秒数
	 */
	public Long pttl(RecordSet rs, String key) {
		Jedis jedis = null;
		try {
			jedis = redis_pool.getResource();
			// Returns the remaining lifetime in milliseconds, using the -2 and -1 codes described
			// above.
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
		// The error fallback is 0L, which is neither of the -2 or -1 codes.
		return 0L;
	}

	/**
	 * @param rs
	 * @param key
	 * @return -2 key不存在 -1 key存在但没设置生存时间 正数 剩余的秒数
	 */
	public Long ttl(RecordSet rs, String key) {
		Jedis jedis = null;
		try {
			jedis = redis_pool.getResource();
			// The seconds variant of pttl. Its remaining time is rounded to whole seconds by the
			// server.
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
	 * 根据键设置值,可以设置过期时间
	 *
	 * @param rs
	 * @param key
	 * @param value
	 * @return ok | 0 出错
	 */
	@MethodService(name = "setString", description = "根据键设置值")
	public String setString(RecordSet rs, String key, String value, Long expire) {
		Jedis jedis = null;
		// A null value is stored as the empty string, so getString later returns "" and not null
		// for this key.
		value = value == null ? "" : value;  // redis 不允许值为null
		try {
			jedis = redis_pool.getResource();
			// expire must not be null, because the Long is unboxed for the comparison. A positive
			// value uses SETEX, for example 60 makes the key live 60 seconds. Zero or a negative
			// value uses a plain SET, which leaves the key with no expiry.
			if (expire > 0) {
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
		// "0" marks an error. A successful write returns the server's status reply.
		return "0";
	}

	/**
	 * 根据键key执行加1操作
	 *
	 * @param rs
	 * @param key
	 * @return
	 */
	public Long incr(RecordSet rs, String key) {
		Jedis jedis = null;
		try {
			jedis = redis_pool.getResource();
			// INCR treats a missing key as 0, so the first call on a new key returns 1. A value
			// that is not an integer fails and gives null.
			Long ok = jedis.incr(key);
			return ok;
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

	/**
	 * 根据键key执行指定大小的加操作
	 *
	 * @param rs
	 * @param key
	 * @return
	 */
	public Long incrBy(RecordSet rs, String key, long increment) {
		Jedis jedis = null;
		try {
			jedis = redis_pool.getResource();
			// Works like incr with an arbitrary step. A negative increment decrements, for example
			// 10 plus -3 returns 7.
			Long ok = jedis.incrBy(key, increment);
			return ok;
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
	 * 根据键key执行指定大小的浮点型加操作
	 *
	 * @param rs
	 * @param key
	 * @return
	 */
	public Double incrByFloat(RecordSet rs, String key, double increment) {
		Jedis jedis = null;
		try {
			jedis = redis_pool.getResource();
			// The float form of incrBy. Adding 0.1 to a stored "1.5" returns 1.6, subject to
			// Redis's float formatting.
			Double ok = jedis.incrByFloat(key, increment);
			return ok;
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
	 * 根据键设置多个值
	 *
	 * @param rs
	 * @param keysvalues
	 * @return
	 */
	public String msetString(RecordSet rs, String[] keysvalues) {
		Jedis jedis = null;
		try {
			jedis = redis_pool.getResource();
			// keysvalues alternates key and value, for example {"a","1","b","2"} sets a=1 and b=2
			// in one atomic MSET.
			String ok = jedis.mset(keysvalues);
			return ok;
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

	/**
	 * 根据键获取值
	 *
	 * @param rs
	 * @param key
	 * @return
	 */
	@MethodService(name = "getString", description = "根据键获取值")
	public String getString(RecordSet rs, String key) {
		Jedis jedis = null;
		// value stays null on error, so a failure looks the same to the caller as a missing key.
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

	/**
	 * 根据键获取值 组合使用get方法
	 *
	 * @param rs
	 * @param keys
	 * @return
	 */
	public List<String> mgetString(RecordSet rs, String[] keys) {
		Jedis jedis = null;
		try {
			jedis = redis_pool.getResource();
			// The returned list lines up with keys by position and holds null where a key is
			// missing or not a string.
			List<String> values = jedis.mget(keys);
			return values;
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

	/**
	 * 将哈希表 key 中的域名为key的字段的值赋为value; ------------------------------------------
	 * 1、如果field在哈希表中是一个新建字段并且值设置成功，返回1，如果哈希表中域字段已经存在且旧值已被新值覆盖，返回0
	 * 2、如果hash表不存在，则它首先使用一个空的哈希表,此命令将确保包含指定的字段。 3、如果field字段的类型不对应一个字符串值，则操作将被拒绝
	 *
	 * @param rs
	 * @param key
	 * @param field
	 * @param value
	 * @return
	 */
	public Long hset(RecordSet rs, String key, String field, String value) {
		Jedis jedis = null;
		// A null value is stored as "", in the same way as setString.
		value = value == null ? "" : value; // redis 不允许值为null
		try {
			jedis = redis_pool.getResource();
			// Returns 1 when the field was newly created and 0 when an existing field was
			// overwritten. The error fallback is also 0.
			Long ok = jedis.hset(key, field, value);
			return ok;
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
		return 0l;
	}

	/**
	 * 将json对象存放到redis
	 *
	 * @param rs
	 * @param key
	 * @param field
	 * @param value
	 * @return
	 */
	public Long hsetObject(RecordSet rs, String key, String field, Object value) {
		Jedis jedis = null;
		try {
			jedis = redis_pool.getResource();
			// A null object is stored as "". Anything else is serialized with fastjson's
			// JSON.toJSONString before HSET.
			String temp = "";
			if (null != value) {
				temp = JSON.toJSONString(value);
			}
			Long ok = jedis.hset(key, field, temp);
			return ok;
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
		return 0l;
	}

	/**
	 * 将多个字段及其值设置到哈希表 key 中
	 * 如果hash表不存在，则它首先使用一个空的哈希表,此命令将确保包含指定的字段。
	 *
	 * @param rs
	 * @param key  表名
	 * @param hash 字段及其值
	 * @return
	 */
	public Boolean hmset(RecordSet rs, String key, Map<String, String> hash) {
		// An empty map is rejected early because HMSET needs at least one field-value pair.
		if (hash == null || hash.size() == 0) {
			return false;
		}
		Jedis jedis = null;
		try {
			jedis = redis_pool.getResource();
			String ok = jedis.hmset(key, hash);
			// true only when the server replies "OK".
			return "OK".equals(ok);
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
	 * 通过管道批量将多个哈希表的字段及其值写入redis
	 * 如果hash表不存在，则它首先使用一个空的哈希表,此命令将确保包含指定的字段。
	 *
	 * @param rs
	 * @param hashes field：表名 value：K：key V：value
	 * @return
	 */
	public Boolean hmsetAll(RecordSet rs, Map<String, Map<String, String>> hashes) {
		if (hashes == null || hashes.size() == 0) {
			return false;
		}
		Jedis jedis = null;
		try {
			jedis = redis_pool.getResource();
			// All the HMSET commands are queued on one pipeline, so the hashes are written with a
			// single round trip instead of one per key.
			Pipeline pipeline = jedis.pipelined();
			for (Map.Entry<String, Map<String, String>> entry : hashes.entrySet()) {
				pipeline.hmset(entry.getKey(), entry.getValue());
			}
			// sync sends the queued commands and reads every reply. The method then returns true
			// without looking at those replies.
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
		// A null or empty field list returns 0 without contacting the server, because HDEL needs
		// at least one field.
		if (field == null || field.size() == 0) {
			return 0l;
		}
		Jedis jedis = null;
		try {
			jedis = redis_pool.getResource();
			// Returns the number of fields actually removed. Fields that did not exist are not
			// counted.
			Long ok = jedis.hdel(key, field.toArray(new String[0]));
			return ok;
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
		return 0l;
	}

	/**
	 * @param rs
	 * @param key
	 * @param field
	 * @return
	 */
	public Boolean hexists(RecordSet rs, String key, String field) {
		Jedis jedis = null;
		try {
			jedis = redis_pool.getResource();
			// false also covers a missing key, as well as the error path.
			Boolean ok = jedis.hexists(key, field);
			return ok;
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

	/**
	 * 获取存储在哈希表中指定字段的值。
	 *
	 * @param rs
	 * @param key
	 * @param field
	 * @return
	 */
	public String hget(RecordSet rs, String key, String field) {
		Jedis jedis = null;
		try {
			jedis = redis_pool.getResource();
			// null when the key or the field is missing, and also after an error.
			String value = jedis.hget(key, field);
			return value;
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

	/**
	 * 获取在哈希表中指定 key 的所有字段和值
	 *
	 * @param rs
	 * @param key
	 * @return 哈希表中的字段和值
	 */
	public Map<String, String> hgetAll(RecordSet rs, String key) {
		Jedis jedis = null;
		try {
			jedis = redis_pool.getResource();
			// A missing key gives an empty map, while an error gives null.
			Map<String, String> value = jedis.hgetAll(key);
			return value;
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


	/**
	 * 批量获取key的值
	 *
	 * @param rs
	 * @param keys
	 * @return
	 */
	public Map<String, String> hgetAllBatch(RecordSet rs, List<String> keys) {
		Jedis jedis = null;
		Pipeline pipeline = null;
		// Every hash found is merged into this one flat map, so the key each field came from is
		// lost.
		Map<String, String> result = new HashMap<String, String>();
		try {
			jedis = redis_pool.getResource();
			pipeline = jedis.pipelined();
			List<Response<Map<String, String>>> resultList = new ArrayList<Response<Map<String, String>>>();
			// An HGETALL is queued for each key and its Response kept. The values can only be read
			// after sync below.
			for (String key : keys) {
				Response<Map<String, String>> resByKey = pipeline.hgetAll(key);
				resultList.add(resByKey);
			}
			// Reading a Response before sync fails, so this call has to come before the loop that
			// reads the results.
			pipeline.sync();
			for (Response<Map<String, String>> resultItem : resultList) {
				if (resultItem != null && resultItem.get() != null) {
					// Hashes are merged in the order of keys, so a field present in several hashes
					// keeps the last one's value. For example, a={x:1} and b={x:2} give {x:2}.
					result.putAll(resultItem.get());
				}
			}
			return result;
		} catch (Exception e) {
			if (null != jedis) {
				jedis.close();
				jedis = null;
			}
			logger.error("redis异常hgetAllBatch，keys:{}", keys, e);
		} finally {
			// The pipeline is closed after its connection has gone back to the pool. It is only
			// closed when redis_pool is non-null, which it must be for a pipeline to exist.
			if (null != redis_pool) {
				if (null != jedis) {
					jedis.close();
				}
				if (null != pipeline) {
					pipeline.close();
				}
			}
		}
		return null;
	}

	/**
	 * 获取所有哈希表中的字段
	 *
	 * @param rs
	 * @param key
	 * @return
	 */
	public Set<String> hkeys(RecordSet rs, String key) {
		Jedis jedis = null;
		try {
			jedis = redis_pool.getResource();
			// Returns only the field names. Use hgetAll or hvals to get the values.
			Set<String> value = jedis.hkeys(key);
			return value;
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

	/**
	 * 获取哈希表中字段的数量
	 *
	 * @param rs
	 * @param key
	 * @return
	 */
	public Long hlen(RecordSet rs, String key) {
		Jedis jedis = null;
		try {
			jedis = redis_pool.getResource();
			// 0 for a missing key, and 0 again after an error.
			Long value = jedis.hlen(key);
			return value;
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
		return 0l;
	}

	/**
	 * 批量获取所有哈希表中的字段数量
	 *
	 * @param rs
	 * @param keys
	 * @return
	 */
	public Long hlenAll(RecordSet rs, List<String> keys) {
		Jedis jedis = null;
		Pipeline pipeline = null;
		try {
			jedis = redis_pool.getResource();
			pipeline = jedis.pipelined();
			// The total field count across all the listed hashes, gathered with one pipelined
			// round trip.
			Long result = 0l;
			List<Response<Long>> resultList = new ArrayList<Response<Long>>();
			for (String key : keys) {
				Response<Long> resultByKey = pipeline.hlen(key);
				resultList.add(resultByKey);
			}
			pipeline.sync();
			for (Response<Long> resultItem : resultList) {
				// Each reply is unboxed and added. For example, hashes with 3 and 5 fields give 8,
				// and a missing key adds 0.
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
			if (null != redis_pool) {
				if (null != jedis) {
					jedis.close();
				}
				if (null != pipeline) {
					pipeline.close();
				}
			}
		}
		return 0l;
	}

	/**
	 * 获取存储在哈希表中指定字段的值
	 *
	 * @param rs
	 * @param key
	 * @param fields
	 * @return
	 */
	public List<String> hmget(RecordSet rs, String key, String[] fields) {
		Jedis jedis = null;
		try {
			jedis = redis_pool.getResource();
			// The result lines up with fields by position and holds null for each absent field.
			List<String> value = jedis.hmget(key, fields);
			return value;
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

	/**
	 * 获取哈希表中所有值
	 *
	 * @param rs
	 * @param key
	 * @return
	 */
	public List<String> hvals(RecordSet rs, String key) {
		Jedis jedis = null;
		try {
			jedis = redis_pool.getResource();
			// Returns only the values, in the same order as the field names that hkeys returns.
			List<String> value = jedis.hvals(key);
			return value;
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
	 * 用于增量迭代哈希表中的字段
	 *
	 * @param rs
	 * @param key
	 * @param pattern
	 * @return
	 */
	public List<Map.Entry<String, String>> hscan(RecordSet rs, String key, String pattern) {
		Jedis jedis = null;
		try {
			jedis = redis_pool.getResource();
			int scanCursor = 0;
			// A List is used here, so any field that HSCAN reports twice appears twice. scan, by
			// contrast, collapses duplicates through a HashSet.
			List<Map.Entry<String, String>> results = new ArrayList<Map.Entry<String, String>>();
			ScanParams params = new ScanParams();
			params.match(pattern);
			params.count(10000);
			do {
				ScanResult<Map.Entry<String, String>> scanResult = jedis.hscan(key, String.valueOf(scanCursor), params);
				// The same cursor loop as scan, run over the fields of one hash that match
				// pattern.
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

	/**
	 * 为哈希表 key 中的指定字段的整数值加上增量 increment
	 *
	 * @param rs
	 * @param key
	 * @return
	 */
	public Long hincrBy(RecordSet rs, String key, String field, long increment) {
		Jedis jedis = null;
		try {
			jedis = redis_pool.getResource();
			// A missing field counts as 0, so the first call with increment 5 returns 5. On error
			// the method returns null.
			Long ok = jedis.hincrBy(key, field, increment);
			return ok;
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
	 * 将value 插入到列表 key 中元素 pivot 之前或之后，当且仅当 key 存在并且是一个列表。 和 lpush 命令相反，当 key 不存在时，linsert命令不会在创建一个与key关联的空链表，它什么也不做。
	 *
	 * @param rs
	 * @param key
	 * @param where
	 * @param pivot
	 * @param value
	 * @return 列表长度，出错时为-1
	 */
	public Long linsert(RecordSet rs, String key, ListPosition where, String pivot, String value) {
		Jedis jedis = null;
		// A null value is stored as "", as the other writers do.
		value = value == null ? "" : value;  // redis 不允许值为null
		try {
			jedis = redis_pool.getResource();
			// Returns the new list length, 0 when the key is missing and -1 when pivot is not
			// found. That -1 cannot be told apart from the error fallback below.
			Long ok = jedis.linsert(key, where, pivot, value);
			return ok;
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

	/**
	 * 将一个或多个值插入到列表表头 键不存在，一个空列表会被创建并执行 LPUSH 操作。 key 存在但不是列表类型，返回一个错误。
	 *
	 * @param rs
	 * @param key    表名
	 * @param values 值
	 * @return 执行 LPUSH 命令后，列表的长度
	 */
	public Long lpush(RecordSet rs, String key, String[] values) {
		Jedis jedis = null;
		try {
			jedis = redis_pool.getResource();
			// The values are pushed one after another to the head, so {"a","b"} leaves b in front
			// of a.
			Long ok = jedis.lpush(key, values);
			return ok;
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
		return 0l;
	}


	/**
	 * 将一个或多个值插入到列表末尾 键不存在，一个空列表会被创建并执行 rpush 操作。 key 存在但不是列表类型，返回一个错误。
	 *
	 * @param rs
	 * @param key    表名
	 * @param values 值
	 * @return
	 */
	public Long rpush(RecordSet rs, String key, String[] values) {
		Jedis jedis = null;
		try {
			jedis = redis_pool.getResource();
			// Appends in order, so {"a","b"} leaves b at the tail. Returns the new length.
			Long ok = jedis.rpush(key, values);
			return ok;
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
		return 0l;
	}

	/**
	 * 通过索引设置列表元素的值
	 *
	 * @param rs
	 * @param key   表名
	 * @param index 索引
	 * @param value 值
	 * @return
	 */
	public String lset(RecordSet rs, String key, Long index, String value) {
		Jedis jedis = null;
		value = value == null ? "" : value; // redis 不允许值为null
		try {
			jedis = redis_pool.getResource();
			// index may be negative to count from the tail, where -1 is the last element. An index
			// out of range makes the server return an error, so the method returns null.
			String ok = jedis.lset(key, index, value);
			return ok;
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

	/**
	 * 移除列表元素 命令表示删除列表中前 count 次出现的值为 value 的元素 count > 0:从表头向表尾搜索，移除与 VALUE 相等的元素，数量为 count 。 count < 0:从表尾向表头搜索，移除与 VALUE
	 * 相等的元素，数量为 count 的绝对值。 count = 0 : 移除表中所有与 VALUE 相等的元素。
	 *
	 * @param rs
	 * @param key   表名
	 * @param count >0 ... <0 ...
	 * @return
	 */
	public Long lrem(RecordSet rs, String key, long count, String value) {
		Jedis jedis = null;
		try {
			jedis = redis_pool.getResource();
			// Returns how many elements were removed, for example 2 when count is 2 and value
			// occurs three times.
			Long ok = jedis.lrem(key, count, value);
			return ok;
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

	/**
	 * 从列表末尾移除并获取count个元素
	 *
	 * @param rs
	 * @param key   表名
	 * @param count 整数值>0
	 * @return
	 */
	public List<String> rpop(RecordSet rs, String key, int count) {
		Jedis jedis = null;
		try {
			jedis = redis_pool.getResource();
			// Pops up to count elements from the tail. Fewer are returned when the list is
			// shorter.
			List<String> ok = jedis.rpop(key, count);
			return ok;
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

	/**
	 * 从列表表头移除并获取count个元素
	 *
	 * @param rs
	 * @param key   表名
	 * @param count 整数值>0
	 * @return
	 */
	public List<String> lpop(RecordSet rs, String key, int count) {
		Jedis jedis = null;
		try {
			jedis = redis_pool.getResource();
			// The head counterpart of rpop, with elements returned in the order they were popped.
			List<String> ok = jedis.lpop(key, count);
			return ok;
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

	/**
	 * 获取列表指定范围内的元素
	 *
	 * @param rs
	 * @param key   表名
	 * @param start 开始
	 * @param stop  结尾
	 * @return
	 */
	public List<String> lrange(RecordSet rs, String key, long start, long stop) {
		Jedis jedis = null;
		try {
			jedis = redis_pool.getResource();
			// Both bounds are inclusive and may be negative, so 0 to -1 returns the whole list.
			List<String> value = jedis.lrange(key, start, stop);
			return value;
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

	/**
	 * 移除并获取列表的第一个元素 如果列表没有元素会阻塞列表直到等待超时或发现可弹出元素为止
	 *
	 * @param rs
	 * @param key     表名
	 * @param timeout 秒
	 * @return
	 */
	public List<String> blpop(RecordSet rs, String key, int timeout) {
		Jedis jedis = null;
		try {
			jedis = redis_pool.getResource();
			// Holds the pooled connection for up to timeout seconds. The reply pairs the key with
			// the popped value, and a timeout returns null.
			List<String> value = jedis.blpop(timeout, key);
			return value;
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

	/**
	 * 移除并获取列表的最后一个元素 如果列表没有元素会阻塞列表直到等待超时或发现可弹出元素为止
	 *
	 * @param rs
	 * @param key     表名
	 * @param timeout 秒
	 * @return
	 */
	public List<String> brpop(RecordSet rs, String key, int timeout) {
		Jedis jedis = null;
		try {
			jedis = redis_pool.getResource();
			// The same as blpop, but it pops from the tail.
			List<String> value = jedis.brpop(timeout, key);
			return value;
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

	/**
	 * 通过索引获取列表的元素
	 *
	 * @param rs
	 * @param key   表名
	 * @param index 索引
	 * @return
	 */
	public String lindex(RecordSet rs, String key, long index) {
		Jedis jedis = null;
		try {
			jedis = redis_pool.getResource();
			// A negative index counts from the tail. Out of range gives null.
			String ok = jedis.lindex(key, index);
			return ok;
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

	/**
	 * 获取列表长度
	 *
	 * @param rs
	 * @param key 表名
	 * @return
	 */
	public Long llen(RecordSet rs, String key) {
		Jedis jedis = null;
		try {
			jedis = redis_pool.getResource();
			// 0 for a missing key, and the same after an error.
			Long ok = jedis.llen(key);
			return ok;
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

	/**
	 * Adds members to an unordered set. Returns how many were new, so members already present are
	 * not counted.
	 */
	public Long sadd(RecordSet rs, String key, String[] members) {
		Jedis jedis = null;
		try {
			jedis = redis_pool.getResource();
			Long ok = jedis.sadd(key, members);
			return ok;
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

	/**
	 * Returns how many of the given members were present and removed.
	 */
	public Long srem(RecordSet rs, String key, String[] members) {
		Jedis jedis = null;
		try {
			jedis = redis_pool.getResource();
			Long ok = jedis.srem(key, members);
			return ok;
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

	/**
	 * Returns the number of members in the set, and 0 for a missing key.
	 */
	public Long scard(RecordSet rs, String key) {
		Jedis jedis = null;
		try {
			jedis = redis_pool.getResource();
			Long ok = jedis.scard(key);
			return ok;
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

	/**
	 * Returns the members of the first key that appear in none of the other keys.
	 */
	public Set<String> sdiff(RecordSet rs, String[] keys) {
		Jedis jedis = null;
		try {
			jedis = redis_pool.getResource();
			Set<String> ok = jedis.sdiff(keys);
			return ok;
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

	/**
	 * Returns only the members present in every listed set. A missing key counts as an empty set,
	 * which makes the result empty.
	 */
	public Set<String> sinter(RecordSet rs, String[] keys) {
		Jedis jedis = null;
		try {
			jedis = redis_pool.getResource();
			Set<String> ok = jedis.sinter(keys);
			return ok;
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

	/**
	 * Returns the union of all listed sets, each member appearing once.
	 */
	public Set<String> sunion(RecordSet rs, String[] keys) {
		Jedis jedis = null;
		try {
			jedis = redis_pool.getResource();
			Set<String> ok = jedis.sunion(keys);
			return ok;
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
	 * 判断 member 元素是否集合 key 的成员。
	 *
	 * @param rs
	 * @param key		集合key
	 * @param member	判断元素
	 * @return Boolean true 存在  false 不存在
	 */
	public Boolean linsert(RecordSet rs, String key, String member) {
		Jedis jedis = null;
		// Despite the linsert name, this overload runs SISMEMBER. A null member is tested as "".
		member = member == null ? "" : member; // redis 不允许值为null
		try {
			jedis = redis_pool.getResource();
			Boolean ok = jedis.sismember(key, member);
			return ok;
		} catch (Exception e) {
			if (null != jedis) {
				jedis.close();
				jedis = null;
			}
			logger.error("redis异常linsert，key:{},member:{}", member, e);
		} finally {
			if (null != redis_pool && null != jedis) {
				jedis.close();
			}
		}
		return false;
	}

	/**
	 * 返回集合 key 中的元素
	 *
	 * @param rs
	 * @param key	集合key
	 * @return Set 集合中的元素
	 */
	public Set<String> smembers(RecordSet rs, String key) {
		Jedis jedis = null;
		try {
			jedis = redis_pool.getResource();
			// Returns every member at once. A missing key gives an empty set, while an error gives
			// null.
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
	 * 向有序集合存放单个元素及其分值
	 *
	 * @param rs
	 * @param key
	 * @return
	 */
	public Long saddOne(RecordSet rs, String key, double score, String member) {
		// Writes to a sorted set with ZADD, despite the sadd name. A null member is stored as "".
		Jedis jedis = null;
		member = member == null ? "" : member;
		try {
			jedis = redis_pool.getResource();
			// Returns 1 when the member is new. When the member exists, its score is updated and
			// the result is 0.
			Long ok = jedis.zadd(key, score, member);
			return ok;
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
		return 0l;
	}

	/**
	 * 向有序集合存放多个元素及其分值
	 *
	 * @param rs
	 * @param key
	 * @return
	 */
	public Long sadd(RecordSet rs, String key, Map<String, Double> scoreMembers) {
		// This sadd overload also uses ZADD. The map goes from member to score, for example
		// {"a":1.0,"b":2.0}.
		Jedis jedis = null;
		try {
			jedis = redis_pool.getResource();
			Long ok = jedis.zadd(key, scoreMembers);
			return ok;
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
		return 0l;
	}

	/**
	 * 返回有序集合中key值在区间内的数据，按score进行升序排序
	 *
	 * @param rs
	 * @param key
	 * @return
	 */
	public List<String> zrange(RecordSet rs, String key, long start, long stop) {
		Jedis jedis = null;
		try {
			jedis = redis_pool.getResource();
			// Indices follow ascending score, with inclusive bounds. 0 to -1 returns every member.
			List<String> ok = jedis.zrange(key, start, stop);
			return ok;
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

	/**
	 * 队列中删除并返回第一个数据
	 *
	 * @param rs
	 * @param key
	 * @return java.lang.String
	 */
	public String zpopmin(RecordSet rs, String key) {
		Jedis jedis = null;
		try {
			jedis = redis_pool.getResource();
			// Removes and returns the lowest-score member. A null Tuple means the set is empty or
			// missing.
			Tuple result = jedis.zpopmin(key);
			if (null == result) {
				return null;
			}
			return result.getElement();
		} catch (Exception e) {
			if (null != jedis) {
				jedis.close();
				jedis = null;
			}
			logger.error("redis异常zpopmin，key:{}", key, e);
		} finally {
			if (null != redis_pool && null != jedis) {
				jedis.close();
			}
		}
		return null;
	}

	/**
	 * 队列中删除并返回最后一个数据
	 *
	 * @param rs
	 * @param key
	 * @return java.lang.String
	 */
	public String zpopmax(RecordSet rs, String key) {
		Jedis jedis = null;
		try {
			jedis = redis_pool.getResource();
			// Removes and returns the highest-score member, using the same null handling as
			// zpopmin.
			Tuple result = jedis.zpopmax(key);
			if (null == result) {
				return null;
			}
			return result.getElement();
		} catch (Exception e) {
			if (null != jedis) {
				jedis.close();
				jedis = null;
			}
			logger.error("redis异常zpopmax，key:{}", key, e);
		} finally {
			if (null != redis_pool && null != jedis) {
				jedis.close();
			}
		}
		return null;
	}

	/**
	 * 队列中获取第一个数据
	 *
	 * @param rs
	 * @param key
	 * @return java.lang.String
	 */
	public String zfirst(RecordSet rs, String key) {
		Jedis jedis = null;
		try {
			jedis = redis_pool.getResource();
			// Reads the lowest-score member without removing it, by taking the range from 0 to 0.
			List<String> results = jedis.zrange(key, 0, 0);
			// Double negation of isNotEmpty: a null or empty result gives null.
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

	/**
	 * 队列中获取最后一个数据
	 *
	 * @param rs
	 * @param key
	 * @return java.lang.String
	 */
	public String zlast(RecordSet rs, String key) {
		Jedis jedis = null;
		try {
			jedis = redis_pool.getResource();
			// Reading the reversed range from 0 to 0 gives the highest-score member without
			// removing it.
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

	/**
	 * 获取队列第一个数据，包括值和分值
	 *
	 * @param rs
	 * @param key
	 * @return com.lanrilor.snest.engine.utils.Tuple<java.lang.String, java.lang.Double>
	 */
	public com.lanrilor.snest.engine.utils.Tuple<String, Double> zFirstWithScores(RecordSet rs, String key) {
		Jedis jedis = null;
		try {
			jedis = redis_pool.getResource();
			// The same first-member read as zfirst, keeping the score as well.
			List<Tuple> results = jedis.zrangeWithScores(key, 0, 0);
			if (CollectionUtils.isEmpty(results)) {
				return null;
			}
			// The Redis tuple is copied into the engine's own Tuple type, constructed raw with
			// element and score.
			return new com.lanrilor.snest.engine.utils.Tuple(results.get(0).getElement(),
					results.get(0).getScore());
		} catch (Exception e) {
			if (null != jedis) {
				jedis.close();
				jedis = null;
			}
			logger.error("redis异常zFirstWithScores，key:{}", key, e);
		} finally {
			if (null != redis_pool && null != jedis) {
				jedis.close();
			}
		}
		return null;
	}

	/**
	 * 获取队列最后一个数据，包括值和分值
	 *
	 * @param rs
	 * @param key
	 * @return com.lanrilor.snest.engine.utils.Tuple<java.lang.String, java.lang.Double>
	 */
	public com.lanrilor.snest.engine.utils.Tuple<String, Double> zLastWithScores(RecordSet rs, String key) {
		Jedis jedis = null;
		try {
			jedis = redis_pool.getResource();
			// The highest-score member with its score, read through the reversed range.
			List<Tuple> results = jedis.zrevrangeWithScores(key, 0, 0);
			if (CollectionUtils.isEmpty(results)) {
				return null;
			}
			return new com.lanrilor.snest.engine.utils.Tuple(results.get(0).getElement(),
					results.get(0).getScore());
		} catch (Exception e) {
			if (null != jedis) {
				jedis.close();
				jedis = null;
			}
			logger.error("redis异常zLastWithScores，key:{}", key, e);
		} finally {
			if (null != redis_pool && null != jedis) {
				jedis.close();
			}
		}
		return null;
	}

	/**
	 * 根据有序集合的索引范围查询成员及分值，传进来的start=1,stop=3，会查询第二个到第四个成员
	 *
	 * @param rs
	 * @param key
	 * @param start
	 * @param stop
	 * @return 成员及分值列表，无数据时为null
	 **/
	public List<com.lanrilor.snest.engine.utils.Tuple> zrangeWithScores(RecordSet rs, String key, long start, long stop) {
		Jedis jedis = null;
		try {
			jedis = redis_pool.getResource();
			List<Tuple> temp = jedis.zrangeWithScores(key, start, stop);
			// An empty result is turned into null, not an empty list, as the return description
			// states.
			if (CollectionUtils.isEmpty(temp)) {
				return null;
			}
			// Each Redis tuple is converted into the engine's Tuple type, keeping the
			// ascending-score order.
			return temp.stream().map(p -> new com.lanrilor.snest.engine.utils.Tuple(p.getElement(), p.getScore()))
					.collect(Collectors.toList());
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

	/**
	 * 根据有序集合的score查询
	 *
	 * @param rs
	 * @param key
	 * @param start
	 * @param stop
	 * @return java.util.List<java.lang.String>
	 **/
	public List<String> zrangeByScore(RecordSet rs, String key, String start, String stop) {
		Jedis jedis = null;
		try {
			jedis = redis_pool.getResource();
			// The bounds are strings so that Redis range syntax can be passed through, such as
			// "-inf", "+inf" or "(5" for an exclusive 5.
			List<String> temp = jedis.zrangeByScore(key, start, stop);
			return temp;
		} catch (Exception e) {
			if (null != jedis) {
				jedis.close();
				jedis = null;
			}
			logger.error("redis异常zrangeByScores，key:{},start:{},stop:{}", key, start, stop, e);
		} finally {
			if (null != redis_pool && null != jedis) {
				jedis.close();
			}
		}
		return null;
	}

	/**
	 * 根据分数删除有序集合中的元素
	 */
	public long zremrangeByScore(RecordSet rs, String key, String start, String stop) {
		Jedis jedis = null;
		try {
			jedis = redis_pool.getResource();
			// Returns the number of members removed whose scores fall within the string bounds,
			// which accept the same syntax as zrangeByScore.
			long count = jedis.zremrangeByScore(key, start, stop);
			return count;
		} catch (Exception e) {
			if (null != jedis) {
				jedis.close();
				jedis = null;
			}
			logger.error("redis异常zremrangeByScore，key:{},start:{},stop:{}", key, start, stop, e);
		} finally {
			if (null != redis_pool && null != jedis) {
				jedis.close();
			}
		}
		// -1 marks an error, because a real removal count is never negative.
		return -1;
	}

	/**
	 * 根据有序集合的索引范围查询，按照分数由高到低排序
	 *
	 * @param rs
	 * @param key
	 * @param start
	 * @param stop
	 * @return java.util.List<java.lang.String>
	 **/
	public List<String> zrevrange(RecordSet rs, String key, long start, long stop) {
		Jedis jedis = null;
		try {
			jedis = redis_pool.getResource();
			// The rank bounds are counted from the highest score. 0 to 2 gives the top three
			// members.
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

	/**
	 * 根据有序集合的分数查询，按照分数由高到低排序
	 *
	 * @param rs
	 * @param key
	 * @param start
	 * @param stop
	 * @return java.util.List<java.lang.String>
	 **/
	public List<String> zrevrangeByScore(RecordSet rs, String key, String start, String stop) {
		Jedis jedis = null;
		try {
			jedis = redis_pool.getResource();
			// The bounds are passed straight to the reversed Jedis call, which takes its first
			// bound as the maximum score. The high bound therefore goes in start. For example,
			// start "10" and stop "5" covers scores from 10 down to 5.
			List<String> temp = jedis.zrevrangeByScore(key, start, stop);
			return temp;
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

	/**
	 * 根据有序集合的索引范围查询成员及分值，按分数由高到低排序，索引从0开始
	 *
	 * @param rs
	 * @param key
	 * @param start
	 * @param stop
	 * @return 成员及分值列表，无数据时为null
	 **/
	public List<com.lanrilor.snest.engine.utils.Tuple> zrevrangeWithScores(RecordSet rs, String key, long start, long stop) {
		Jedis jedis = null;
		try {
			jedis = redis_pool.getResource();
			// The descending-order twin of zrangeWithScores, with the same rule of returning null
			// when empty.
			List<Tuple> temp = jedis.zrevrangeWithScores(key, start, stop);
			if (CollectionUtils.isEmpty(temp)) {
				return null;
			}
			return temp.stream().map(p -> new com.lanrilor.snest.engine.utils.Tuple(p.getElement(), p.getScore()))
					.collect(Collectors.toList());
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

	/**
	 * 返回有序集 key 中元素的个数
	 *
	 * @param rs
	 * @param key
	 * @return java.lang.Long
	 **/
	public Long zcard(RecordSet rs, String key) {
		Jedis jedis = null;
		try {
			jedis = redis_pool.getResource();
			// Returns the number of members, and 0 for a missing key.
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

	/**
	 * 计算在有序集合中指定区间分数的成员数
	 *
	 * @param rs
	 * @param key
	 * @param min
	 * @param max
	 * @return java.lang.Long
	 **/
	public Long zcount(RecordSet rs, String key, Double min, Double max) {
		Jedis jedis = null;
		try {
			jedis = redis_pool.getResource();
			// Both bounds are inclusive and must be non-null, because the Double arguments are
			// unboxed. For example, min 1.0 and max 3.0 counts scores 1, 2 and 3.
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

	/**
	 * 计算在有序集合中指定成员的排名
	 *
	 * @param rs
	 * @param key
	 * @param member
	 * @return java.lang.Long
	 **/
	public Long zrank(RecordSet rs, String key, String member) {
		Jedis jedis = null;
		try {
			jedis = redis_pool.getResource();
			// The rank is zero-based by ascending score. When the member is absent, the reply is
			// null.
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

	/**
	 * 用于移除有序集中的一个或多个成员
	 *
	 * @param rs
	 * @param key
	 * @param members
	 * @return java.lang.Long
	 */
	public Long zrem(RecordSet rs, String key, String[] members) {
		Jedis jedis = null;
		try {
			jedis = redis_pool.getResource();
			// Returns how many of the given members existed and were removed.
			Long ok = jedis.zrem(key, members);
			return ok;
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

	/**
	 * 返回有序集中指定成员的排名，有序集成员按分数值递减(从大到小)排序，排名以 0 为底
	 *
	 * @param rs
	 * @param key
	 * @param member
	 * @return java.lang.Long
	 **/
	public Long zrevrank(RecordSet rs, String key, String member) {
		Jedis jedis = null;
		try {
			jedis = redis_pool.getResource();
			// The rank is zero-based by descending score, so the highest-score member is 0.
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

	/**
	 * 返回有序集中，成员的分数值
	 *
	 * @param rs
	 * @param key
	 * @param member
	 * @return java.lang.Double
	 **/
	public Double zscore(RecordSet rs, String key, String member) {
		Jedis jedis = null;
		try {
			jedis = redis_pool.getResource();
			// Returns null when the member is absent. After an error the fallback is 0.0.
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
	 * 尝试获取锁，锁不存在时设置并返回true
	 * @param rs
	 * @param lockKey
	 * @param requestId
	 * @param expireTime 毫秒
	 * @return
	 */
	public Boolean tryGetLock(RecordSet rs, String lockKey, String requestId, int expireTime) {
		Jedis jedis = null;
		try {
			jedis = redis_pool.getResource();
			// SET with NX and PX writes the lock key only if it is absent and gives it an expiry,
			// both in one atomic command.
			SetParams params = new SetParams();
			params.nx(); // Only set the key if it does not already exist.
			// The expiry is in milliseconds, so a holder that never releases the lock loses it
			// after expireTime. For example, 30000 gives 30 seconds.
			params.px(expireTime);
			String result = jedis.set(lockKey, requestId, params);
			// The reply is "OK" when the lock was taken, and null when another holder already owns
			// the key, which yields false below.
			if ("OK".equals(result)) {
				return true;
			}
		} catch (Exception e) {
			if (null != jedis) {
				jedis.close();
				jedis = null;
			}
			logger.error("redis异常tryGetLock, lockKey:{}, requestId:{}, expireTime:{}",lockKey, requestId, expireTime, e);
		} finally {
			if (null != redis_pool && null != jedis) {
				jedis.close();
			}
		}
		return false;
	}

	/**
	 * 释放锁，仅当存储的值与requestId一致时才删除
	 * @param rs
	 * @param lockKey
	 * @param requestId
	 * @return
	 */
	public boolean releaseLock(RecordSet rs, String lockKey, String requestId) {
		Jedis jedis = null;
		try {
			jedis = redis_pool.getResource();
			// The Lua script compares the stored value with requestId and deletes the key only
			// when they match. Redis runs the whole script atomically, so the lock cannot change
			// hands between the check and the delete.
			String script = "if redis.call('get', KEYS[1]) == ARGV[1] then return redis.call('del', KEYS[1]) else return 0 end";
			// KEYS[1] is lockKey and ARGV[1] is requestId. The result is 1 after a delete, and 0
			// when the key is missing or held by another value.
			Object result = jedis.eval(script, Collections.singletonList(lockKey), Collections.singletonList(requestId));
			Long success = 1L;
			// Only a Long 1 counts as success. Any other reply means the caller did not hold the
			// lock.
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

	/**
	 * 发布消息
	 *
	 * @param rs
	 * @param channel
	 * @param message
	 */
	public void publish(RecordSet rs, String channel, String message) {
		Jedis jedis = null;
		try {
			jedis = redis_pool.getResource();
			// The reply is the number of subscribers that received the message. It is only logged
			// at debug level, and the method returns nothing.
			long subscriberCount = jedis.publish(channel, message);
			logger.debug("向{}通道发布消息‘{}’，接收到该消息的订阅者数量：{}", channel, message, subscriberCount);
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
	 * 批量发布消息
	 *
	 * @param rs
	 * @param channel
	 * @param messages
	 */
	public void publishBatch(RecordSet rs, String channel, List<String> messages) {
		Jedis jedis = null;
		try {
			jedis = redis_pool.getResource();
			// Every message goes to the same channel through one pipeline, so there is one round
			// trip no matter how many messages are sent.
			Pipeline pipeline = jedis.pipelined();
			for (String message : messages) {
				pipeline.publish(channel, message);
			}
			// sync flushes the queued PUBLISH commands and reads their replies. The subscriber
			// counts are discarded.
			pipeline.sync();
		} catch (Exception e) {
			logger.error("向{}通道发布消息‘{}’发生异常", channel, messages, e);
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
	 * 订阅消息
	 *
	 * @param rs
	 * @param channel       订阅通道
	 * @param callBackModel 回调模型
	 * @param calBaskMethod 回调方法
	 */
	public void subscribe(RecordSet rs, List<String> channel, String callBackModel, String calBaskMethod) {
		Jedis jedis = null;
		try {
			jedis = redis_pool.getResource();
			// Jedis.subscribe blocks the calling thread and keeps this connection until every
			// channel is unsubscribed, so callers usually run it on a dedicated thread.
			jedis.subscribe(new JedisPubSub() {
				public void onMessage(String channel, String message) {
					try {
						// Each message gets its own Meta derived from the subscriber's RecordSet,
						// so callbacks do not share state with each other or with the original
						// call.
						Meta meta = rs.getMeta().createNewMeta();
						BaseContextHandler.setMeta(meta);
						// Invokes the method calBaskMethod on the model callBackModel, with the
						// channel and the message as arguments.
						meta.get(callBackModel).call(calBaskMethod, channel, message);
						// The message's Meta is closed through the business data-access layer
						// after the callback. An exception in the callback skips this close and is
						// only logged, and the subscription keeps running.
						ModelDataAccessFactory.getDataAccess(ModelTypeEnum.Buss).close(meta);
					} catch (Exception e) {
						logger.error("redis订阅回调异常：", e);
					}
				}

				// Called once for each channel as it is subscribed. The only action is to log the
				// channel and the callback target.
				public void onSubscribe(String channel, int subscribedChannels) {
					logger.info("订阅了通道{}，回调服务为{}.{}", String.join(",", channel), callBackModel, calBaskMethod);
				}
			}, channel.toArray(new String[0]));
		} catch (Exception e) {
			// Reached when the subscription fails or the connection drops. The connection is then
			// closed here, and the method returns.
			logger.error("redis订阅异常：{}", e.toString());
			if (null != jedis) {
				jedis.close();
			}
		}
	}

	/**
	 * 发布消息
	 *
	 * @param rs
	 * @param channel
	 * @param message
	 */
	public void publish_binary(RecordSet rs, byte[] channel, byte[] message) {
		Jedis jedis = null;
		try {
			jedis = redis_pool.getResource();
			// The byte-array form of publish. Channel and message go over the wire as given, with
			// no encoding step.
			long subscriberCount = jedis.publish(channel, message);
			logger.debug("向{}通道发布消息‘{}’，接收到该消息的订阅者数量：{}", channel, message, subscriberCount);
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
	 * 订阅消息
	 *
	 * @param rs
	 * @param channel       订阅通道
	 * @param callBackModel 回调模型
	 * @param calBaskMethod 回调方法
	 */
	public void subscribe_binary(RecordSet rs, byte[] channel, String callBackModel, String calBaskMethod) {
		Jedis jedis = null;
		try {
			jedis = redis_pool.getResource();
			// The binary listener passes raw bytes to the callback, with no String conversion.
			jedis.subscribe(new BinaryJedisPubSub() {
				public void onMessage(byte[] channel, byte[] message) {
					try {
						Meta meta = rs.getMeta().createNewMeta();
						BaseContextHandler.setMeta(meta);
						// The callback receives the channel and message as byte arrays, each
						// message under its own fresh Meta, just as in subscribe.
						meta.get(callBackModel).call(calBaskMethod, channel, message);
						ModelDataAccessFactory.getDataAccess(ModelTypeEnum.Buss).close(meta);
					} catch (Exception e) {
						logger.error("redis订阅回调异常：", e);
					}
				}

				// Binary subscriptions log nothing when they start.
				public void onSubscribe(byte[] channel, int subscribedChannels) {
				}
			}, channel);
		} catch (Exception e) {
			logger.error("redis订阅异常：{}", e.toString());
			if (null != jedis) {
				jedis.close();
			}
		}
	}

	/**
	 * 从源库迁移到目标库
	 *
	 * @param rs
	 * @param sourceDb 源数据库索引
	 * @param targetDb 目标数据库索引
	 */
	@MethodService(description = "迁移Redis数据")
	public void transfer(RecordSet rs, int sourceDb, int targetDb) throws Exception {
		// These pools are separate from redis_pool and live only for the length of this call. The
		// finally block closes both.
		Pool<Jedis> sourcePool = null;
		Pool<Jedis> targetPool = null;

		try {
			// 创建两个连接池分别指向不同db
			sourcePool = createJedisPool(sourceDb);
			targetPool = createJedisPool(targetDb);

			// The SCAN cursor starts at "0", and the loop ends when the server returns "0" again.
			String cursor = ScanParams.SCAN_POINTER_START;
			// Each SCAN step asks for about 500 keys, which keeps each batch small.
			ScanParams scanParams = new ScanParams().count(500);

			do {
				// A source and a target connection are borrowed for every SCAN batch and returned
				// by try-with-resources, so neither is held across the whole run.
				try (Jedis source = sourcePool.getResource();
					 Jedis target = targetPool.getResource()) {

					ScanResult<String> scanResult = source.scan(cursor, scanParams);
					cursor = scanResult.getCursor();

					for (String key : scanResult.getResult()) {
						try {
							// Each key is migrated on its own. A failure is logged and the loop
							// moves on, so one bad key does not stop the transfer.
							migrateKey(source, target, key);
						} catch (Exception e) {
							logger.error("迁移键 {} 失败: {}", key, e.getMessage(), e);
						}
					}
				}
			} while (!cursor.equals(ScanParams.SCAN_POINTER_START));

		} finally {
			// Both pools are closed even when the scan throws. That exception still propagates to
			// the caller, because transfer declares throws Exception.
			closeQuietly(sourcePool);
			closeQuietly(targetPool);
		}
	}

	/**
	 * Builds a new, separate pool on dbIndex by applying the same redis.mode rules as the static
	 * initializer. The caller owns the pool and must close it.
	 */
	private Pool<Jedis> createJedisPool(int dbIndex) throws Exception {
		String mode = ConfigUtils.getOrDefault("redis.mode", "single");
		if ("single".equals(mode)) {
			return initializeSingleMode(dbIndex);
		} else if ("sentinel".equals(mode)) {
			return initializeSentinelMode(dbIndex);
		} else {
			throw new RuntimeException("Unsupported Redis mode: " + mode);
		}
	}

	/**
	 * Copies one key by its type. Each type is read and then written with separate commands, so a
	 * write to the source in between is not reflected in the copy.
	 */
	private void migrateKey(Jedis source, Jedis target, String key) {
		// TYPE returns the name of the value's type, for example "hash". A key that vanished after
		// the SCAN gives "none" and falls into the default branch.
		String type = source.type(key);

		switch (type) {
			case "string":
				// The target string is overwritten outright.
				target.set(key, source.get(key));
				break;
			case "list":
				List<String> list = source.lrange(key, 0, -1);
				// The whole list is read and then appended with RPUSH, keeping its order. Elements
				// already in a target list stay ahead of the copied ones.
				target.rpush(key, list.toArray(new String[0]));
				break;
			case "set":
				Set<String> set = source.smembers(key);
				// SADD merges the source members into any set already present on the target.
				target.sadd(key, set.toArray(new String[0]));
				break;
			case "hash":
				Map<String, String> hash = source.hgetAll(key);
				// HMSET overwrites matching fields and keeps any other fields the target hash
				// already has.
				target.hmset(key, hash);
				break;
			case "zset":
				// Every member is read with its score and rebuilt into a member-to-score map, so a
				// single ZADD can write them all.
				List<Tuple> tuples = source.zrangeWithScores(key, 0, -1);
				Map<String, Double> scoreMap = new HashMap<>(tuples.size());
				tuples.forEach(t -> scoreMap.put(t.getElement(), t.getScore()));
				target.zadd(key, scoreMap);
				break;
			// Any other type, such as a stream, is logged and skipped. The TTL step below still
			// runs for it.
			default:
				logger.warn("跳过不支持的类型: {} key={}", type, key);
		}

		// The remaining lifetime is read after the copy. Only a positive value is applied, so keys
		// without an expiry (-1) and keys that vanished (-2) stay persistent on the target.
		long pttl = source.pttl(key);
		if (pttl > 0) {
			target.pexpire(key, pttl);
		}
	}

	/**
	 * A failure to close is logged as a warning and not rethrown. This lets the second pool still
	 * be closed and keeps any exception from the scan from being masked.
	 */
	private void closeQuietly(Pool<Jedis> pool) {
		if (pool != null) {
			try {
				pool.close();
			} catch (Exception e) {
				logger.warn("关闭连接池失败", e);
			}
		}
	}
}
