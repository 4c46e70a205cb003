/*
 * Holds the archive service settings as static fields. Most are bound to configuration observers
 * registered in the static blocks, whose callbacks overwrite the field when the value changes. The
 * moving-thread count, the parallel flag and the parallel thread count come from system properties
 * read once at class load, and the retry settings keep their initial values. Moving items are
 * parsed into an account-to-entity map that canMovingAccountId and canMovingEntityName check, and
 * waitForArchiveMovingEnable blocks callers until the moving switch is on.
 */
package kd.bos.archive.service.config;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import kd.bos.archive.ArchiveConstant;
import kd.bos.archive.config.AccountEnable;
import kd.bos.util.ConfigurationUtil;

public final class ArchiveServiceConfig {
	/**
	 * Also serves as the monitor for waitForArchiveMovingEnable and for the notifyAll in its
	 * observer.
	 */
	private static AtomicBoolean archiveMovingEnable = new AtomicBoolean(true);
	
	/**
	 * Read once at class load, falling back to "bos" when the system property is absent.
	 */
	private static final String runningAppId= System.getProperty(ArchiveConstant.ARCHIVE_RUNNING_APPID, "bos");
	/**
	 * 扫描定时任务的时间间隔
	 */
	private static long scanInterval=30000;
	/**
	 * 归档时，最大启动的动态线程数
	 */
	private static int archiveMovingThreads=4;
	/**
	 * 移动的时间间隔
	 */
	private static long movingInterval=5000;
	/**
	 * 允许移动的账套及实体
	 */
	private static Map<String, Set<String>> movingItems = new HashMap<>();
	private static boolean enableLog = false;
	private static boolean enableParallel=true;
	private static boolean enableAllEntityClean=false;
	private static boolean enableRelay=true;
	private static boolean enableTrantbBack=true;
	private static boolean archiveSplitDelEnable=true;
	
	/**
	 * 开启多线程模式，线程数 4*cpus
	 */
	private static int parallelThreads=Runtime.getRuntime().availableProcessors()*4;
	static {
		ConfigurationUtil.observeString(ArchiveConstant.ARCHIVE_MOVING_ITEMS, "", value->{
			String v = value;	// acctid=entityname1,entityname2;...
			// A new map is built and assigned whole rather than edited in place. A null or empty
			// value leaves it empty, which allows every account and entity.
			Map<String, Set<String>> map = new HashMap<>();
			if(v!=null && v.length()>0) {
				String[] ss = v.split(";");
				for(String s : ss) {
					splitEntityName(s,map);
				}
			}
			movingItems = map;
		});
	}
	
	private static boolean devMode = false;
	private static boolean taskAbortRetryEnable = true;
	private static int taskRunningTimeOut = 10;
	private static long taskEmptyLoopTimes=20;
	private static int taskRetryUpLimitTimes=3;
	private static long taskRetryTimeInterval=300000l;
	private static long taskRetryDelayTime=300000l;
	static {
		ConfigurationUtil.observeBoolean(ArchiveConstant.ARCHIVE_MOVING_ENABLE, archiveMovingEnable.get(), value->{
			// The value is set before notifyAll, so woken waiters see it when they recheck.
			archiveMovingEnable.set(value);
			synchronized(archiveMovingEnable) {
				archiveMovingEnable.notifyAll();
			}
		});
		// Each observer gets the field's current value as its default, so the initial value stands
		// until configuration supplies another.
		ConfigurationUtil.observeLong(ArchiveConstant.ARCHIVE_SCANINTERVAL, scanInterval, value->{
			scanInterval = value;
		});
		ConfigurationUtil.observeBoolean(ArchiveConstant.ARCHIVE_LOG, false, value->{
			enableLog = value;
		});
		ConfigurationUtil.observeBoolean(ArchiveConstant.ARCHIVE_SPLIT_DEL_ENABLE, true, value->{
			archiveSplitDelEnable = value;
		});
		ConfigurationUtil.observeLong(ArchiveConstant.ARCHIVE_MOVING_INTERVAL, movingInterval, value->{
			movingInterval = value;
		});
		ConfigurationUtil.observeBoolean(ArchiveConstant.ARCHIVE_DEVMODE, false, value->{
			devMode = value;
		});
		// parseInt throws NumberFormatException on a non-numeric property, and that fails class
		// initialization.
		archiveMovingThreads = Integer.parseInt(System.getProperty(ArchiveConstant.ARCHIVE_MOVING_THREADS, String.valueOf(archiveMovingThreads)));
		enableParallel = Boolean.parseBoolean(System.getProperty(ArchiveConstant.ARCHIVE_PARALLEL_ENABLE, "true"));
		parallelThreads = Integer.parseInt(System.getProperty(ArchiveConstant.ARCHIVE_PARALLEL_THREADS, String.valueOf(parallelThreads)));
		ConfigurationUtil.observeBoolean(ArchiveConstant.ARCHIVE_TASK_ABORT_RETRY_ENABLE, true, value->{
			taskAbortRetryEnable = value;
		});
		
		ConfigurationUtil.observeBoolean(ArchiveConstant.ARCHIVE_ALLENTITY_CLEAN_ENABLE, false, value->{
			enableAllEntityClean = value;
		});	
		ConfigurationUtil.observeBoolean(ArchiveConstant.ARCHIVE_RELAY_ENABLE, true, value->{
			enableRelay = value;
		});
		ConfigurationUtil.observeBoolean(ArchiveConstant.ARCHIVE_TRAN_BACK_ENABLE, true, value->{
			enableTrantbBack = value;
		});
		ConfigurationUtil.observeInteger(ArchiveConstant.ARCHIVE_TASK_RUNNING_TIME_OUT, 10, value->{
			taskRunningTimeOut = value;
		});
		ConfigurationUtil.observeLong(ArchiveConstant.ARCHIVE_TASK_EMPTY_LOOP_TIMES, 20l, value->{
			taskEmptyLoopTimes = value;
		});
	}
	
