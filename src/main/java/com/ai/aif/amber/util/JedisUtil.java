/*
 * Reads and writes string values in Redis through either a single-node JedisPool or a multi-node
 * JedisCluster, choosing between them by how many distinct addresses are configured. The static
 * initializer reads the error policy and then builds the pools through initAzCluster, which picks
 * the pools to create from the amber.az system property and SysConfig. Each public call gets a
 * client from getRedisClient, runs one command and hands the client back in a finally block. When
 * no client is found and the shared refreshTime has passed, pools are rebuilt under a class lock.
 * In batch mode, set and del record the change with its old value instead of writing.
 */
package com.ai.aif.amber.util;

import com.ai.aif.amber.exception.AmberException;

import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import redis.clients.jedis.HostAndPort;
import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisCluster;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.JedisPoolConfig;
import redis.clients.jedis.Protocol;
import redis.clients.jedis.JedisCommands;

/**
 * <p>Title: redis工具类 </p>
 */
public final class JedisUtil {
    
    private static final Logger LOG = LoggerFactory.getLogger(JedisUtil.class);
    
    /**默认连接池名称*/
    private static final String redisKey = "amber";
    
    /** RedisPool*/
    private static final Map<String, JedisPool> JEDIS_MAP = 
    		new ConcurrentHashMap<String, JedisPool>();
    /**
     * Multi-node clients, keyed by the same pool names as the single-node map above; lookups try
     * the single-node map first and fall back here only when this map is non-empty.
     */
    private static final Map<String, JedisCluster> JEDIS_CLUSTER_MAP = 
    		new ConcurrentHashMap<String, JedisCluster>();
    
    /**刷新连接池的时间*/
    private static Date refreshTime = null;
    
    /**是否抛出异常*/
    private static final boolean throwError;
    static {
    	// The error policy is read per zone when amber.az is set, e.g. zone "bj" reads
    	// "bj.jedis.error.throw"; otherwise the plain "jedis.error.throw" key is used.
    	String key;
        String azName = System.getProperty("amber.az");
        if (StringUtils.isNotEmpty(azName)) {
        	key = azName + ".jedis.error.throw";
        } else {
        	key = "jedis.error.throw";
        }
        String strThrowError = SysConfig.getAzClusterThrow(key);
        if (StringUtils.isEmpty(strThrowError)) {
        	strThrowError = "false";
        }
        // An empty setting becomes "false", and Boolean.valueOf treats any text other than "true"
        // in any case as false, so errors are swallowed unless the setting says exactly true.
        throwError = Boolean.valueOf(strThrowError);
        // A failed pool build is only logged, so the class still loads; later calls then find no
        // client and retry the build once refreshTime has passed.
        try {
			initAzCluster();
		} catch (Exception e) {
			LOG.error("初始化缓存路由失败", e);
		}
    }
    
    /**
     * 保存到 redis 服务器
     * 
     * @param key 注册中心路径
     * @param val 配置项
     * @throws AmberException
     */
    public static void set(String key, String val) throws AmberException {
        try {
            // In batch mode nothing is sent to Redis here: the change is recorded as action 1
            // together with the current value, which is read directly from Redis.
            if (JedisUtil.isBatchOpt()) {
                JedisUtil.addOperation(1, key, val, JedisUtil.get(key));
            } else {
                // 获取可用的redis连接
                JedisCommands jedisClient = JedisUtil.getRedisClient();
                // With no client available the value is silently not written, whatever the
                // throwError setting.
                if(jedisClient != null) {
                    LOG.debug("设置redis缓存： key = {}, value = {}", key, val);
                    try{
                        jedisClient.set(key, val);
                    } finally {
                        // A pooled Jedis connection goes back to its pool here even if set throws,
                        // so the two-connection pool is not used up.
                        JedisUtil.returnRedisClient(jedisClient);
                    }
                }
            }
        } catch (Exception ex) {
            // Both a missing server and a failed command end here; the caller sees an
            // AmberException only when throwError is on, otherwise only a warning is logged.
            if (throwError) {
                throw new AmberException("访问 redis 集群失败", ex);
            }
            LOG.warn("!!!连接redis服务器失败, 原因: " + ex.getLocalizedMessage());
        }
    }

