package com.ai.aif.amber.core.intf;

/**
 * <p>Title: 配置项变更回调 </p>
 */
public interface IAmbNotifyListener {

    /**
     * @param key 配置项
     * @param value 新值
     */
    void update(String key, String value);
}
