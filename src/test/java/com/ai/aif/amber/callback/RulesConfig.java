package com.ai.aif.amber.callback;

import com.ai.aif.amber.anno.AmberUpdate;

/**
 * <p>Title: 测试回调: 非配置项文件 </p>
 */
@AmberUpdate("rules.txt")
public class RulesConfig extends RecordingListener {
}
