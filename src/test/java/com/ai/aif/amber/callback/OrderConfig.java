package com.ai.aif.amber.callback;

import com.ai.aif.amber.anno.AmberUpdate;

/**
 * <p>Title: 测试回调: 动态配置文件, 文件名取配置项 order.properties </p>
 */
@AmberUpdate("{order.properties}")
public class OrderConfig extends RecordingListener {
}