    /**
     * 保存到指定redis 服务器（可用区）
     * 
     * @param az 指定可用区
     * @param key 注册中心路径
     * @param val 配置项
     * @throws AmberException
     */
    public static void set(String key, String val, String az) throws AmberException {
        try {
            if (JedisUtil.isBatchOpt()) {
                // The old value is read from the same zone that the write targets, so the recorded
                // operation refers to that zone's data.
                JedisUtil.addOperation(1, key, val, JedisUtil.get(key, az));
            } else {
                // 获取可用的redis连接
                JedisCommands jedisClient = JedisUtil.getRedisClient(az);
                if(jedisClient != null) {
                    LOG.debug("设置redis缓存： key = {}, value = {}", key, val);
                    try{
                        jedisClient.set(key, val);
                    } finally {
                        JedisUtil.returnRedisClient(jedisClient);
                    }
                }
            }
        } catch (Exception ex) {
            if (throwError) {
                throw new AmberException("访问 redis 集群失败", ex);
            }
            LOG.warn("!!!连接redis服务器失败, 原因: " + ex.getLocalizedMessage());
        }
    }

    /**
     * 获取 redis server 中配置信息
     * 
     * @param key 注册中心路径
     * @return 配置信息
     * @throws AmberException
     */
    public static String get(String key) throws AmberException {
        try {
        	// 获取可用的redis连接
            JedisCommands jedisClient = JedisUtil.getRedisClient();
            // Null means both "key absent" and "no client available", so callers cannot tell the
            // two apart.
            if (jedisClient == null) {
                return null;
            }
            try {
                return jedisClient.get(key);
            } finally {
                JedisUtil.returnRedisClient(jedisClient);
            }
        } catch (Exception ex) {
            if (throwError) {
                throw new AmberException("访问 redis 集群失败", ex);
            }
            LOG.warn("!!!连接redis服务器失败, 原因: " + ex.getLocalizedMessage());
            return null;
        }
    }

    /**
     * 获取指定 redis server 中配置信息
     * 
     * @param key 注册中心路径
     * @param az 指定可用区
     * @return 配置信息
     * @throws AmberException
     */
    public static String get(String key, String az) throws AmberException {
        try {
        	// 获取可用的redis连接
            JedisCommands jedisClient = JedisUtil.getRedisClient(az);
            if (jedisClient == null) {
                return null;
            }
            try {
                return jedisClient.get(key);
            } finally {
                JedisUtil.returnRedisClient(jedisClient);
            }
        } catch (Exception ex) {
            if (throwError) {
                throw new AmberException("访问 redis 集群失败", ex);
            }
            LOG.warn("!!!连接redis服务器失败, 原因: " + ex.getLocalizedMessage());
            return null;
        }
    }

    /**
     * 清除redis中缓存的配置项
     * 
     * @param key 注册中心路径
     * @throws AmberException
     */
    public static void del(String key) throws AmberException {
        try {
            if (JedisUtil.isBatchOpt()) {
                // A delete is recorded as action -1 with an empty new value and the value held
                // before the delete.
                JedisUtil.addOperation(-1, key, "", JedisUtil.get(key));
            } else {
                // 获取可用的redis连接
                JedisCommands jedisClient = JedisUtil.getRedisClient();
                if(jedisClient != null) {
                    try{
                        //多次del同一个key也没影响，不存在的key被删除可返回0
                        jedisClient.del(key);
                    } finally {
                        JedisUtil.returnRedisClient(jedisClient);
                    }
                }
            }
        } catch (Exception ex) {
            if (throwError) {
                throw new AmberException("访问 redis 集群失败", ex);
            }
            LOG.warn("!!!连接redis服务器失败, 原因: " + ex.getLocalizedMessage());
        }
    }

