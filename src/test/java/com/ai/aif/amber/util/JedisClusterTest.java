/*
 * Checks Redis access when jedis.server lists several addresses. With jedis.error.throw=true, a
 * failing call surfaces as an exception.
 */
package com.ai.aif.amber.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.ai.aif.amber.TestEnv;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * <p>Title: jedis.server 配置多个地址时按 Redis Cluster 访问 (127.0.0.1:7000-7002, 由 .ci/run 启动) </p>
 */
public class JedisClusterTest {

    @BeforeClass
    public static void start() throws Exception {
        TestEnv.useAmberProperties("jedis.server=127.0.0.1:7000,127.0.0.1:7001,127.0.0.1:7002\n"
                + "jedis.error.throw=true\n");
    }

    @Test
    public void setGetDelOnCluster() throws Exception {
        // Each key makes a full set, get, delete and get round trip, so a delete that did not take
        // effect fails at the null check.
        for (String key : new String[] {"amber-test:a", "amber-test:c", "amber-test:d"}) {
            JedisUtil.set(key, key + "-v");
            assertEquals(key + "-v", JedisUtil.get(key));
            JedisUtil.del(key);
            assertNull(JedisUtil.get(key));
        }
    }
}
