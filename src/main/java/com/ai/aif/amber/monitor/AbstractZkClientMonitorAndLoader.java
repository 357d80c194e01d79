/*
 * Base class for a configuration-center client: subclasses implement node watching and app-node
 * registration, while this class keeps per-key notification callbacks and loads properties content
 * into SysConfig. Content arrives either as a stream, read as UTF-8, or as a string. It is parsed
 * into Properties and passed to the private reloadEntry. That method compares each new value with
 * SysConfig before merging, then notifies only the keys that have callbacks and whose value
 * changed. The notifier map is shared by addNotifier and every reload.
 */
package com.ai.aif.amber.monitor;

import com.ai.aif.amber.core.intf.IAmbNotifyListener;
import com.ai.aif.amber.core.intf.IAmbUpListener;
import com.ai.aif.amber.exception.AmberException;
import com.ai.aif.amber.util.AmberLog;
import com.ai.aif.amber.util.PropertyLoadUtil;
import com.ai.aif.amber.util.SysConfig;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>Title: 配置中心监听与配置项加载 </p>
 */
public abstract class AbstractZkClientMonitorAndLoader {

    private static final Logger LOG = LoggerFactory.getLogger(AbstractZkClientMonitorAndLoader.class);

    /** 配置项 - 通知回调 */
    private final Map<String, List<IAmbNotifyListener>> notifiers =
            new ConcurrentHashMap<String, List<IAmbNotifyListener>>();

    /**
     * 监听配置文件节点
     *
     * @param basePath 配置文件所在路径
     * @param listener 回调
     * @param file 文件名
     * @param isDynamic 是否为动态配置文件(监听映射路径)
     * @return 节点内容, 节点不存在时为 null
     * @throws AmberException
     */
    public abstract String addListener(String basePath, IAmbUpListener listener, String file,
            boolean isDynamic) throws AmberException;

    /**
     * 注册机器节点
     *
     * @param ip 应用地址
     */
    public abstract void registerAppNode(String ip);

    /**
     * 更新机器节点, 节点丢失时重建
     */
    public abstract void updateMacInfo4All();

    /**
     * 移除所有配置文件监听
     */
    public abstract void removeAllListener();

    /**
     * 注册配置项通知
     *
     * @param key 配置项
     * @param listener 回调
     */
    public void addNotifier(String key, IAmbNotifyListener listener) {
        // Each key gets a copy-on-write list on its first registration, so the loop in reloadEntry
        // iterates a stable snapshot even while listeners are being added.
        List<IAmbNotifyListener> list = notifiers.get(key);
        if (list == null) {
            list = new CopyOnWriteArrayList<IAmbNotifyListener>();
            notifiers.put(key, list);
        }
        list.add(listener);
    }

    /**
     * 加载配置项文件(utf-8)
     *
     * @param file 文件名
     * @param ins 文件流
     */
    public void reloadEntry(String file, InputStream ins) {
        // The stream is always decoded as UTF-8, whatever its source.
        reloadEntry(file, PropertyLoadUtil.getPropertiesByPro(new InputStreamReader(ins, StandardCharsets.UTF_8)));
    }

    /**
     * 加载配置项文件
     *
     * @param file 文件名
     * @param content 文件内容
     * @param encoding 文件编码
     */
    public void reloadEntry(String file, String content, String encoding) {
        // Null content means the node is missing: nothing is merged and no listener fires, so
        // values loaded earlier stay in SysConfig.
        if (content == null) {
            AmberLog.log(LOG, AmberLog.Level.WARN, "配置项文件不存在, 忽略: {}", file);
            return;
        }
        AmberLog.log(LOG, AmberLog.Level.DEBUG, "加载配置项文件: {}, 编码: {}", file, encoding);
        // The encoding argument is only logged, because the content is already a decoded string.
        reloadEntry(file, PropertyLoadUtil.getPropertiesByPro(new StringReader(content)));
    }

    // 合并配置项, 通知值有变化的配置项
    private void reloadEntry(String file, Properties props) {
        Map<String, String> changed = new HashMap<String, String>();
        for (String key : props.stringPropertyNames()) {
            String value = props.getProperty(key);
            // Runs before mergeConfig, so SysConfig still holds the old value, which may come from
            // amber.properties. Example: key a has a listener, old value 1 and new value 2, so it
            // is queued; an equal value, a key without listeners, or a key missing from the new
            // file is not notified; a key seen for the first time (old value null) counts as
            // changed.
            if (notifiers.containsKey(key) && !value.equals(SysConfig.getConfig(key, false))) {
                changed.put(key, value);
            }
        }
        // Merging before notification means a listener that reads SysConfig inside update sees the
        // new value.
        SysConfig.mergeConfig(props);
        AmberLog.log(LOG, AmberLog.Level.INFO, "配置项文件加载完成: {}, 配置项数量: {}", file, props.size());

        for (Map.Entry<String, String> entry : changed.entrySet()) {
            for (IAmbNotifyListener listener : notifiers.get(entry.getKey())) {
                // Each call is isolated: an exception is logged, and the remaining listeners and
                // keys are still notified.
                try {
                    listener.update(entry.getKey(), entry.getValue());
                } catch (Exception ex) {
                    LOG.error("配置项通知失败: " + entry.getKey(), ex);
                }
            }
        }
    }
}
