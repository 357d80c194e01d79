/*
 * Starts the client against a ZooKeeper server that is not yet running and checks that it falls
 * back to local mode with the local value. It then starts the server, creates the node and waits
 * for a switch to remote mode with the remote value.
 */
package com.ai.aif.amber.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.ai.aif.amber.TestEnv;
import com.ai.aif.amber.util.SysConfig;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.CuratorFrameworkFactory;
import org.apache.curator.retry.RetryOneTime;
import org.apache.curator.test.InstanceSpec;
import org.apache.curator.test.TestingServer;
import org.junit.Test;

/**
 * <p>Title: zk 不可用时进入本地模式, zk 恢复后切换为远程模式 </p>
 */
public class FallbackTest {

    @Test
    public void zkDownStartsLocalThenSwitchesToRemote() throws Exception {
        // false keeps the server stopped, so the address written to amber.properties is fixed now
        // but nothing answers until server.start().
        TestingServer server = new TestingServer(InstanceSpec.getRandomPort(), false);
        TestEnv.useAmberProperties("zk.address=" + server.getConnectString()
                + "\napp.callback.path=com.ai.aif.amber.callback\n");

        new AmberListener().initRemote();
        // With nothing reachable, initRemote comes back in local mode, and app.name resolves to
        // the local value.
        assertFalse(SysConfig.isRemote());
        assertEquals("local", SysConfig.getConfig("app.name", false));

        server.start();
        CuratorFramework admin = CuratorFrameworkFactory.newClient(server.getConnectString(), new RetryOneTime(100));
        admin.start();
        // admin connects without credentials, so the node gets the default ACL. The wait ends only
        // when both the mode and the value have changed.
        admin.create().creatingParentsIfNeeded().forPath("/amber/config/app.properties", "app.name=remote".getBytes());
        TestEnv.waitFor(() -> SysConfig.isRemote() && "remote".equals(SysConfig.getConfig("app.name", false)));
    }
}
