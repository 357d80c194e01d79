/*
 * Runs the client in local mode once for the class, with the callback package and an
 * order.properties mapping set, and checks how configuration items are read.
 */
package com.ai.aif.amber.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.ai.aif.amber.TestEnv;
import com.ai.aif.amber.callback.RecordingListener;
import com.ai.aif.amber.callback.RulesConfig;
import com.ai.aif.amber.util.SysConfig;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * <p>Title: 本地模式: 从 classpath 加载配置项文件; 配置项的读取规则 </p>
 */
public class LocalModeTest {

    @BeforeClass
    public static void start() throws Exception {
        // order.properties maps the dynamic name {order.properties} used by OrderConfig to
        // order-test.properties, whose order.limit the first test reads.
        TestEnv.useAmberProperties("app.callback.path=com.ai.aif.amber.callback"
                + "\norder.properties=order-test.properties\n");
        new AmberListener().initListenerLocal();
    }

    @Test
    public void localModeLoadsPropertiesFilesFromClasspath() {
        assertEquals("local", SysConfig.getConfig("app.name", false));
        // 动态文件名: 先取映射文件 order-test.properties
        assertEquals("7", SysConfig.getConfig("order.limit", false));
        // 非配置项文件忽略
        assertNull(RecordingListener.CONTENT.get(RulesConfig.class));
    }

    /**
     * A key missing from the loaded files is looked up in amber.properties itself. When it is
     * still missing, false gives null and true throws IllegalArgumentException.
     */
    @Test
    public void getConfigFallsBackToAmberPropertiesAndRequiresWhenAsked() {
        assertEquals("order-test.properties", SysConfig.getConfig("order.properties", true));
        assertNull(SysConfig.getConfig("no.such.key", false));
        try {
            SysConfig.getConfig("no.such.key", true);
            fail();
        } catch (IllegalArgumentException expected) {
            // 必须的配置项不存在
        }
    }
}
