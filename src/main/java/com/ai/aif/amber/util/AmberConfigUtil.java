package com.ai.aif.amber.util;

import org.apache.commons.lang.StringUtils;

/**
 * <p>Title: 配置文件工具类 </p>
 */
public final class AmberConfigUtil {

    private AmberConfigUtil() {}

    /**
     * 是否为配置项文件(.properties)
     *
     * @param file 文件名
     * @return true / false
     */
    public static boolean isProp(String file) {
        return StringUtils.endsWith(file, ".properties");
    }

    /**
     * @param value 配置值
     * @return 配置值, null 时返回空串
     */
    public static String getString(String value) {
        return StringUtils.defaultString(value);
    }
}
