package com.ai.aif.amber.core;

/**
 * <p>Title: 配置中心 zk 路径 </p>
 */
public final class PathCreator {

    private static final String CONFIG_PATH = "/amber/config";

    private PathCreator() {}

    /**
     * @return 配置文件所在的 zk 路径
     */
    public static String getConfigPath() {
        return CONFIG_PATH;
    }
}
