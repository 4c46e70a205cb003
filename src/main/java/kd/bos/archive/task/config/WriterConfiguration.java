/*
 * Builds the per-task settings used when archived rows are written. The constructor loads the
 * archive config for the task, derives the entity metadata and database route, groups the configs
 * with getGroupConfigs and orders keys with getSortConfigKey, and then resolves the target
 * connection type. The first config supplies the main table. The sharding helpers use it to list
 * the main table's shard indexes in ascending order, so callers can walk the shards with
 * getFirstShardingIndex and then getNextShardingIndex until -1 comes back. The constructor does
 * not set the destination, its config or the same-source flag; they stay null or false until their
 * setters run.
 */
package kd.bos.archive.task.config;

import com.google.common.collect.Multimap;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.TreeSet;
import java.util.concurrent.Semaphore;

import kd.bos.archive.ArchiveUtil;
import kd.bos.archive.entity.ArchiveTaskEntity;
import kd.bos.archive.enums.ArchiveConfigFilterTypeEnum;
import kd.bos.archive.enums.ArchiveTaskTypeEnum;
import kd.bos.archive.exception.ExceptionUtil;
import kd.bos.archive.framework.plugin.ArchivePlugin;
import kd.bos.archive.repository.ArchiveConfigRepository;
import kd.bos.archive.sync.DestinationConfig;
import kd.bos.archive.sync.spi.connection.ConnectionType;
import kd.bos.archive.sync.spi.connection.ConnectionTypeFactory;
import kd.bos.archive.sync.spi.destination.Destination;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.archive.config.ArchiveConfig;
import kd.bos.orm.impl.ORMConfiguration;
import kd.bos.xdb.XDBConfig;
import kd.bos.xdb.sharding.config.ShardingConfig;
import kd.bos.xdb.tablemanager.TableManager;
import kd.bos.xdb.tablemanager.TableName;

public class WriterConfiguration extends BaseConfiguration{

    //归档对象
    private List<ArchiveConfig> configs;

    //子表
    private Multimap<ArchiveConfig, ArchiveConfig> multimap;

    //键key
    private TreeSet<ArchiveConfig> sortKey;

    //主表
    private ArchiveConfig mainArchiveConfig;

    //是否为分库分表
    private boolean isXdb;

    /** 自定义条件*/
    private ArchivePlugin archivePlugin;

    /** 目标端连接器类型*/
    private ConnectionType connectionType;

    /**
     * 目标端连接器配置内容
     */
    private DestinationConfig destinationConfig;

    /**
     * 目标端连接器对象
     */
    private Destination destination;

    /**
     * 源与目标端是否相同
     */
    private boolean isSourceDestinationSame;

    /**
     * Created with a single permit, so only one caller at a time can hold it. It is marked
     * transient, so Java serialization skips it.
     */
    private transient Semaphore splitTempCleanSemaphore;

    public WriterConfiguration(ArchiveTaskEntity taskEntity) {
        super(taskEntity);
        this.splitTempCleanSemaphore = new Semaphore(1);
        //基础数据
        this.taskEntity = taskEntity;
        this.entitynumber = taskEntity.getEntitynumber();
        // The config must be loaded first, because the configs, group map, sort keys and main
        // table below are all derived from it.
        this.configEntity = ArchiveConfigRepository.get().loadConfigToSync(taskEntity.getConfigid());
        this.configs = this.configEntity.toArchiveConfigs();

        //当前实体元数据
        this.rootDT = ORMConfiguration.innerGetDataEntityType(entitynumber, null);

        //当前数据库路由
        String dbRouteKey = rootDT.getDBRouteKey();
        // The source route starts out equal to the route; getShardingIndexs reads it through
        // getFromRoute.
        this.route = DBRoute.of(dbRouteKey);
        this.fromRoute = this.route;

        // The sort keys are computed from the grouped map, so the map has to be built first.
        this.multimap = configEntity.getGroupConfigs(this.configs);
        this.sortKey = configEntity.getSortConfigKey(this.multimap);
        // The first config is taken as the main one; an empty config list would make get(0) throw
        // here.
        this.mainArchiveConfig = this.configs.get(0);
        this.mainTable = mainArchiveConfig.getTable();

        //自定义条件处理
        if(ArchiveConfigFilterTypeEnum.CUSTOM == configEntity.getFilterType()){
            //归档任务 归档前调用用户的接口传入调度人员ID等信息
            this.archivePlugin = cast2ArchivePlugin(ArchiveUtil.getCondition(configEntity));
            // The schedule callback runs only for archive-type tasks whose custom filter yields a
            // plugin. Any failure from it, even an Error, is logged with its stack trace and
            // construction carries on.
            if(ArchiveTaskTypeEnum.ARCHIVE == taskEntity.getTasktype() && this.archivePlugin != null){
                try {
                    archivePlugin.callScheduleInfo(
                            taskEntity.getEntitynumber(),
                            taskEntity.getId(),
                            taskEntity.getSchedulercdid(),
                            configEntity.getArchiveRoute() + configEntity.getLogicSuffix());
                } catch (Throwable e) {
                    StringWriter sw = new StringWriter();
                    e.printStackTrace(new PrintWriter(sw));
                    String error = MessageFormat.format("ArchiveTaskHandler callScheduleInfo error, taskId:{0}, entitynumber:{1}, errorinfo:{2}",
                            taskEntity.getId(), taskEntity.getEntitynumber(), sw.toString());
                    ArchiveUtil.logError(error, e);
                }
            }
        }

        //是否分库分表
        this.isXdb = isXdbEntity();

        //加载源端和目标端连接器
        String targetType = configEntity.getTargetType();
        // An unknown target type yields null here and aborts construction with a wrapped
        // exception, so a built instance always has a connection type.
        connectionType = ConnectionTypeFactory.getConnectionType(targetType);
        if(connectionType == null){
            throw ExceptionUtil.wrap(String.format("the target connect type %s is null,please check your config.", targetType));
        }
    }