    /**
     * 清除redis中缓存的配置项
     * 
     * @param az 指定redis可用区
     * @param key 注册中心路径
     * @throws AmberException
     */
    public static void del(String key, String az) throws AmberException {
        try {
            if (JedisUtil.isBatchOpt()) {
                JedisUtil.addOperation(-1, key, "", JedisUtil.get(key, az));
            } else {
                // 获取可用的redis连接
                JedisCommands jedisClient = JedisUtil.getRedisClient(az);
                if(jedisClient != null) {
                    try{
                        //多次del同一个key也没影响，不存在的key被删除可返回0
                        jedisClient.del(key);
                    } finally {
                        JedisUtil.returnRedisClient(jedisClient);
                    }
                }
            }
        } catch (Exception ex) {
            if (throwError) {
                throw new AmberException("访问 redis 集群失败", ex);
            }
            LOG.warn("!!!连接redis服务器失败, 原因: " + ex.getLocalizedMessage());
        }
    }

    /**
     * Amber server 启动后检测redis连接池是否可用，尝试3次。
     * 
     * @param count 尝试次数
     * @return true / false
     */
    public static boolean isReachable(int count) {
        try {
            // Called with 1, a server that never answers is tried at counts 1, 2 and 3 with a 2 s
            // sleep after each, and count 4 returns false, so it fails after about 6 s.
            if (count > 3) {
                return false;
            }
            JedisCommands jedisClient = JedisUtil.getRedisClient();
            // The client is only borrowed and returned to prove that a pool or cluster exists; no
            // command is sent.
            if(jedisClient != null) {
                JedisUtil.returnRedisClient(jedisClient);
                return true;
            }
            Thread.sleep(2000);
            return isReachable(count + 1);
        } catch (Exception ex) {
            LOG.error("校验 redis 状态失败", ex);
            return false;
        }
    }

    /**
     * Init redis server.
     */
    private static void init() throws AmberException {
        String redisServers = SysConfig.JEDIS_URL;
        String redisPassword = SysConfig.JEDIS_PASSWORD;
        if (StringUtils.isNotEmpty(redisServers)) {
            String[] instances = redisServers.split(",");
            
            // The pool is stored under the default name, so the no-argument lookups find it.
            JedisUtil.createRedisPool(redisKey, instances, redisPassword);
            
            // The next rebuild attempt in getRedisClient is allowed only 60 seconds from now; the
            // time is set only when a pool is actually created.
            Calendar calendar = Calendar.getInstance();
            calendar.add(Calendar.SECOND, 60);
            refreshTime = calendar.getTime();
            
            // The ECHO round trip checks that the new pool can reach a server; a failure is logged
            // as a warning and does not undo the pool.
            try {
                JedisCommands commands = JedisUtil.getRedisClient();
                if (commands != null) {
                    try{
                        commands.echo(redisKey);
                    } finally {
                        JedisUtil.returnRedisClient(commands);
                    }
                }
                AmberLog.log(LOG, AmberLog.Level.INFO, "{} 对应 redis 缓存初始化成功", redisKey);
            } catch (Exception ex) {
                LOG.warn("{} 对应 redis 缓存初始化异常", redisKey);
            }
        }
    }
    
