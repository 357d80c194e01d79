package com.ai.aif.amber.core;

import com.ai.aif.amber.monitor.AbstractZkClientMonitorAndLoader;
import com.ai.aif.amber.monitor.ZkClientMonitorAndLoader;

/**
 * <p>Title: 配置中心监听, 应用通过 initRemote() 或 initListenerLocal() 启动 </p>
 */
public class AmberListener extends AbstractAmberListener {

    @Override
    AbstractZkClientMonitorAndLoader createZkClientMonitorAndLoader() {
        return new ZkClientMonitorAndLoader();
    }
}
