/*
 * Process-wide singleton that lets a thread queue Redis set and delete operations and then apply
 * them in order through JedisUtil. The queue lives in a ThreadLocal, so startBatch,
 * addRedisOperation and commit must all run on the same thread, in that order. isBatch reports
 * whether the calling thread has an open queue.
 */
package com.ai.aif.amber.util;

import com.ai.aif.amber.exception.AmberException;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>Title: redis 批量操作, 按线程暂存 set / del, commit 时依次执行 </p>
 */
public final class RedisOperationHolder {

    private static final RedisOperationHolder INSTANCE = new RedisOperationHolder();

    private final ThreadLocal<List<RedisOperation>> operations = new ThreadLocal<List<RedisOperation>>();

    private RedisOperationHolder() {}

    public static RedisOperationHolder getInstance() {
        return INSTANCE;
    }

    /**
     * @return 当前线程是否处于批量操作中
     */
    public boolean isBatch() {
        return operations.get() != null;
    }

    /**
     * 开始当前线程的批量操作
     */
    public void startBatch() {
        // A second startBatch before commit discards the operations already queued.
        operations.set(new ArrayList<RedisOperation>());
    }

    /**
     * 暂存一个操作
     *
     * @param action 1: set, -1: del
     * @param path 键
     * @param data 值
     * @param oldData 原值
     */
    public void addRedisOperation(int action, String path, String data, String oldData) {
        // Without a prior startBatch on this thread the list is null and this throws
        // NullPointerException.
        operations.get().add(new RedisOperation(action, path, data, oldData));
    }

    /**
     * 结束批量操作, 依次执行暂存的操作
     *
     * @throws AmberException
     */
    public void commit() throws AmberException {
        List<RedisOperation> list = operations.get();
        // The batch is cleared before any operation runs, so if JedisUtil throws, the batch is
        // over and the later queued operations are never run.
        operations.remove();
        for (RedisOperation op : list) {
            // Action 1 means set; any other value, not only -1, deletes the key.
            if (op.action == 1) {
                JedisUtil.set(op.path, op.data);
            } else {
                JedisUtil.del(op.path);
            }
        }
    }

    private static final class RedisOperation {
        private final int action;
        private final String path;
        private final String data;
        private final String oldData;

        private RedisOperation(int action, String path, String data, String oldData) {
            this.action = action;
            this.path = path;
            this.data = data;
            this.oldData = oldData;
        }
    }
}