    /**
     * Init redis server.
     */
    private static void initAzCluster() throws AmberException {
    	String amberAz = System.getProperty("amber.az");
    	AmberLog.log(LOG, AmberLog.Level.INFO, "获取系统启动参数, 属性名 = {}, 属性值 = {}", 
        		"amber.az", amberAz);
    	// With a zone property, only that zone's pool is built, under the plain default name.
    	// Without one, a single configured cluster that has a "jedis.server" URL goes through
    	// init. Otherwise one pool is built for every configured cluster, named "<zone>.amber".
    	if (StringUtils.isNotEmpty(amberAz)) {
			// 只构建当前机房的连接池
    		String key = amberAz.concat(".jedis.server");
    		String pwd = amberAz.concat(".jedis.password");
    		String redisServers = SysConfig.getAzRedisUrl(key);
        	String password = SysConfig.getAzRedisPwd(pwd);
        	// A missing address is only logged and no pool is made, so refreshTime stays as it
        	// was.
        	if (StringUtils.isEmpty(redisServers)) {
                //redis地址不存在时，不报错，不阻断主业务
                AmberLog.log(LOG, AmberLog.Level.INFO, 
                        "{} 对应的链接初始化失败，请检查是否已经配置{}对应的redis集群地址", key, key);
                return;
            }
            String[] instances = redisServers.split(",");
            
            JedisUtil.createRedisPool(redisKey, instances, password);
            
            Calendar calendar = Calendar.getInstance();
            calendar.add(Calendar.SECOND, 60);
            refreshTime = calendar.getTime();
            
            try {
                JedisCommands commands = JedisUtil.getRedisClient();
                if (commands != null) {
                    try{
                        commands.echo(redisKey);
                    } finally {
                        JedisUtil.returnRedisClient(commands);
                    }
                }
                AmberLog.log(LOG, AmberLog.Level.INFO, "{} 对应 redis 缓存初始化成功", redisKey);
            } catch (Exception ex) {
                LOG.warn("{} 对应 redis 缓存初始化异常", redisKey);
            }
		}
    	else if(SysConfig.JEDIS_URL_CLUSTERS.size() == 1 && 
    			SysConfig.getAzRedisUrl("jedis.server") != null) {
    		// 没有配置多可用区(null)
        	init();
    	} else {
    		// 创建所有redis集群缓存连接池
    		for (Map.Entry<String, String> entry : SysConfig.JEDIS_URL_CLUSTERS.entrySet()) { 
	    		// For an entry key "bj.jedis.server", keyAz and az are both "bj" and the pool is
	    		// named "bj.amber". For a key with more dots, keyAz keeps only the text before the
	    		// first dot while az keeps everything before the suffix.
	    		String keyAz = entry.getKey().split("\\.")[0];
	    		String az = entry.getKey().replace(".jedis.server", "");
	    		String key = az.concat(".").concat(redisKey);
	    		String redisUrl = entry.getValue();
	    		String redisPassword = ""; 
	    		// The first password entry whose key starts with the same first segment is used;
	    		// with no match the password stays empty, which gives a connection without a
	    		// password.
	    		for(Map.Entry<String, String> passwordEntry : SysConfig.JEDIS_PASSWORD_CLUSTERS.entrySet()){
	    			String passwordAz = passwordEntry.getKey().split("\\.")[0];
	    			if(keyAz.equals(passwordAz)){
	    				redisPassword = passwordEntry.getValue();
	    				break;
	    			}
	    		}
	    		
	    		if (StringUtils.isEmpty(redisUrl)) {
                    //redis地址不存在时，不报错，不阻断主业务
                    AmberLog.log(LOG, AmberLog.Level.INFO, 
                            "{} 对应的链接初始化失败，请检查是否已经配置{}对应的redis集群地址", key, key);
                    continue;
                }
	    		String[] instances = redisUrl.split(",");

                // refreshTime is reset after every pool made in this loop, so it ends up 60
                // seconds after the last one.
                JedisUtil.createRedisPool(key, instances, redisPassword);
                
                Calendar calendar = Calendar.getInstance();
                calendar.add(Calendar.SECOND, 60);
                refreshTime = calendar.getTime();
                
                try {
                    // The probe goes through the zone lookup, which finds the "<az>.amber" name
                    // built above.
                    JedisCommands commands = JedisUtil.getRedisClient(az);
                    if (commands != null) {
                        try{
                            commands.echo(key);
                        } finally {
                            JedisUtil.returnRedisClient(commands);
                        }
                    }
                    AmberLog.log(LOG, AmberLog.Level.INFO, "{} 对应 redis 缓存初始化成功", key);
                } catch (Exception ex) {
                    LOG.warn("{} 对应 redis 缓存初始化异常", redisKey);
                }
    		}
    	}
    }
    
