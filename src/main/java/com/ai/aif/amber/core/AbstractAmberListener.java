/*
 * Starts the config-center client in one of two modes and registers application callbacks with a
 * shared static loader. initRemote runs a ZooKeeper reachability task once. If the host is
 * reachable, the task sets remote mode and calls initListener. Otherwise it calls
 * initListenerLocal. initRemote then schedules the same check every ten seconds, plus a periodic
 * machine-info refresh. Both init paths scan the packages in APP_CALLBACK_PATH for annotated
 * update and notifier classes and feed them to the loader. They finish by setting SysConfig's
 * mode-initialized flag, which releases threads polling in initRemote.
 */
package com.ai.aif.amber.core;

import com.ai.aif.amber.anno.AmberNotifier;
import com.ai.aif.amber.anno.AmberUpdate;
import com.ai.aif.amber.core.intf.IAmbNotifyListener;
import com.ai.aif.amber.core.intf.IAmbUpListener;
import com.ai.aif.amber.core.scan.IScan;
import com.ai.aif.amber.core.scan.PackageLoader;
import com.ai.aif.amber.exception.AmberException;
import com.ai.aif.amber.monitor.AbstractZkClientMonitorAndLoader;
import com.ai.aif.amber.util.AmberConfigUtil;
import com.ai.aif.amber.util.AmberLog;
import com.ai.aif.amber.util.CacheMapManager;
import com.ai.aif.amber.util.JedisUtil;
import com.ai.aif.amber.util.SysConfig;
import com.ai.aif.csf.zookeeper.client.curator.CuratorZkClient;
import com.ai.aif.csf.zookeeper.client.curator.Passport;
import com.ai.aif.csf.zookeeper.client.instance.ZkClientHolder;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 用来初始化配置中心监听的一些信息
 */
public abstract class AbstractAmberListener {
	private static final Logger LOG = LoggerFactory
			.getLogger(AbstractAmberListener.class);

	/**
	 * Shared by all instances and by the nested runnables; created lazily through the subclass
	 * factory by whichever init method runs first.
	 */
	private static AbstractZkClientMonitorAndLoader loader = null;

	/**
	 * Set true only at the end of the remote branch of initListener or through setInitialized;
	 * initListenerLocal reads it but never sets it.
	 */
	private static boolean initialized = false;
	/**
	 * When true, addFileListener calls each update listener at once with the node value it just
	 * fetched.
	 */
	private static boolean reload = false;

	/**
	 * Computed once at class load and passed as the base path to every loader.addListener call.
	 */
	private static String basePath = PathCreator.getConfigPath();

	/**
	 * Serves both as the lock for initRemote and as a one-shot flag: a count of zero means this
	 * instance already ran initialization.
	 */
	private final CountDownLatch countDownLatch = new CountDownLatch(1);

	/**
	 * Set when the first reachability check reports failure, so the wait loop below can raise it
	 * to the caller.
	 */
	private boolean errorOnInit = false;
	
