/*
 * Keeps per-task status in a key-value store under the keys "<id>.running" and "<id>.stop", each
 * holding "1", and reads enabled cron definitions from the database. ScheduleTask sets and renews
 * the running key, and onStopped deletes both keys.
 */
package kd.bos.archive.schedule.task;

import java.util.ArrayList;
import java.util.List;

import kd.bos.archive.schedule.cron.CronTask;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.ha.component.ComponentStatusManager;
import kd.bos.instance.Instance;
import kd.bos.xdb.eventbus.StoreBase;
import kd.bos.xdb.eventbus.db.DBStore;
import kd.bos.xdb.eventbus.redis.RedisStore;

public final class ScheduleTaskStore {
	
	private static StoreBase store;
	/*
	 * redis组件异常时改用数据库存储
	 */
	static {
		// The backend is chosen once at class load. Both backends use the cluster name as key
		// prefix and the same 120 setting, which the expiry note below relies on.
		if(ComponentStatusManager.isException("redis.serversForCache")) {
			store = new DBStore(Instance.getClusterName()+"#ArchiveTask#",120);
		}else {
			store = new  RedisStore(Instance.getClusterName()+"#ArchiveTask#",120);
		}
	}
	
	/**
	 * 装载定时任务
	 */
	public static List<CronTask> loadCronTaskList() {
		return DB.query(DBRoute.basedata, "select fid,fcronexpr,fstarttime,fendtime from t_cbs_archi_schedule where fenable=?", new Object[] { true }, rs -> {
			List<CronTask> list = new ArrayList<>(16);
			while(rs.next()) {
				// Columns map in select order: id, cron expression, start time, end time.
				CronTask task = new CronTask(rs.getLong(1), rs.getString(2), rs.getTimestamp(3), rs.getTimestamp(4));
				list.add(task);
			}
			return list;
		});
	}
	
	public static boolean isRunning(long id) {
		// A missing key reads as not running.
		return "1".equals(store.get(id+".running"));
	}
	
	public static void markStop(long id) {
		store.set(id+".stop", "1");
	}
	public static boolean isMarkStop(long id) {
		return "1".equals(store.get(id+".stop"));
	}
	
	static void onStopped(long id) {
		store.remove(id+".running");
		store.remove(id+".stop");
	}
	
	static void keepRunning(long id, boolean forceKeep) {
		// forceKeep true always writes the mark, as at task start; false only refreshes a mark
		// that still exists.
		if(forceKeep || isRunning(id)) {
			store.set(id+".running", "1");	//依赖存储的过期时间自动回收
		}
	}
}
