package com.ai.aif.amber.util;

import org.slf4j.Logger;

/**
 * <p>Title: 配置中心日志工具类 </p>
 */
public final class AmberLog {

    /** 日志级别 */
    public enum Level {
        DEBUG, INFO, WARN
    }

    private AmberLog() {}

    /**
     * 按级别输出日志, 参数按 {} 占位符填充
     *
     * @param logger 日志对象
     * @param level 日志级别
     * @param message 日志内容
     * @param args 参数
     */
    public static void log(Logger logger, Level level, String message, Object... args) {
        switch (level) {
            case DEBUG:
                logger.debug(message, args);
                break;
            case WARN:
                logger.warn(message, args);
                break;
            default:
                logger.info(message, args);
        }
    }
}
