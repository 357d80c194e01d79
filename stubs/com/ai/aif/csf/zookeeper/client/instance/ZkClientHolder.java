/*
 * Stand-in (stubs/): AsiaInfo's CSF ZooKeeper client is not to be had; this is a small replacement,
 * written from the Amber client's calls, that hands on to Apache Curator.
 */
package com.ai.aif.csf.zookeeper.client.instance;

import com.ai.aif.csf.zookeeper.client.curator.CuratorZkClient;
import com.ai.aif.csf.zookeeper.client.curator.Passport;

import java.util.HashMap;
import java.util.Map;

/**
 * <p>Title: 每个地址一个已启动的 zk 客户端 </p>
 */
public final class ZkClientHolder {

    private static final Map<String, CuratorZkClient> CLIENTS = new HashMap<String, CuratorZkClient>();

    private ZkClientHolder() {}

    public static CuratorZkClient getInstance(String address) throws InterruptedException {
        return getInstance(address, null);
    }

    public static synchronized CuratorZkClient getInstance(String address, Passport passport)
            throws InterruptedException {
        CuratorZkClient client = CLIENTS.get(address);
        if (client == null) {
            client = new CuratorZkClient(address, passport);
            CLIENTS.put(address, client);
        }
        return client;
    }
}
