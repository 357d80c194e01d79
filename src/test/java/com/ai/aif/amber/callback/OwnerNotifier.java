/*
 * Records the last item change it is notified of as key=value, for example app.owner=ops.
 */
package com.ai.aif.amber.callback;

import com.ai.aif.amber.anno.AmberNotifier;
import com.ai.aif.amber.core.intf.IAmbNotifyListener;

/**
 * <p>Title: 测试回调: 配置项 app.owner 变更通知 </p>
 */
@AmberNotifier("app.owner")
public class OwnerNotifier implements IAmbNotifyListener {

    /**
     * volatile because the callback runs on a listener thread while the test thread reads the
     * field.
     */
    public static volatile String received;

    @Override
    public void update(String key, String value) {
        received = key + "=" + value;
    }
}
