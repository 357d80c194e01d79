package com.ai.aif.amber.core.intf;

import java.io.InputStream;

/**
 * <p>Title: 配置文件变更回调 </p>
 */
public interface IAmbUpListener {

    /**
     * @param ins 配置文件内容
     */
    void reload(InputStream ins);
}