    /**
     * 判断是否分库分表实体
     * 主表为分库实体时为true
     */
    public final boolean isXdbEntity() {
        // Returns true only when XDB is enabled and the main table has a sharding config that is
        // enabled. mainTable must already be set, which is why the constructor calls this after
        // assigning it.
        if (DB.isXDBEnable()) {
            ShardingConfig mainConfig = XDBConfig.getShardingConfigProvider().getConfig(mainTable);
            return (mainConfig != null && mainConfig.isEnabled());
        }
        return false;
    }

    /**
     * 获取第一张分库表的下标
     * @return 第一张分库表的下标
     */
    public final long getFirstShardingIndex() throws Exception {
        // The indexes come back sorted ascending, so this is the smallest one; -1 means there are
        // no shards, which includes the case where XDB is disabled.
        List<Long> indexList = getShardingIndexs();
        if(indexList.isEmpty()){
            return -1L;
        }
        return indexList.get(0);
    }

    /**
     * 获取下一张分库表的下标
     * @param curIndex 当前分库表的下标
     * @return 下一张分库表的下标
     */
    public final long getNextShardingIndex(long curIndex) throws Exception {
        // The index list is queried again on every call. Example: with indexes [1, 2, 3], curIndex
        // 2 gives 3 and curIndex 3 gives -1.
        List<Long> indexList = getShardingIndexs();
        if(indexList.isEmpty()){
            return -1L;
        }

        int size = indexList.size();
        // If curIndex is not in the list, curSize stays 0, so the second index is returned, or -1
        // when only one index exists.
        int curSize = 0;
        for(int i = 0; i < size; i++){
            // The Long element is unboxed for this comparison, so the values are compared by
            // number.
            if(indexList.get(i) == curIndex){
                curSize = i;
                break;
            }
        }

        if(curSize < size - 1){
            curIndex = indexList.get(curSize + 1);
        }else{
            curIndex = -1L;
        }
        return curIndex;
    }

    public final List<Long> getShardingIndexs() throws Exception {
        if (DB.isXDBEnable()){
            // Runs inside an XDB table-manager context for the source route. It reads the physical
            // shard table names of the main table, takes each name's shard index and sorts them
            // ascending; for example, shard indexes 3, 1 and 2 give [1, 2, 3].
            return DB.__setupExtContextForUsingXdbTableManager(getFromRoute(), false, () -> {
                TableManager tm = XDBConfig.getTableManager();
                List<String> shardingTables = Arrays.asList( tm.getShardingTable( mainTable ) );
                List<Long> indexList = new ArrayList<>(1);
                shardingTables.forEach(item -> indexList.add(TableName.of(item).getShardingIndex()));
                Collections.sort(indexList);
                return indexList;
            });
        }
        // Without XDB there are no shards, so an empty list is returned.
        return new ArrayList<>(1);
    }

    public List<ArchiveConfig> getConfigs() {
        return configs;
    }

    public Multimap<ArchiveConfig, ArchiveConfig> getMultimap() {
        return multimap;
    }

    public TreeSet<ArchiveConfig> getSortKey() {
        return sortKey;
    }

    public ArchiveConfig getMainArchiveConfig() {
        return mainArchiveConfig;
    }

    @Override
    public DBRoute getRoute() {
        return route;
    }

    public ArchivePlugin getArchivePlugin() {
        return archivePlugin;
    }

    public boolean isXdb() {
        return isXdb;
    }

    public void setDestinationConfig(DestinationConfig destinationConfig) {
        this.destinationConfig = destinationConfig;
    }

    public DestinationConfig getDestinationConfig() {
        return destinationConfig;
    }

    public ConnectionType getConnectionType() {
        return connectionType;
    }

    public void setDestination(Destination destination) {
        this.destination = destination;
    }

    public Destination getDestination() {
        return destination;
    }

    public Semaphore getSplitTempCleanSemaphore() {
        return splitTempCleanSemaphore;
    }

    public void setSourceDestinationSame(boolean sourceDestinationSame) {
        isSourceDestinationSame = sourceDestinationSame;
    }

    public boolean isSourceDestinationSame() {
        return isSourceDestinationSame;
    }
}
