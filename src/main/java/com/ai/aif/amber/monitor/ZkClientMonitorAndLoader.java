/*
 * Watches configuration nodes in ZooKeeper through Curator caches and passes each change to the
 * registered callback. addListener builds one single-node CuratorCache per file under basePath,
 * records the node name and returns the node's current text. Later creates and changes arrive in
 * onChange, which decodes the data with the encoding from the listener's AmberUpdate annotation,
 * passes .properties files to reloadEntry, calls the listener and stores the text in
 * CacheMapManager. registerAppNode stores the machine address and publishes the watched node names
 * as an ephemeral machine node, and removeAllListener closes every cache.
 */
package com.ai.aif.amber.monitor;

import com.ai.aif.amber.anno.AmberUpdate;
import com.ai.aif.amber.core.GetRelationNode;
import com.ai.aif.amber.core.PathCreator;
import com.ai.aif.amber.core.intf.IAmbUpListener;
import com.ai.aif.amber.exception.AmberException;
import com.ai.aif.amber.util.AmberConfigUtil;
import com.ai.aif.amber.util.AmberLog;
import com.ai.aif.amber.util.CacheMapManager;
import com.ai.aif.amber.util.SysConfig;
import com.ai.aif.csf.zookeeper.client.instance.ZkClientHolder;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;

import org.apache.commons.lang.StringUtils;
import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.recipes.cache.ChildData;
import org.apache.curator.framework.recipes.cache.CuratorCache;
import org.apache.curator.framework.recipes.cache.CuratorCacheListener;
import org.apache.curator.framework.recipes.cache.CuratorCacheListenerBuilder;
import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.KeeperException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>Title: 基于 Curator 的配置文件节点监听 </p>
 */
public class ZkClientMonitorAndLoader extends AbstractZkClientMonitorAndLoader {

    private static final Logger LOG = LoggerFactory.getLogger(ZkClientMonitorAndLoader.class);

    /**
     * One cache per addListener call, kept so removeAllListener can close them. The copy-on-write
     * list lets that loop run while another thread is adding.
     */
    private final List<CuratorCache> caches = new CopyOnWriteArrayList<CuratorCache>();

    /** 监听的配置文件 */
    private final Set<String> files = new CopyOnWriteArraySet<String>();

    /**
     * Set by registerAppNode and read by updateMacInfo4All, which may run on another thread, hence
     * volatile. While it is null or empty, no machine node is written.
     */
    private volatile String appIp;

    /**
     * Registers the watch before reading the node, so a missing node is still watched. On
     * NoNodeException the cache and node name stay registered, null is returned, and a later
     * create reaches onChange. The listener's class must carry AmberUpdate, because the encoding
     * is read from it outside the try. Any other failure, in building the cache or reading the
     * data, is wrapped in AmberException.
     */
    @Override
    public String addListener(String basePath, final IAmbUpListener listener, final String file,
            boolean isDynamic) throws AmberException {
        // With isDynamic the node name comes from GetRelationNode.getDynamicConfig(file);
        // otherwise the file name itself is the node name.
        final String node = isDynamic ? GetRelationNode.getDynamicConfig(file) : file;
        // For example, basePath /amber/config and node app.properties give
        // /amber/config/app.properties.
        final String path = basePath + "/" + node;
        final String encoding = listener.getClass().getAnnotation(AmberUpdate.class).encoding();
        try {
            CuratorFramework client = getClient();
            CuratorCache cache = CuratorCache.build(client, path, CuratorCache.Options.SINGLE_NODE_CACHE);
            // afterInitialized holds events back until the cache's first load finishes, so the
            // node's starting data is not delivered as a create; this method returns the starting
            // text instead.
            cache.listenable().addListener(CuratorCacheListener.builder()
                    .forCreatesAndChanges(new CuratorCacheListenerBuilder.ChangeListener() {
                        @Override
                        public void event(ChildData oldNode, ChildData newNode) {
                            // For creates and changes newNode holds the current data. file is
                            // passed so onChange can test the extension, and node so it can key
                            // the cache.
                            onChange(listener, file, node, encoding, newNode.getData());
                        }
                    }).afterInitialized().build());
            cache.start();
            caches.add(cache);
            // files is a set, so a node registered twice is listed once on the machine node.
            files.add(node);
            AmberLog.log(LOG, AmberLog.Level.INFO, "监听配置文件节点: {}", path);
            return new String(client.getData().forPath(path), encoding);
        } catch (KeeperException.NoNodeException ex) {
            AmberLog.log(LOG, AmberLog.Level.WARN, "配置文件节点不存在: {}", path);
            return null;
        } catch (Exception ex) {
            throw new AmberException("监听配置文件节点失败: " + path, ex);
        }
    }

