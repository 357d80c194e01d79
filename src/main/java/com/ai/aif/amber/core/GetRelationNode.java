/*
 * Static, process-wide registry that maps configured file paths to mapped paths; lookups fall back
 * to the configured path itself when no mapping was added.
 */
package com.ai.aif.amber.core;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * <p>Title: 动态配置文件的映射关系: 配置路径 - 映射路径 </p>
 */
public final class GetRelationNode {

    private static final Map<String, String> DYNAMIC_CONFIG = new ConcurrentHashMap<String, String>();

    private GetRelationNode() {}

    public static void addDynamicConfig(String configured, String mapped) {
        // ConcurrentHashMap rejects nulls, so a null on either side throws NullPointerException;
        // registering the same path again replaces its earlier mapping.
        DYNAMIC_CONFIG.put(configured, mapped);
    }

    /**
     * @param configured 配置路径
     * @return 映射路径, 没有映射时为配置路径
     */
    public static String getDynamicConfig(String configured) {
        String mapped = DYNAMIC_CONFIG.get(configured);
        // Example: with no entry, getDynamicConfig("a") returns "a"; after addDynamicConfig("a",
        // "b") it returns "b".
        return mapped == null ? configured : mapped;
    }
}