	/**
	 * 初始化配置中心远端模式
	 * 
	 * @throws AmberException
	 */
	public void initRemote() throws AmberException {

		synchronized (countDownLatch) {
			if (countDownLatch.getCount() == 0) {
				AmberLog.log(
						LOG,
						AmberLog.Level.INFO,
						"配置中心初始化日志: 已经由其它线程完成");
				// A second caller returns here without waiting for the mode flag.
				return;
			}
			
			AmberLog.log(LOG, AmberLog.Level.INFO,
					"配置中心初始化日志: 初始化开始");

			// 远程模式时zk的重连机制初始化
			ScheduledExecutorService scheduler = Executors
					.newScheduledThreadPool(1);

			// With an empty address no check runs, so the loop below ends only once some other
			// call sets the mode-initialized flag.
			if (StringUtils.isNotEmpty(SysConfig.ZK_ADDRESS)) {
				Future<String> future = scheduler.submit(new ZkConnectStatusCheckTask());
				try {
					// get() blocks until the first check has run initListener or initListenerLocal
					// on the scheduler thread; "1" means that init threw.
					if ("1".equals(future.get())) {
						this.errorOnInit = true;
						// This exception is caught just below and only logged; the failure reaches
						// the caller through errorOnInit in the wait loop.
						throw new AmberException("配置中心初始化失败");
					}
				} catch (Exception ex) {
					LOG.error("远程模式初始化时进行zk连接测试失败,预计会进入本地模式!", ex);
				}

				// 状态检测，间隔十秒
				scheduler.scheduleWithFixedDelay(
						new ZkConnectStatusCheckRunnable(), 10L, 10L,
						TimeUnit.SECONDS);

				// 机器信息检测，默认间隔二十四小时
				int machineCheckDelay = 24;

				if (StringUtils
						.isNotEmpty(SysConfig.CONNECT_MACHINE_CHECK_DELAY)) {
					// A non-numeric value throws out of initRemote before the latch is counted
					// down, so a later call on this instance repeats initialization.
					machineCheckDelay = Integer
							.parseInt(SysConfig.CONNECT_MACHINE_CHECK_DELAY
									.trim());
				}

				// The first refresh also waits one full interval, e.g. 24 hours with the default.
				scheduler.scheduleWithFixedDelay(
						new ZkConnectMachineInfoCheckRunnable(), machineCheckDelay,
						machineCheckDelay, TimeUnit.HOURS);
			}
			// Counted down only after scheduling, so later callers skip straight to the early
			// return.
			countDownLatch.countDown();
			AmberLog.log(LOG, AmberLog.Level.INFO,
					"配置中心初始化日志: 初始化完成");
		}
		// 等待模式初始化完成
		while (!SysConfig.isModeInitialized()) {
			if (errorOnInit) {
				throw new AmberException("配置中心初始化失败");
			}
			try {
				AmberLog.log(LOG, AmberLog.Level.INFO,
						"配置中心初始化日志: 初始化进行中, 当前线程等待: {}", Thread
								.currentThread().getName());
				// An interrupt is logged and the loop keeps polling; the interrupt status is not
				// restored.
				Thread.sleep(300L);
			} catch (InterruptedException ie) {
				LOG.error("线程异常", ie);
			}
		}
	}

	/**
	 * 初始化配置中心连接监听
	 * 
	 * @throws AmberException
	 */
	public synchronized void initListener() throws AmberException {
		// A repeat call after a full remote init only pushes machine info again; listeners are not
		// registered twice.
		if (initialized && loader != null) {
			AmberLog.log(LOG, AmberLog.Level.INFO,
					"配置中心监听日志: 配置中心监听启动完毕.");
			loader.updateMacInfo4All();
			return;
		}
		if (loader == null) {
			loader = createZkClientMonitorAndLoader();
		}
		// In local mode this method only creates the loader and sets the mode flag.
		if (SysConfig.isRemote()) {
			long startTime = System.currentTimeMillis();
			AmberLog.log(LOG, AmberLog.Level.INFO,
					"配置中心监听日志: 配置中心监听初始化线程启动...");
			AmberLog.log(LOG, AmberLog.Level.DEBUG,
					"配置中心监听日志: 启动zk线程服务。" + SysConfig.ZK_ADDRESS);
			Set<Class<?>> classes = getFileScan();
			// false selects the remote branch of addFileListener: register on ZooKeeper, seed
			// entries and cache.
			addFileListener(classes, false);

			Set<Class<?>> notifiers = getNotifierScan();
			addFileNotifier(notifiers);

			registerMachine();
			initialized = true;
			long endTime = System.currentTimeMillis();
			long duration = endTime - startTime;
			// Timing is stored in Redis under "init_" followed by the app IP, with the value in
			// milliseconds.
			String init = "init_" + SysConfig.APP_IP;
			AmberLog.log(LOG, AmberLog.Level.INFO,
					"配置中心监听日志: 配置中心监听初始化完成, 节点: [{}], 耗时: [{} 毫秒]", init,
					duration);
			JedisUtil.set(init, String.valueOf(duration));
		}

		// Also set when not remote; this is what ends the wait loop in initRemote.
		SysConfig.setIsModeInitialized(true);
	}

	/**
	 * 只初始化本地映射关系
	 * 
	 * <p>
	 * 初始化时从方法入口的classpath读取映射文件
	 * </p>
	 * 
	 * @throws AmberException
	 */
	public synchronized void initListenerLocal() throws AmberException {

		if (initialized) {
			AmberLog.log(LOG, AmberLog.Level.INFO,
					"配置中心监听日志: 配置中心监听已经启动.");
			return;
		}
		AmberLog.log(LOG, AmberLog.Level.INFO,
				"配置中心监听日志: 配置中心监听 [本地映射关系加载] 初始化启动.");

		if (loader == null) {
			loader = createZkClientMonitorAndLoader();
		}
		Set<Class<?>> classes = getFileScan();
		// true selects the local branch: only property files are read from the classpath, and no
		// watches are registered.
		addFileListener(classes, true);

		Set<Class<?>> notifiers = getNotifierScan();
		addFileNotifier(notifiers);

		AmberLog.log(LOG, AmberLog.Level.INFO,
				"配置中心监听日志: 配置中心监听 [本地映射关系加载] 初始化完成.");
		SysConfig.setIsModeInitialized(true);
	}

