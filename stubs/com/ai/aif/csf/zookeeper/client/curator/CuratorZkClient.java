/*
 * Stand-in (stubs/): AsiaInfo's CSF ZooKeeper client is not to be had; this is a small replacement,
 * written from the Amber client's calls, that hands on to Apache Curator.
 */
package com.ai.aif.csf.zookeeper.client.curator;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.CuratorFrameworkFactory;
import org.apache.curator.retry.ExponentialBackoffRetry;

/**
 * <p>Title: zk 客户端, 启动后最多等待 3 秒连接 </p>
 */
public class CuratorZkClient {

    private final CuratorFramework client;

    public CuratorZkClient(String address, Passport passport) throws InterruptedException {
        CuratorFrameworkFactory.Builder builder = CuratorFrameworkFactory.builder().connectString(address)
                .retryPolicy(new ExponentialBackoffRetry(1000, 3));
        if (passport != null) {
            builder.authorization("digest",
                    (passport.user + ":" + passport.password).getBytes(StandardCharsets.UTF_8));
        }
        client = builder.build();
        client.start();
        client.blockUntilConnected(3, TimeUnit.SECONDS);
    }

    public boolean isConnected() {
        return client.getZookeeperClient().isConnected();
    }

    public CuratorFramework getCuratorFramework() {
        return client;
    }
}