    // 节点变更: 重新加载配置项, 触发回调, 更新缓存
    private void onChange(IAmbUpListener listener, String file, String node, String encoding, byte[] data) {
        // Every exception is caught and logged here, so a failing callback does not propagate into
        // Curator's event handling. The cache is written last, so a failed reload leaves
        // CacheMapManager on the previous text.
        try {
            String content = new String(data, encoding);
            AmberLog.log(LOG, AmberLog.Level.INFO, "配置文件变更: {}", node);
            // Only names ending in .properties go to reloadEntry, and it runs before the callback.
            // Other files, such as rules.txt, only reach the listener and the cache.
            if (AmberConfigUtil.isProp(file)) {
                reloadEntry(file, content, encoding);
            }
            // The text is re-encoded as UTF-8 whatever the node's encoding, so callbacks always
            // read UTF-8. A GBK node holding app.city=杭州 is decoded with GBK above and reaches the
            // listener as UTF-8 bytes.
            listener.reload(new ByteArrayInputStream(content.getBytes(StandardCharsets.UTF_8)));
            CacheMapManager.addCache(node, content);
        } catch (Exception ex) {
            LOG.error("配置文件变更处理失败: " + node, ex);
        }
    }

    /**
     * Stores the address first, since updateMacInfo4All writes nothing while it is empty.
     */
    @Override
    public void registerAppNode(String ip) {
        this.appIp = ip;
        updateMacInfo4All();
    }

    @Override
    public void updateMacInfo4All() {
        if (StringUtils.isEmpty(appIp)) {
            return;
        }
        // The node /amber/config/machine/<ip> holds the watched node names joined by commas in
        // insertion order; app.properties then gbk.properties give app.properties,gbk.properties.
        String path = PathCreator.getConfigPath() + "/machine/" + appIp;
        byte[] data = StringUtils.join(files, ",").getBytes(StandardCharsets.UTF_8);
        try {
            CuratorFramework client = getClient();
            // An ephemeral node vanishes when the client session ends, so it is created when
            // absent and overwritten otherwise. Failures are logged, not thrown.
            if (client.checkExists().forPath(path) == null) {
                client.create().creatingParentsIfNeeded().withMode(CreateMode.EPHEMERAL).forPath(path, data);
            } else {
                client.setData().forPath(path, data);
            }
            AmberLog.log(LOG, AmberLog.Level.INFO, "机器节点更新完成: {}", path);
        } catch (Exception ex) {
            LOG.error("机器节点更新失败: " + path, ex);
        }
    }

    /**
     * Closing a cache stops its events, and the list is cleared so a second call has nothing left
     * to close.
     */
    @Override
    public void removeAllListener() {
        for (CuratorCache cache : caches) {
            cache.close();
        }
        caches.clear();
        AmberLog.log(LOG, AmberLog.Level.INFO, "已移除所有配置文件监听");
    }

    // 与连接检测使用同一个 zk 客户端
    private CuratorFramework getClient() throws Exception {
        // The client is looked up on every call rather than kept in a field.
        return ZkClientHolder.getInstance(SysConfig.ZK_ADDRESS).getCuratorFramework();
    }
}
