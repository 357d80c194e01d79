/*
 * Checks the Redis helper when the amber.az system property selects az1. The password-protected
 * az1 server is used, batched writes wait for commit, and pools are rebuilt after the refresh
 * time.
 */
package com.ai.aif.amber.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ai.aif.amber.TestEnv;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import redis.clients.jedis.Jedis;

/**
 * <p>Title: -Damber.az=az1: 只构建 az1 的连接池, 以默认名称和密码访问; 批量操作; 重建连接池 </p>
 */
public class JedisUtilTest {

    private static Jedis admin;

    @BeforeClass
    public static void start() throws Exception {
        // The property and amber.properties are set before JedisUtil is first used in this class.
        // az2 points at port 1, where nothing listens.
        System.setProperty("amber.az", "az1");
        TestEnv.useAmberProperties("az1.jedis.server=127.0.0.1:6379\naz1.jedis.password=secret"
                + "\naz2.jedis.server=127.0.0.1:1\n");
        // admin turns on requirepass on the Redis server, so only a pool using az1's password can
        // talk to it; stop clears it again.
        admin = new Jedis("127.0.0.1", 6379);
        admin.configSet("requirepass", "secret");
    }

    @AfterClass
    public static void stop() {
        admin.configSet("requirepass", "");
        admin.close();
    }

    @Test
    public void setGetDelOnZoneOfAmberAz() throws Exception {
        assertTrue(JedisUtil.isReachable(1));
        JedisUtil.set("amber-test:key", "v1");
        assertEquals("v1", JedisUtil.get("amber-test:key"));
        JedisUtil.del("amber-test:key");
        assertNull(JedisUtil.get("amber-test:key"));
    }

    @Test
    public void batchIsHeldUntilCommit() throws Exception {
        JedisUtil.set("amber-test:batch", "old");
        JedisUtil.set("amber-test:gone", "x");
        // Between startBatch and commit, set and del are held. Reads still see old and x, and only
        // after commit do they show new and null.
        RedisOperationHolder.getInstance().startBatch();
        JedisUtil.set("amber-test:batch", "new");
        JedisUtil.del("amber-test:gone");
        assertEquals("old", JedisUtil.get("amber-test:batch"));
        assertEquals("x", JedisUtil.get("amber-test:gone"));

        RedisOperationHolder.getInstance().commit();
        assertEquals("new", JedisUtil.get("amber-test:batch"));
        assertNull(JedisUtil.get("amber-test:gone"));
    }

    @Test
    public void rebuildAfterRefreshTimeClosesReplacedPool() throws Exception {
        JedisUtil.set("amber-test:key", "v1");
        // Index 1 of INFO clients is the line after the section header, which holds the
        // connected-client count; it is saved for comparison later.
        final String clients = admin.info("clients").split("\r\n")[1];
        // 一分钟后, 没有连接池的 az2 触发重建
        Thread.sleep(61000L);
        assertNull(JedisUtil.get("amber-test:key", "az2"));
        assertEquals("v1", JedisUtil.get("amber-test:key"));
        // Once the pool is rebuilt, the client count must return to the saved line, showing that
        // the replaced pool's connections were closed.
        TestEnv.waitFor(() -> clients.equals(admin.info("clients").split("\r\n")[1]));
    }
}
