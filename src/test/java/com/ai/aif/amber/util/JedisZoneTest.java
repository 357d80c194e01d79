/*
 * Checks Redis access by explicit zone name. az1 has a server, az2 points at an unreachable port,
 * az3 has an empty address, and jedis.error.throw=true.
 */
package com.ai.aif.amber.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.ai.aif.amber.TestEnv;
import com.ai.aif.amber.exception.AmberException;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * <p>Title: 多可用区: 按 az 参数访问, 地址为空的 az3 被跳过; jedis.error.throw=true 时失败抛出 AmberException </p>
 */
public class JedisZoneTest {

    @BeforeClass
    public static void start() throws Exception {
        TestEnv.useAmberProperties("az1.jedis.server=127.0.0.1:6379\naz2.jedis.server=127.0.0.1:1\n"
                + "az3.jedis.server=\njedis.error.throw=true\n");
    }

    @Test
    public void setGetDelOnZoneArgument() throws Exception {
        JedisUtil.set("amber-test:zone", "v1", "az1");
        assertEquals("v1", JedisUtil.get("amber-test:zone", "az1"));
        JedisUtil.del("amber-test:zone", "az1");
        assertNull(JedisUtil.get("amber-test:zone", "az1"));
    }

    @Test
    public void zoneWithoutPoolGivesNull() throws Exception {
        // az9 is not configured and the second call names no zone, and both give null rather than
        // throwing.
        assertNull(JedisUtil.get("amber-test:zone", "az9"));
        assertNull(JedisUtil.get("amber-test:zone"));
    }

    @Test(expected = AmberException.class)
    public void unreachableZoneThrowsWhenConfigured() throws Exception {
        // Port 1 on az2 cannot be reached, so with jedis.error.throw=true the read throws
        // AmberException.
        JedisUtil.get("amber-test:zone", "az2");
    }
}