    /**
     * createRedisPool(创建redis连接池 （根据机器数返回jedis或jedisCluster）).
     *
     * @param redisName redisName
     * @param instances instances
     * @param redisPassword redisPassword
     */
    private static void createRedisPool(String redisName, String[] instances, String redisPassword) {
        // Each entry must be "host:port". An entry with no colon throws
        // ArrayIndexOutOfBoundsException and a non-numeric port throws NumberFormatException. The
        // HashSet drops repeated addresses, so "h:1,h:1" counts as one node.
        Set<HostAndPort> hostAndPorts = new HashSet<HostAndPort>();
        for (String node : instances) {
            String[] split = node.split(":");
            hostAndPorts.add(new HostAndPort(split[0], Integer.parseInt(split[1])));
        }
        
        // At most two connections per pool, with one kept idle. A negative max wait makes a
        // borrower block until a connection frees up instead of timing out.
        JedisPoolConfig poolConfig = new JedisPoolConfig();
        //连接池中最大空闲的连接数  
        poolConfig.setMaxIdle(1);
        //连接池中的最大连接数  
        poolConfig.setMaxTotal(2);
        //最大等待时间，单位为ms  
        poolConfig.setMaxWaitMillis(-1);
        //连接池中最少空闲的连接数  
        poolConfig.setMinIdle(1);

        poolConfig.setSoftMinEvictableIdleTimeMillis(3000);
        //连接逐出的最小空闲时间
        poolConfig.setMinEvictableIdleTimeMillis(29000);
        // This call sets the same property as the 3000 ms call above, so 60000 ms is the value the
        // pool keeps.
        poolConfig.setSoftMinEvictableIdleTimeMillis(60000);
        //逐出扫描的时间间隔(毫秒)
        poolConfig.setTimeBetweenEvictionRunsMillis(29000);
        //每次逐出检查时检查的最大数目
        poolConfig.setNumTestsPerEvictionRun(20);
        
        // Exactly one distinct address gives a plain pool; two or more give a cluster client.
        if (hostAndPorts.size() == 1) {
            //构建连接池
            String host = hostAndPorts.iterator().next().getHost();
            int port = hostAndPorts.iterator().next().getPort();
            JedisPool jedisPool = new JedisPool(poolConfig, host, port, Protocol.DEFAULT_TIMEOUT,
                    StringUtils.defaultIfEmpty(redisPassword, null));
            // put returns the pool previously stored under this name, which is closed so a rebuild
            // does not leave its connections open; closeQuietly ignores a null.
            IOUtils.closeQuietly(JEDIS_MAP.put(redisName, jedisPool));
        } else {
            //暂时只支持一种密码
        	if (StringUtils.isNotEmpty(redisPassword)) {
            	// The cluster follows at most 5 redirections per command, and the same password is
            	// used for every node.
            	int maxRedirectionSize = 5;
        		
            	JedisCluster jedisCluster = new JedisCluster(hostAndPorts, Protocol.DEFAULT_TIMEOUT, 
            			Protocol.DEFAULT_TIMEOUT, maxRedirectionSize, redisPassword, poolConfig);
				IOUtils.closeQuietly(JEDIS_CLUSTER_MAP.put(redisName, jedisCluster));
			} else {
				//构建连接池
	            JedisCluster jedisCluster = new JedisCluster(hostAndPorts, poolConfig);
	            IOUtils.closeQuietly(JEDIS_CLUSTER_MAP.put(redisName, jedisCluster));
			}
        }
    }
    
    /**
     * Only a pooled Jedis is closed, which returns it to its pool; a JedisCluster is shared across
     * calls and stays open.
     */
    private static void returnRedisClient(JedisCommands commands) {
        if (commands instanceof Jedis) {
            ((Jedis) commands).close();
        }
    }
    
