/*
 * Example program that starts the client in remote mode with reload on, prints which mode it ended
 * in and the app.name value, then keeps running.
 */
package com.ai.aif.amber.example;

import com.ai.aif.amber.core.AbstractAmberListener;
import com.ai.aif.amber.core.AmberListener;
import com.ai.aif.amber.util.SysConfig;

/**
 * <p>Title: 示例应用: 读取 amber.properties, 启动配置中心客户端并保持运行 </p>
 */
public final class ExampleMain {

    private ExampleMain() {}

    public static void main(String[] args) throws Exception {
        AbstractAmberListener.setReload(true);
        new AmberListener().initRemote();
        System.out.println("[example] " + (SysConfig.isRemote() ? "远程模式" : "本地模式")
                + ", app.name = " + SysConfig.getConfig("app.name", false));
        // Joining the current thread never returns, so the JVM stays up and the watches keep
        // delivering changes.
        Thread.currentThread().join();
    }
}
