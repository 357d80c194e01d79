/*
 * Keeps the text each concrete callback class last received in one shared map, keyed by its
 * runtime class.
 */
package com.ai.aif.amber.callback;

import com.ai.aif.amber.core.intf.IAmbUpListener;

import java.io.InputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.io.IOUtils;

/**
 * <p>Title: 测试回调: 记录每个回调类最近一次 reload 收到的内容 </p>
 */
public abstract class RecordingListener implements IAmbUpListener {

    public static final Map<Class<?>, String> CONTENT = new ConcurrentHashMap<Class<?>, String>();

    @Override
    public void reload(InputStream ins) {
        try {
            // getClass() gives the subclass, so AppConfig and GbkConfig keep separate entries. The
            // stream is read as UTF-8, matching what the loader hands every callback, and a read
            // failure is rethrown unchecked.
            CONTENT.put(getClass(), IOUtils.toString(ins, "utf-8"));
        } catch (Exception ex) {
            throw new IllegalStateException(ex);
        }
    }
}