	/**
	 * 移除所有
	 */
	public synchronized void removeAllListener() {
		if (loader != null)
			loader.removeAllListener();
	}

	private Set<Class<?>> getFileScan() {
		AmberLog.log(LOG, AmberLog.Level.INFO, "扫描监听的CLASS文件");
		Set<Class<?>> classes = new HashSet<Class<?>>();

		IScan scan = new PackageLoader();

		// Split on commas without trimming, so spaces around a name stay part of the package name.
		String[] packArr = SysConfig.APP_CALLBACK_PATH.split(",");
		for (String pack : packArr) {
			AmberLog.log(LOG, AmberLog.Level.INFO, "正在扫描包: {}",
					pack);
			// The HashSet drops classes found twice through overlapping packages.
			classes.addAll(scan.scan(pack, AmberUpdate.class,
					IAmbUpListener.class));
		}
		return classes;
	}

	private Set<Class<?>> getNotifierScan() {
		AmberLog.log(LOG, AmberLog.Level.INFO, "扫描监听的Entry文件");
		Set<Class<?>> classes = new HashSet<Class<?>>();
		IScan scan = new PackageLoader();
		String[] packArr = SysConfig.APP_CALLBACK_PATH.split(",");
		for (String pack : packArr) {
			AmberLog.log(LOG, AmberLog.Level.INFO, "正在扫描包: {}",
					pack);
			classes.addAll(scan.scan(pack, AmberNotifier.class,
					IAmbNotifyListener.class));
		}

		return classes;
	}

