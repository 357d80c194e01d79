/*
 * Holds the client settings. amber.properties from the classpath is read once, at class load, into
 * LOCAL, and the public constants are derived from it. Values from the configuration center are
 * merged into CENTER. getConfig looks in CENTER first and then falls back to LOCAL. Two volatile
 * mode flags are set and read by callers.
 */
package com.ai.aif.amber.util;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>Title: 客户端配置, 读取 classpath 下的 amber.properties </p>
 */
public final class SysConfig {

    /**
     * Must stay declared above LOCAL: static initializers run in order, and load() logs through
     * this logger.
     */
    private static final Logger LOG = LoggerFactory.getLogger(SysConfig.class);

    /** amber.properties 中的配置 */
    private static final Properties LOCAL = load();

    /** 从配置中心加载的配置项 */
    private static final Properties CENTER = new Properties();

    public static final String ZK_ADDRESS = LOCAL.getProperty("zk.address");
    public static final String ZK_USER = LOCAL.getProperty("zk.user");
    public static final String ZK_PWD = LOCAL.getProperty("zk.pwd");
    /** 机器信息检测间隔(小时) */
    public static final String CONNECT_MACHINE_CHECK_DELAY = LOCAL.getProperty("connect.machine.check.delay");
    /**
     * A non-empty app.ip wins; otherwise the local host address is resolved, which is null if that
     * lookup fails.
     */
    public static final String APP_IP = StringUtils.defaultIfEmpty(LOCAL.getProperty("app.ip"), getLocalIp());
    /** 回调类所在的包, 逗号分隔 */
    public static final String APP_CALLBACK_PATH = LOCAL.getProperty("app.callback.path");
    public static final String JEDIS_URL = LOCAL.getProperty("jedis.server");
    public static final String JEDIS_PASSWORD = LOCAL.getProperty("jedis.password");
    /** 所有以 jedis.server 结尾的配置 */
    public static final Map<String, String> JEDIS_URL_CLUSTERS = getEndsWith("jedis.server");
    /** 所有以 jedis.password 结尾的配置 */
    public static final Map<String, String> JEDIS_PASSWORD_CLUSTERS = getEndsWith("jedis.password");

    /**
     * volatile so that a flag written by one thread is seen by other threads without locking.
     */
    private static volatile boolean remote = false;
    private static volatile boolean modeInitialized = false;

    private SysConfig() {}

    /**
     * 读取配置项, 先取配置中心加载的配置, 再取 amber.properties
     *
     * @param key 配置项
     * @param required 是否必须
     * @return 配置值, 不存在时为 null
     */
    public static String getConfig(String key, boolean required) {
        // Example: key x with CENTER value 2 and LOCAL value 1 returns 2; a key only in LOCAL
        // returns 1; a key in neither returns null, or throws IllegalArgumentException when
        // required is true.
        String value = CENTER.getProperty(key);
        if (value == null) {
            value = LOCAL.getProperty(key);
        }
        if (value == null && required) {
            throw new IllegalArgumentException("缺少配置项: " + key);
        }
        return value;
    }

    /**
     * 合并配置中心加载的配置项
     *
     * @param props 配置项
     */
    public static void mergeConfig(Properties props) {
        PropertyLoadUtil.mergeProperties(CENTER, props);
    }

    /**
     * The key must be the full property name ending in jedis.server; both cluster maps hold only
     * LOCAL entries and never center values.
     */
    public static String getAzRedisUrl(String key) {
        return JEDIS_URL_CLUSTERS.get(key);
    }

    public static String getAzRedisPwd(String key) {
        return JEDIS_PASSWORD_CLUSTERS.get(key);
    }

    /**
     * Reads LOCAL directly and ignores values loaded from the center.
     */
    public static String getAzClusterThrow(String key) {
        return LOCAL.getProperty(key);
    }

    public static boolean isRemote() {
        return remote;
    }

    public static void setRemote(boolean remote) {
        SysConfig.remote = remote;
    }

    public static boolean isModeInitialized() {
        return modeInitialized;
    }

    public static void setIsModeInitialized(boolean modeInitialized) {
        SysConfig.modeInitialized = modeInitialized;
    }

    private static Properties load() {
        // Uses the context class loader of whichever thread first initializes this class.
        InputStream is = Thread.currentThread().getContextClassLoader().getResourceAsStream("amber.properties");
        // A missing file leaves every LOCAL-derived constant null and both cluster maps empty,
        // rather than failing class loading.
        if (is == null) {
            LOG.error("classpath 下缺少 amber.properties");
            return new Properties();
        }
        try {
            return PropertyLoadUtil.getPropertiesByPro(new InputStreamReader(is, StandardCharsets.UTF_8));
        } finally {
            // Closing in finally releases the stream even when parsing throws.
            IOUtils.closeQuietly(is);
        }
    }

    private static Map<String, String> getEndsWith(String suffix) {
        Map<String, String> map = new HashMap<String, String>();
        for (String key : LOCAL.stringPropertyNames()) {
            // Example: keys jedis.server and az1.jedis.server both match the suffix jedis.server,
            // so the plain entry is in the map as well.
            if (key.endsWith(suffix)) {
                map.put(key, LOCAL.getProperty(key));
            }
        }
        return map;
    }

    private static String getLocalIp() {
        try {
            return InetAddress.getLocalHost().getHostAddress();
        } catch (Exception ex) {
            LOG.error("获取本机地址失败", ex);
            return null;
        }
    }
}
