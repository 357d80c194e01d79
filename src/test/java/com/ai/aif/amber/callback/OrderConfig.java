package com.ai.aif.amber.callback;

import com.ai.aif.amber.anno.AmberUpdate;
import com.ai.aif.amber.core.intf.IAmbUpListener;

import java.io.InputStream;

import org.apache.commons.io.IOUtils;

/**
 * <p>Title: 测试回调: 动态配置文件, 文件名取配置项 order.properties </p>
 */
@AmberUpdate("{order.properties}")
public class OrderConfig implements IAmbUpListener {

    public static volatile String content;

    @Override
    public void reload(InputStream ins) {
        try {
            content = IOUtils.toString(ins, "utf-8");
        } catch (Exception ex) {
            throw new IllegalStateException(ex);
        }
    }
}
