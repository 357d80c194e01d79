/*
 * Starts remote mode with jedis.error.throw=true but no Redis address, then removes all listeners.
 * It checks that a later node change is neither delivered to callbacks nor applied to the
 * configuration.
 */
package com.ai.aif.amber.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.ai.aif.amber.TestEnv;
import com.ai.aif.amber.callback.AppConfig;
import com.ai.aif.amber.callback.RecordingListener;
import com.ai.aif.amber.util.SysConfig;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.CuratorFrameworkFactory;
import org.apache.curator.retry.RetryOneTime;
import org.apache.curator.test.TestingServer;
import org.junit.Test;

/**
 * <p>Title: removeAllListener 之后节点变更不再回调; 没有配置 redis 时 jedis.error.throw=true 不影响启动 </p>
 */
public class RemoveAllListenerTest {

    @Test
    public void noCallbackAfterRemoveAllListener() throws Exception {
        TestingServer server = new TestingServer();
        TestEnv.useAmberProperties("zk.address=" + server.getConnectString()
                + "\napp.callback.path=com.ai.aif.amber.callback\njedis.error.throw=true\n");
        CuratorFramework admin = CuratorFrameworkFactory.newClient(server.getConnectString(), new RetryOneTime(100));
        admin.start();
        admin.create().creatingParentsIfNeeded().forPath("/amber/config/app.properties", "app.name=v1".getBytes());
        AmberListener listener = new AmberListener();
        // Success here shows that the missing Redis setting does not stop startup.
        listener.initRemote();

        listener.removeAllListener();
        admin.setData().forPath("/amber/config/app.properties", "app.name=v2".getBytes());
        // A fixed two-second pause, since there is no event to wait for; a cache still open would
        // deliver the change to v2 within that time.
        Thread.sleep(2000L);
        assertNull(RecordingListener.CONTENT.get(AppConfig.class));
        // app.name keeps v1, the value read at start.
        assertEquals("v1", SysConfig.getConfig("app.name", false));
    }
}