    /**
     * Resolves only the default name "amber". It returns a pooled Jedis, the cluster stored under
     * that name, or null.
     */
    private static JedisCommands getRedisClient() throws AmberException {
    	JedisCommands client = null;
        if (JEDIS_MAP.containsKey(redisKey)) {
        	JedisPool pool = JEDIS_MAP.get(redisKey);
        	client = pool.getResource();
        } else if (JEDIS_CLUSTER_MAP.size() > 0) {
        	client = JEDIS_CLUSTER_MAP.get(redisKey);
        }
        
        if (client == null) {
            // 到刷新时间前，直接返回 null
            synchronized (JedisUtil.class) {
                Date now = new Date();
                // Inside the lock, a missing client is returned as null until refreshTime passes;
                // while refreshTime is still null no rebuild is ever attempted.
                if (refreshTime == null || now.compareTo(refreshTime) < 0 ) {
                    AmberLog.log(LOG, AmberLog.Level.DEBUG, "没有到刷新时间, 忽略重建 redis 连接池");
                    return client;
                }
                // 超过一分钟，刷新连接池，重置时间，客户端重连连接池
                AmberLog.log(LOG, AmberLog.Level.DEBUG, "到刷新时间, 尝试重建 redis 连接池");
                // The rebuild recreates every configured pool and closes the old ones, then the
                // lookup is repeated once.
                JedisUtil.initAzCluster();
                
                if (JEDIS_MAP.containsKey(redisKey)) {
                	JedisPool pool = JEDIS_MAP.get(redisKey);
                	client = pool.getResource();
                } else if (JEDIS_CLUSTER_MAP.size() > 0) {
                	client = JEDIS_CLUSTER_MAP.get(redisKey);
                }
            }
        }
        return client;
    }
    
    private static JedisCommands getRedisClient(String az) throws AmberException {
    	String key = null;
        // An empty zone falls back to the default name; zone "bj" looks up "bj.amber".
        if (StringUtils.isNotEmpty(az)) {
        	key = az.concat(".").concat(redisKey);
        } else {
        	key = redisKey;
        }
        
    	JedisCommands client = null;
        if (JEDIS_MAP.containsKey(key)) {
        	JedisPool pool = JEDIS_MAP.get(key);
        	client = pool.getResource();
        } else if (JEDIS_CLUSTER_MAP.size() > 0) {
        	client = JEDIS_CLUSTER_MAP.get(key);
        }
        
        if (client == null) {
            // 到刷新时间前，直接返回 null
            synchronized (JedisUtil.class) {
                Date now = new Date();
                if (refreshTime == null || now.compareTo(refreshTime) < 0 ) {
                    AmberLog.log(LOG, AmberLog.Level.DEBUG, "没有到刷新时间, 忽略重建 redis 连接池");
                    return client;
                }
                // 超过一分钟，刷新连接池，重置时间，客户端重连连接池
                AmberLog.log(LOG, AmberLog.Level.DEBUG, "到刷新时间, 尝试重建 redis 连接池");
                // This rebuilds every zone, not only the one requested.
                JedisUtil.initAzCluster();
                
                if (JEDIS_MAP.containsKey(key)) {
                	JedisPool pool = JEDIS_MAP.get(key);
                	client = pool.getResource();
                } else if (JEDIS_CLUSTER_MAP.size() > 0) {
                	client = JEDIS_CLUSTER_MAP.get(key);
                }
            }
        }
        return client;
    }
    
    private static boolean isBatchOpt() {
        // The batch flag and the recorded operations come from the shared RedisOperationHolder
        // instance.
        return RedisOperationHolder.getInstance().isBatch();
    } 
    
    private static void addOperation(int action, String path, String data, String oldData) {
        RedisOperationHolder.getInstance().addRedisOperation(action, path, data, oldData);
    }
}
