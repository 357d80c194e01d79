/*
 * Test helpers. One points the context class loader at a per-test amber.properties; the other
 * polls a condition until it holds or time runs out.
 */
package com.ai.aif.amber;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import org.apache.commons.io.FileUtils;

/**
 * <p>Title: 测试环境: 每个测试类自己的 amber.properties </p>
 */
public final class TestEnv {

    private TestEnv() {}

    /**
     * 把 amber.properties 放在 classpath 最前, 须在 SysConfig 加载前调用
     */
    public static void useAmberProperties(String content) throws Exception {
        File dir = Files.createTempDirectory("amber").toFile();
        FileUtils.writeStringToFile(new File(dir, "amber.properties"), content, "utf-8");
        // Each call stacks a new loader on the current one. getResource is overridden to search
        // this loader's own directory before the parent, reversing the usual parent-first order,
        // so the temp amber.properties wins over any copy already on the classpath.
        Thread.currentThread().setContextClassLoader(new URLClassLoader(new URL[] {dir.toURI().toURL()},
                Thread.currentThread().getContextClassLoader()) {
            @Override
            public URL getResource(String name) {
                URL url = findResource(name);
                return url != null ? url : super.getResource(name);
            }
        });
    }

    /**
     * 最多等待 40 秒
     */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        // 400 tries 100 ms apart give the 40 seconds. The final assert re-checks the condition, so
        // a timeout fails the test instead of just returning.
        for (int i = 0; i < 400 && !condition.call(); i++) {
            Thread.sleep(100L);
        }
        assertTrue(condition.call());
    }
}
