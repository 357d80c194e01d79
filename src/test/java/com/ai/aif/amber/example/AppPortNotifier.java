/*
 * Example notifier for the app.port item that prints each new value together with its key.
 */
package com.ai.aif.amber.example;

import com.ai.aif.amber.anno.AmberNotifier;
import com.ai.aif.amber.core.intf.IAmbNotifyListener;

/**
 * <p>Title: 示例: 打印配置项 app.port 的新值 </p>
 */
@AmberNotifier("app.port")
public class AppPortNotifier implements IAmbNotifyListener {

    @Override
    public void update(String key, String value) {
        System.out.println("[example] 配置项变更: " + key + " = " + value);
    }
}
