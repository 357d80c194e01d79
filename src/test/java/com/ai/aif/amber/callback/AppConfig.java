package com.ai.aif.amber.callback;

import com.ai.aif.amber.anno.AmberUpdate;

/**
 * <p>Title: 测试回调: 配置文件 app.properties </p>
 */
@AmberUpdate("app.properties")
public class AppConfig extends RecordingListener {
}
