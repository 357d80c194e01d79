package com.ai.aif.amber.callback;

import com.ai.aif.amber.anno.AmberUpdate;

/**
 * <p>Title: 测试回调: GBK 编码的配置项文件 </p>
 */
@AmberUpdate(value = "gbk.properties", encoding = "GBK")
public class GbkConfig extends RecordingListener {
}
