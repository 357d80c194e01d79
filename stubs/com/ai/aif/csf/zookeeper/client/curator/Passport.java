/*
 * Stand-in (stubs/): AsiaInfo's CSF ZooKeeper client is not to be had; this is a small replacement,
 * written from the Amber client's calls, that hands on to Apache Curator.
 */
package com.ai.aif.csf.zookeeper.client.curator;

/**
 * <p>Title: zk 登录信息(digest) </p>
 */
public class Passport {

    final String user;
    final String password;

    public Passport(String user, String password) {
        this.user = user;
        this.password = password;
    }
}