	// 添加监听
	private void addFileListener(Set<Class<?>> classes, boolean isLocal)
			throws AmberException {
		// Any failure aborts the whole loop with AmberException, so classes after the failing one
		// are not registered.
		for (Class<?> clazz : classes) {
			try {
				// Requires a no-arg constructor; the instance is created even when local mode
				// later skips the class.
				IAmbUpListener listener = (IAmbUpListener) Class.forName(
						clazz.getCanonicalName()).newInstance();

				String destFile = clazz.getAnnotation(AmberUpdate.class)
						.value();
				String encoding = clazz.getAnnotation(AmberUpdate.class)
						.encoding();
				String oriFile = destFile;

				// 兼容本地模式
				boolean isConfigDynamic = isListenFileDynamic(destFile);
				if (isConfigDynamic) {
					// Example: "{db.file}" gives oriFile "db.file". If config key db.file maps to
					// "db-prod.properties", that becomes destFile and the mapping is recorded;
					// with no mapped value, destFile stays "db.file" and nothing is recorded.
					oriFile = destFile.substring(1, destFile.length() - 1);
					destFile = getDynamicListenFile(destFile);
					if (!oriFile.equals(destFile)) {
						GetRelationNode.addDynamicConfig(oriFile, destFile);
						AmberLog.log(
								LOG,
								AmberLog.Level.INFO,
								"配置文件映射成功, 配置路径 = {}, 映射路径 = {}",
								oriFile, destFile);
					}
				}
				AmberLog.log(LOG, AmberLog.Level.INFO,
						"处理监听类: [{}], oriFile = [{}], destFile = [{}], encoding = [{}]",
						clazz.getCanonicalName(), oriFile, destFile, encoding);
				// 本地模式时对非配置项文件直接忽略
				if (isLocal && !AmberConfigUtil.isProp(oriFile)) {
					AmberLog.log(LOG, AmberLog.Level.INFO,
							"!!!本地模式, 非配置项文件, 忽略当前回调类, 配置路径 = {}, 映射路径 = {}",
							oriFile, destFile);
					continue;
				}
				if (isLocal && AmberConfigUtil.isProp(oriFile)) {
					AmberLog.log(LOG, AmberLog.Level.INFO,
							"!!!本地模式, 配置项文件, 解析当前回调类, 配置路径 = {}, 映射路径 = {}",
							oriFile, destFile);
					InputStream is = null;
					try {
						is = Thread.currentThread().getContextClassLoader()
								.getResourceAsStream(destFile);
						if (is == null) {
							is = Thread.currentThread().getContextClassLoader()
									.getResourceAsStream(oriFile);
						}
						if (is != null) {
							loader.reloadEntry(oriFile, is);
						} else {
							AmberLog.log(
									LOG,
									AmberLog.Level.INFO,
									"!!!本地模式, 缺少配置项文件, 忽略当前配置: 配置路径 = {}, 映射路径 = {}",
									oriFile, destFile);
						}
					} finally {
						IOUtils.closeQuietly(is);
					}
					continue;
				}

				if (listener != null) {
					AmberLog.log(LOG, AmberLog.Level.INFO,
							"配置中心监听日志: 注册监听 {} 到 {} 文件",
							listener.getClass().getCanonicalName(), oriFile);

					// Returns the node's current value, which feeds the entry reload, the callback
					// and the local cache below.
					String configVal = loader.addListener(basePath, listener,
							oriFile, isConfigDynamic);

					if (AmberConfigUtil.isProp(oriFile)) {
						AmberLog.log(
								LOG,
								AmberLog.Level.INFO,
								"远程模式, 配置项文件, 解析当前回调类, 配置路径 = {}, 映射路径 = {}",
								oriFile, destFile);
						loader.reloadEntry(oriFile, configVal, encoding);
					}

					// "relationinfo" never gets an immediate callback. "sys-param" gets one
					// whenever the first condition fails, even if its value is empty. A null value
					// then ends in a logged error inside invokeCallback.
					if (StringUtils.isNotEmpty(configVal) && isReload()
							&& !oriFile.equals("relationinfo")) {
						AmberLog.log(
								LOG,
								AmberLog.Level.INFO,
								"远程模式, 触发节点回调函数, 配置路径 = {}, 映射路径 = {}",
								oriFile, destFile);
						invokeCallback(listener, configVal);
					} else if ("sys-param".equals(oriFile)) {

						AmberLog.log(LOG, AmberLog.Level.INFO,
								"远程模式, 触发节点回调函数, 配置路径 = {}, 映射路径 = {}",
								"sys-param", destFile);
						invokeCallback(listener, configVal);
					}

					AmberLog.log(
							LOG,
							AmberLog.Level.INFO,
							"远程模式, 添加本地缓存{}路径 = [{}], 缓存值 = {}",
							IOUtils.LINE_SEPARATOR, destFile,
							IOUtils.LINE_SEPARATOR
									+ AmberConfigUtil.getString(configVal));
					// The cache is keyed by the mapped name, while the watch is registered under
					// the original name.
					CacheMapManager.addCache(destFile, configVal);
				}

			} catch (Exception e) {
				LOG.error(clazz.getCanonicalName() + " 类注册失败...", e);
				throw new AmberException(clazz.getCanonicalName() + " 类注册失败...", e);
			}
		}
	}

	// 添加通知
	// 只做节点数据通知不做文件类型监听
	private static void addFileNotifier(Set<Class<?>> classes) {
		// Unlike addFileListener, a failing class here is logged and skipped, and the remaining
		// classes are still registered.
		for (Class<?> clazz : classes) {

			try {

				String[] notifyKeys = clazz.getAnnotation(AmberNotifier.class)
						.value();

				IAmbNotifyListener listener = (IAmbNotifyListener) Class
						.forName(clazz.getCanonicalName()).newInstance();
				// Every key in the annotation is bound to the same listener instance.
				for (String key : notifyKeys) {
					if (listener != null) {
						LOG.info("注册键值 {} 到 {} ", key,
								clazz.getCanonicalName());
						loader.addNotifier(key, listener);
					}
				}

			} catch (Exception e) {
				LOG.error(clazz.getCanonicalName() + "类注册回调失败...", e);
			}
		}
	}

	private void invokeCallback(IAmbUpListener listener, String configVal) {
		InputStream ins = null;
		try {
			// Always encoded as UTF-8, regardless of the encoding attribute on the annotation.
			ins = new ByteArrayInputStream(configVal.getBytes("utf-8"));
			listener.reload(ins);
			ins.close();
			// Nulling after an explicit close keeps the finally block from closing the stream a
			// second time; exceptions thrown by reload are logged, not rethrown.
			ins = null;
		} catch (Exception ex) {
			LOG.error("触发回调失败", ex);
		} finally {
			IOUtils.closeQuietly(ins);
		}
	}

	private void registerMachine() {
		loader.registerAppNode(SysConfig.APP_IP);
	}