	public static boolean isEnable() {
		return AccountEnable.isEnable();
	}
	
	public static Map<String, Set<String>> getMovingItems(){
		return movingItems;
	}
	
	public static boolean canMovingAccountId(String accountId) {
		// An empty map means no restriction. Otherwise only listed accounts pass, including those
		// listed with an empty entity set.
		return (movingItems.isEmpty() || movingItems.containsKey(accountId));
	}
	
	public static boolean canMovingEntityName(String accountId, String entityName) {
		// Example with "100=bd_a;200=": (100, bd_a) is true, (100, bd_b) is false, every entity of
		// 200 is false, and account 300 is false. A "*" entry allows every entity of its account.
		if(movingItems.isEmpty())
			return true;
		Set<String> set = movingItems.get(accountId);
		if(set!=null) {
			return set.contains("*") || set.contains(entityName);
		}else {
			return false;
		}
	}
	
	public static String getRunningAppId() {
		return runningAppId;
	}
	
	public static long getScanInterval() {
		return scanInterval;
	}
	
	public static int getArchiveMovingThreads() {
		return archiveMovingThreads;
	}
	public static long getMovingInterval() {
		return movingInterval;
	}
	public static boolean isEnableLog() {
		return enableLog;
	}
	
	public static boolean isEnableParallel() {
		return enableParallel;
	}
	
	public static boolean isArchiveSplitDelEnable() {
		return archiveSplitDelEnable;
	}
	
	public static int getParallelThreads() {
		return parallelThreads;
	}
	
	public static void waitForArchiveMovingEnable() {
		// Skips locking when moving is already on.
		if(!archiveMovingEnable.get()) {
			synchronized(archiveMovingEnable) {
				while(!archiveMovingEnable.get()) {
					try {
						// Rechecks after each wake. Interrupts are ignored, so the method returns
						// only once moving is enabled.
						archiveMovingEnable.wait();
					}catch(InterruptedException e) {
						
					}
				}
			}
		}
	}
	
	
	private static void splitEntityName(String s, Map<String, Set<String>> map) {
		// For example, " 100 = Bd_A, bd_b " yields key "100" with {bd_a, bd_b}. Entries without
		// '=' or with a blank account are skipped.
		s = s.trim();
		int i = s.indexOf('=');
		if(i!=-1) {
			String accountId = s.substring(0, i).trim();
			if(accountId.length()>0) {
				// A trailing '=' maps the account to an empty set, so the account passes
				// canMovingAccountId but none of its entities pass canMovingEntityName.
				if(s.endsWith("=")) {
					map.put(accountId, new HashSet<>());
				}else {
					String[] entityNames = s.substring(i+1).split(",");
					Set<String> set = new HashSet<>(entityNames.length);
					for(String name : entityNames) {
						// Names are stored trimmed and lower-cased, so canMovingEntityName matches
						// them only when the caller passes lower-case names.
						set.add(name.trim().toLowerCase());
					}
					map.put(accountId, set);
				}
			}
		}
	}
	
	public static boolean isDevMode() {
		return devMode;
	}

	public static boolean isTaskAbortRetryEnable() {
		return taskAbortRetryEnable;
	}	
	
	public static int getTaskRunningTimeOut() {
		return ArchiveServiceConfig.taskRunningTimeOut;
	}

	public static boolean isEnableAllEntityClean() {
		return enableAllEntityClean;
	}

	public static boolean isEnableRelay() {
		return enableRelay;
	}

	public static boolean isEnableTrantbBack() {
		return enableTrantbBack;
	}
	public static long getTaskEmptyLoopTimes() {
		return taskEmptyLoopTimes;
	}

	/**
	 * Fixed at 3; neither an observer nor a system property changes it or the two retry times
	 * below.
	 */
	public static int getTaskRetryUpLimitTimes() {
		return taskRetryUpLimitTimes;
	}
	public static long getTaskRetryTimeInterval() {
		return taskRetryTimeInterval;
	}

	public static long getTaskRetryDelayTime() {
		return taskRetryDelayTime;
	}

}
