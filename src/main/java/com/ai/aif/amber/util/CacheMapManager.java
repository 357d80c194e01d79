package com.ai.aif.amber.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * <p>Title: 配置文件本地缓存: 文件名 - 最近一次的内容 </p>
 */
public final class CacheMapManager {

    private static final Map<String, String> CACHE = new ConcurrentHashMap<String, String>();

    private CacheMapManager() {}

    /**
     * 添加缓存, 节点不存在(内容为 null)时移除
     *
     * @param file 文件名
     * @param content 文件内容
     */
    public static void addCache(String file, String content) {
        if (content == null) {
            CACHE.remove(file);
        } else {
            CACHE.put(file, content);
        }
    }
}