	/**
	 * 配置文件是否为动态值
	 * 
	 * @param listenFile
	 * @return
	 */
	private boolean isListenFileDynamic(String listenFile) {
		return StringUtils.isNotEmpty(listenFile)
				&& listenFile.startsWith("{") && listenFile.endsWith("}");
	}

	/**
	 * 获取监听配置文件的真实名称
	 * 
	 * @param listenFile
	 * @return
	 */
	private String getDynamicListenFile(String listenFile) {
		String key = listenFile.substring(1, listenFile.length() - 1);
		String mappedFile = SysConfig.getConfig(key, false);

		if (StringUtils.isNotEmpty(mappedFile)) {
			return mappedFile;
		}
		return key;
	}

	/**
	 * @return the initialized
	 */
	public static boolean isInitialized() {
		return initialized;
	}

	/**
	 * @param initialized
	 *            the initialized to set
	 */
	public static void setInitialized(boolean initialized) {
		AbstractAmberListener.initialized = initialized;
	}

	/**
	 * @return the reload
	 */
	public static boolean isReload() {
		return reload;
	}

	/**
	 * @param reload
	 *            the reload to set
	 */
	public static void setReload(boolean reload) {
		AbstractAmberListener.reload = reload;
	}

	// -----------------------------inner-----------------------------------
	abstract AbstractZkClientMonitorAndLoader createZkClientMonitorAndLoader();

	// Executor class
	class ZkConnectStatusCheckRunnable implements Runnable {
		@Override
		public void run() {
			// Reuses the full check task on each 10-second tick, so a tick may switch modes; its
			// result string is discarded.
			new ZkConnectStatusCheckTask().call();
		}
	}

	// mac status check runnable
	class ZkConnectMachineInfoCheckRunnable implements Runnable {

		/**
		 * Runs on the scheduler thread at the configured hour interval and uses the static loader
		 * created during init.
		 */
		@Override
		public void run() {
			// 更新机器状态
			loader.updateMacInfo4All();
		}
	}

	// Task class
	class ZkConnectStatusCheckTask implements Callable<String> {
		/**
		 * Captured at construction, while the check below reads the current SysConfig.ZK_ADDRESS.
		 */
		String zkConnStr = SysConfig.ZK_ADDRESS;

		private ZkConnectStatusCheckTask() {
		}

		@Override
		public String call() {
			boolean isReachable = false;

			try {
				CuratorZkClient zkClient = null;
				AmberLog.log(LOG, AmberLog.Level.DEBUG,
						"注册中心连接中，ZK_ADDRESS:{}", SysConfig.ZK_ADDRESS);
				if (StringUtils.isNotEmpty(SysConfig.ZK_ADDRESS)) {
					AmberLog.log(LOG, AmberLog.Level.DEBUG,
							"注册中心连接中，ZK_USER:{},ZK_PWD:{}", SysConfig.ZK_USER, "******");
					// Credentials are used only when both user and password are non-empty.
					if (StringUtils.isNotEmpty(SysConfig.ZK_USER)
							&& StringUtils.isNotEmpty(SysConfig.ZK_PWD)) {
						zkClient = ZkClientHolder.getInstance(zkConnStr,
								new Passport(SysConfig.ZK_USER,SysConfig.ZK_PWD));
					} else {
						zkClient = ZkClientHolder.getInstance(zkConnStr);
					}
				}
				
				// Only a connected client counts as reachable; any exception above leaves it
				// unreachable.
				if (zkClient != null && zkClient.isConnected()) {
					isReachable = true;
				}
			} catch (Exception ex) {
				AmberLog.log(LOG, AmberLog.Level.WARN,
						"连接注册中心失败, 异常信息: " + ex.getLocalizedMessage());
				isReachable = false;
			}

			try {
				if (isReachable) {

					// Already remote means this tick has nothing to switch.
					if (SysConfig.isRemote()) {
						return "0";
					}

					AmberLog.log(LOG, AmberLog.Level.INFO,
							"注册中心连接成功, 切换为远程模式");
					SysConfig.setRemote(true);
					initListener();
					return "0";

				} else if (!SysConfig.isModeInitialized()
						|| SysConfig.isRemote()) {
					AmberLog.log(LOG, AmberLog.Level.INFO,
							"注册中心连接失败, 切换为本地模式");

					SysConfig.setRemote(false);
					initListenerLocal();
					return "0";
				}

				return "0";
			} catch (Exception ex) {
				LOG.error("配置中心初始化失败", ex);
				// Read by initRemote to set errorOnInit; on scheduled ticks it is ignored.
				return "1";
			}
		}
	}

}
