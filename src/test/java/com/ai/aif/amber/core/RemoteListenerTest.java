/*
 * Exercises remote mode against an in-process ZooKeeper server shared by every test in the class.
 * The setup writes amber.properties with login, callback package, machine address, Redis address
 * and a dynamic-name mapping. It creates app.properties readable only by the amber login, plus
 * order-test.properties and a GBK-encoded gbk.properties, then runs initRemote once. Tests that
 * change nodes do so through admin and then wait, since callbacks arrive on another thread.
 */
package com.ai.aif.amber.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ai.aif.amber.TestEnv;
import com.ai.aif.amber.callback.AppConfig;
import com.ai.aif.amber.callback.GbkConfig;
import com.ai.aif.amber.callback.OrderConfig;
import com.ai.aif.amber.callback.OwnerNotifier;
import com.ai.aif.amber.callback.RecordingListener;
import com.ai.aif.amber.callback.RulesConfig;
import com.ai.aif.amber.util.JedisUtil;
import com.ai.aif.amber.util.SysConfig;

import java.util.Collections;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.CuratorFrameworkFactory;
import org.apache.curator.retry.RetryOneTime;
import org.apache.curator.test.TestingServer;
import org.apache.zookeeper.KeeperException;
import org.apache.zookeeper.ZooDefs;
import org.apache.zookeeper.data.ACL;
import org.apache.zookeeper.data.Id;
import org.apache.zookeeper.server.auth.DigestAuthenticationProvider;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * <p>Title: 远程模式: zk 登录, 启动, 动态文件名, 文件编码, 节点变更, 机器节点 </p>
 */
public class RemoteListenerTest {

    private static final String APP = "/amber/config/app.properties";
    private static final String MACHINE = "/amber/config/machine/127.0.0.1";

    private static TestingServer server;
    private static CuratorFramework admin;
    /**
     * Captured right after initRemote, so a later node change in another test cannot alter what
     * the start-up reload delivered.
     */
    private static String reloadedAtStart;

    @BeforeClass
    public static void start() throws Exception {
        server = new TestingServer();
        TestEnv.useAmberProperties("zk.address=" + server.getConnectString()
                + "\nzk.user=amber\nzk.pwd=secret\napp.callback.path=com.ai.aif.amber.callback\napp.ip=127.0.0.1"
                + "\njedis.server=127.0.0.1:6379\norder.properties=order-test.properties\n");
        admin = client("amber:secret");
        // The digest id is derived from the same amber:secret pair the client logs in with, so
        // only clients logged in that way can read or change APP.
        Id user = new Id("digest", DigestAuthenticationProvider.generateDigest("amber:secret"));
        admin.create().creatingParentsIfNeeded().withACL(Collections.singletonList(new ACL(ZooDefs.Perms.ALL, user)))
                .forPath(APP, "app.name=demo\napp.owner=dev\n".getBytes("utf-8"));
        // These nodes are created without an ACL list, so any client may read them.
        admin.create().forPath("/amber/config/order-test.properties", "order.limit=5".getBytes("utf-8"));
        admin.create().forPath("/amber/config/gbk.properties", "app.city=杭州".getBytes("GBK"));
        // Clearing the key first lets the later assertNotNull show that startup wrote it.
        JedisUtil.del("init_127.0.0.1");

        // Set before initRemote; the test expects the start-up load then to call reload, which
        // reloadedAtStart checks.
        AbstractAmberListener.setReload(true);
        new AmberListener().initRemote();
        reloadedAtStart = RecordingListener.CONTENT.get(AppConfig.class);
    }

    /**
     * A null auth builds a client with no credentials, used to show that the ACL on APP refuses
     * it. RetryOneTime(100) retries a failed operation once after 100 ms.
     */
    private static CuratorFramework client(String auth) {
        CuratorFrameworkFactory.Builder builder = CuratorFrameworkFactory.builder()
                .connectString(server.getConnectString()).retryPolicy(new RetryOneTime(100));
        if (auth != null) {
            builder.authorization("digest", auth.getBytes());
        }
        CuratorFramework client = builder.build();
        client.start();
        return client;
    }

    @Test
    public void remoteStartLoadsEntriesCallsReloadAndRegisters() throws Exception {
        assertTrue(SysConfig.isRemote());
        assertEquals("demo", SysConfig.getConfig("app.name", false));
        assertEquals("app.name=demo\napp.owner=dev\n", reloadedAtStart);
        // The machine node lists the watched nodes, so app.properties must appear in it.
        assertTrue(new String(admin.getData().forPath(MACHINE), "utf-8").contains("app.properties"));
        assertNotNull(JedisUtil.get("init_127.0.0.1"));
    }

    @Test
    public void loginReadsNodeOnlyThatUserMayRead() throws Exception {
        assertEquals("demo", SysConfig.getConfig("app.name", false));
        try {
            // A client without credentials is refused with NoAuthException.
            client(null).getData().forPath(APP);
            fail();
        } catch (KeeperException.NoAuthException expected) {
            // 未登录的客户端无权读取
        }
    }

    @Test
    public void dynamicFileNameListensToMappedFile() {
        assertEquals("5", SysConfig.getConfig("order.limit", false));
        // OrderConfig names {order.properties}, which maps to order-test.properties, so the
        // callback holds that node's text.
        assertEquals("order.limit=5", RecordingListener.CONTENT.get(OrderConfig.class));
    }

    @Test
    public void declaredEncodingDecodesNodeAtStartAndOnChange() throws Exception {
        assertEquals("杭州", SysConfig.getConfig("app.city", false));
        assertEquals("app.city=杭州", RecordingListener.CONTENT.get(GbkConfig.class));
        // Written as GBK bytes. The change must reach SysConfig and the callback, decoded with the
        // GBK encoding declared on GbkConfig.
        admin.setData().forPath("/amber/config/gbk.properties", "app.city=上海".getBytes("GBK"));
        TestEnv.waitFor(() -> "上海".equals(SysConfig.getConfig("app.city", false)));
        assertEquals("app.city=上海", RecordingListener.CONTENT.get(GbkConfig.class));
    }

    @Test
    public void nodeChangeReloadsAndNotifiesChangedKey() throws Exception {
        // Only app.owner changes, from dev to ops. OwnerNotifier must then hear app.owner=ops.
        admin.setData().forPath(APP, "app.name=demo\napp.owner=ops\n".getBytes("utf-8"));
        TestEnv.waitFor(() -> "app.name=demo\napp.owner=ops\n"
                .equals(RecordingListener.CONTENT.get(AppConfig.class)));
        assertEquals("ops", SysConfig.getConfig("app.owner", false));
        assertEquals("app.owner=ops", OwnerNotifier.received);
    }

    @Test
    public void missingNodeIsWatchedUntilCreated() throws Exception {
        // rules.txt does not exist at start, so no reload has been recorded. Creating it fires the
        // watch that addListener set up anyway.
        assertNull(RecordingListener.CONTENT.get(RulesConfig.class));
        admin.create().forPath("/amber/config/rules.txt", "allow all".getBytes("utf-8"));
        TestEnv.waitFor(() -> "allow all".equals(RecordingListener.CONTENT.get(RulesConfig.class)));
    }

    @Test
    public void secondInitListenerRecreatesLostMachineNode() throws Exception {
        // After the ephemeral machine node is deleted, initListener on a fresh instance must
        // recreate it.
        admin.delete().forPath(MACHINE);
        new AmberListener().initListener();
        assertNotNull(admin.checkExists().forPath(MACHINE));
    }
}
