/*
 * Manages archive database records of the bos_cbs_archi_database entity through one shared
 * instance: adding, listing, finding, renaming and deleting them. Loads and saves go through
 * reflective handles from EntityCoreInvokeUtils, bound to the entity type resolved when the class
 * loads, while ORM serves plain queries, counts and existence checks. Adding validates the route
 * key, then, under a distributed lock, derives a logical suffix not yet used for that key, saves
 * the record and reloads it by id. Records handed back are converted to ArchiveDatabase objects,
 * and caught exceptions are rethrown through ExceptionUtil.wrap.
 */
package kd.bos.archive.api.service.impl;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.archive.api.ArchiveApiConstant;
import kd.bos.archive.api.TwoSymbolSequence;
import kd.bos.archive.api.dto.ArchiveDatabase;
import kd.bos.archive.api.service.ArchiveDatabaseApi;
import kd.bos.archive.api.util.ArchiveDatabaseUtils;
import kd.bos.archive.api.util.ArchiveGroupService;
import kd.bos.archive.api.util.EntityCoreInvokeUtils;
import kd.bos.archive.exception.ExceptionUtil;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.archive.ArchiveRouteType;
import kd.bos.dlock.DLock;
import kd.bos.id.ID;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.util.StringUtils;

public class ArchiveDatabaseApiImpl implements ArchiveDatabaseApi, ArchiveApiConstant {
    /**
     * Entity type handle passed to every reflective reader and writer call; it is resolved in the
     * static block, and a failure there is thrown from class initialization.
     */
    public static final Object dataEntityType;
    private static final ArchiveGroupService archiveGroupService;
    private static final ORM orm;

    // 缓存的分组，默认系统预设
    private final DynamicObject groupRule;

    static {
        try {
            dataEntityType = EntityCoreInvokeUtils.getDataEntityType.invoke(null, "bos_cbs_archi_database");
        } catch (Exception e) {
            throw ExceptionUtil.wrap(e);
        }
        archiveGroupService = new ArchiveGroupService();
        orm = ORM.create();
    }

    private ArchiveDatabaseApiImpl() {
        // The group rule is fetched once here and reused by every add without a group number, and
        // as the fallback for an unknown one.
        groupRule = archiveGroupService.initAndGetGroupRule();
    }

    /**
     * Must stay after the static block: static initializers run in textual order, so
     * archiveGroupService is already set when this constructor uses it; placed above the block,
     * the constructor would see null.
     */
    private static final ArchiveDatabaseApiImpl INSTANCE = new ArchiveDatabaseApiImpl();

    public static ArchiveDatabaseApiImpl get() {
        // The check runs on every call, so the already built instance is handed out only while an
        // archive route is configured in MC; otherwise the call throws.
        if (!ArchiveDatabaseUtils.existsDBArchiveRoute()) {
            //请先前往MC配置存档库。
            throw ExceptionUtil.wrap(ResManager.loadKDString("Please configure the archive database in MC first.", "ArchiveDatabaseApiImpl_3", "bos-archive", new Object[0]));
        }
        return ArchiveDatabaseApiImpl.INSTANCE;
    }

    @Override
    public ArchiveDatabase add(String name, String archiveRouteKey) {
        return add(new LocaleString(name), archiveRouteKey);
    }

    @Override
    public ArchiveDatabase add(LocaleString name, String archiveRouteKey) {
        return add0(name, archiveRouteKey, groupRule);
    }

    @Override
    public ArchiveDatabase add(String name, String archiveRouteKey, String groupNumber) {
        return add(new LocaleString(name), archiveRouteKey, groupNumber);
    }

    @Override
    public ArchiveDatabase add(LocaleString name, String archiveRouteKey, String groupNumber) {
        QFilter[] qFilters = new QFilter("number", "=", groupNumber).toArray();
        DynamicObject group = ORM.create().queryOne("bos_cbs_archi_group_rule", qFilters);
        // An unknown or null group number finds no row and falls back to the cached default group
        // instead of failing.
        group = Objects.isNull(group) ? groupRule : group;
        return add0(name, archiveRouteKey, group);
    }

    private ArchiveDatabase add0(LocaleString name, String archiveRouteKey, DynamicObject group) {
        // Validation happens before taking the lock, so an unknown route key fails fast without
        // contending for it.
        if (!ArchiveDatabaseUtils.isArchiveRoute(archiveRouteKey)) {
            // 指定的存档库不存在
            throw ExceptionUtil.wrap(ResManager.loadKDString("Archive route does not exist.", "ArchiveDatabaseApiImpl_0", "bos-archive", new Object[0]));
        }
        // The lock keeps suffix selection and save together: without it two concurrent adds for
        // the same key could count the same rows and pick the same suffix. Try-with-resources
        // closes the lock on every exit, including the throws below.
        try (DLock dLock = DLock.create("ArchiveDatabaseApiImpl#add")) {
            // A false result from the bounded wait becomes an error instead of going on without
            // the lock.
            if (!dLock.tryLock(120000)) {
                throw ExceptionUtil.wrap(ResManager.loadKDString("Failed to acquire distributed lock.", "ArchiveDatabaseApiImpl_1", "bos-archive", new Object[0]));
            }
            long id = ID.genLongId();
            long userId = RequestContext.get().getCurrUserId();
            String logicSuffix = getLogicSuffix(archiveRouteKey);
            DynamicObject databaseObject = orm.newDynamicObject("bos_cbs_archi_database");
            databaseObject.set("id", id);
            // id and masterid share the generated value, so a new record is its own master.
            databaseObject.set("masterid", id);
            // Example: key arch with suffix xy gives number ARCH_XY, archiveroute arch$xy and
            // logicsuffix $xy; only number is upper-cased and joins with an underscore, while the
            // route uses $.
            databaseObject.set("number", (archiveRouteKey + "_" + logicSuffix).toUpperCase());
            databaseObject.set("name", name);
            databaseObject.set("database_type", ArchiveRouteType.DB.getKey());
            databaseObject.set("database", archiveRouteKey);
            databaseObject.set("group", group);
            databaseObject.set("archiveroute", archiveRouteKey + '$' + logicSuffix);
            databaseObject.set("logicsuffix", '$' + logicSuffix);
            databaseObject.set("status", "C");
            databaseObject.set("enable", "1");
            databaseObject.set("creator", userId);
            databaseObject.set("modifier", userId);
            // Saved through the reflectively obtained business data writer with a one-element
            // array, not through orm.
            EntityCoreInvokeUtils.businessDataWriter_save.invoke(null, dataEntityType, new Object[]{databaseObject});

            // Reloading by id instead of converting databaseObject returns the record as the
            // reader loads it after the save.
            return convert2Pojo(findDynamicObjectById(id));
        } catch (Exception e) {
            throw ExceptionUtil.wrap(e);
        }
    }

    @Override
    public List<ArchiveDatabase> findAll() {
        // A null query result is replaced by an empty collection so the key stream below cannot
        // fail.
        DynamicObjectCollection queryCol = Optional.ofNullable(orm.query("bos_cbs_archi_database", null)).orElseGet(DynamicObjectCollection::new);
        // Only primary keys are taken from the query; the full objects are then loaded in one
        // batch by the reflective reader, and the result follows the order of the returned array.
        Object[] pkList = queryCol.stream().map(DataEntityBase::getPkValue).toArray();

        try {
            DynamicObject[] queryObjs = (DynamicObject[]) EntityCoreInvokeUtils.businessDataReader_load.invoke(null, pkList, dataEntityType, true);
            return Arrays.stream(queryObjs).map(this::convert2Pojo).collect(Collectors.toList());

        } catch (Exception e) {
            throw ExceptionUtil.wrap(e);
        }
    }

    @Override
    public ArchiveDatabase find(long id) {
        return convert2Pojo(findDynamicObjectById(id));
    }

    /**
     * 删除存档库
     *
     * @param id id
     */
    @Override
    public void delete(long id) {
        // Refuses deletion while any bos_cbs_archi_config row has its group field equal to this
        // id; this check comes first because it needs no record load.
        int count = orm.count("ArchiveDatabaseApiImpl#delete", "bos_cbs_archi_config",
                new QFilter("group", "=", id).toArray());
        if (count > 0) {
            //存档规则引用，无法删除
            throw ExceptionUtil.wrap(ResManager.loadKDString("Cannot delete as it is referenced by an archiving rule.", "ArchiveDatabaseApiImpl_4", "bos-archive", new Object[]{}));
        }

        // The record must be loaded before the data check, because hasArchiveData takes its
        // archive route key, such as arch$xy, not the id.
        ArchiveDatabase archiveDatabase = find(id);

        if (ArchiveDatabaseUtils.hasArchiveData(archiveDatabase.getArchiveRouteKey())) {
            //存在存档数据，无法删除
            throw ExceptionUtil.wrap(ResManager.loadKDString("Cannot delete as archive data exists.", "ArchiveDatabaseApiImpl_2", "bos-archive", new Object[]{}));
        }

        try {
            // Deletes by primary key only, after both guards have passed.
            EntityCoreInvokeUtils.businessDataWriter_delete.invoke(null, dataEntityType, new Object[]{id});
        } catch (Exception e) {
            throw ExceptionUtil.wrap(e);
        }
    }

    @Override
    public void updateName(long id, String name) {
        updateName(id, new LocaleString(name));
    }

    @Override
    public void updateName(long id, LocaleString name) {
        // Loads the full record so the update writes back every existing field unchanged except
        // the name.
        DynamicObject queryObj = findDynamicObjectById(id);
        queryObj.set("name", name);

        try {
            EntityCoreInvokeUtils.businessDataWriter_update.invoke(null, dataEntityType, new Object[]{queryObj});
        } catch (Exception e) {
            throw ExceptionUtil.wrap(e);
        }
    }

    private DynamicObject findDynamicObjectById(long id) {
        try {
            // Single load by primary key through the reflective reader, shared by find, add and
            // updateName.
            return (DynamicObject) EntityCoreInvokeUtils.businessDataReader_loadSingle.invoke(null, id, dataEntityType);
        } catch (Exception e) {
            throw ExceptionUtil.wrap(e);
        }
    }

    private ArchiveDatabase convert2Pojo(DynamicObject dynamicObject) {
        DynamicObject group = dynamicObject.getDynamicObject("group");

        // 兼容缺少语言包
        String localeValue = dynamicObject.getLocaleString("name").getLocaleValue();
        // Falls back to the GLang item when the current locale's value is null or empty.
        if (StringUtils.isEmpty(localeValue)) {
            localeValue = (String) dynamicObject.getLocaleString("name").getItem("GLang");
        }

        ArchiveDatabase ret = new ArchiveDatabase();
        ret.setId(dynamicObject.getLong("id"));
        ret.setNumber(dynamicObject.getString("number"));
        ret.setName(localeValue);
        ret.setArchiveRouteKey(dynamicObject.getString("archiveroute"));
        ret.setDatabase(dynamicObject.getString("database"));
        ret.setLogicSuffix(dynamicObject.getString("logicsuffix"));
        // A missing group maps to 0; otherwise the primary key is cast to long, so it must be a
        // Long at runtime.
        ret.setGroupId(Objects.isNull(group) ? 0 : (long) group.getPkValue());
        ret.setStatus(dynamicObject.getString("status"));
        ret.setEnable(dynamicObject.getString("enable"));
        ret.setMasterId(dynamicObject.getLong("masterid"));
        return ret;
    }

    private String getLogicSuffix(String archiveRouteKey) {
        // The prefix match also counts routes of other keys that start with this key, e.g. arch
        // also counts arch2$xy; that only raises the starting candidate, since the loop below
        // checks exact matches.
        QFilter qf = new QFilter("archiveroute", "like", archiveRouteKey + "%");
        int count = orm.count(ArchiveDatabaseApiImpl.class.getSimpleName(), "bos_cbs_archi_database", qf.toArray());
        // The count picks the first candidate: with 3 matching rows the first try is
        // TwoSymbolSequence.toString(3).
        String logicSuffix = TwoSymbolSequence.toString(count);

        // Steps past every suffix already in use, so the result is unique even when the count
        // lands on a taken one; each step skips the reserved suffixes too.
        while (existArchiveRoute(archiveRouteKey + '$' + logicSuffix)) {
            logicSuffix = TwoSymbolSequence.toString(++count);
        }

        return logicSuffix;
    }

    private boolean existArchiveRoute(String archiveRouteKey) {
        // Exact match on archiveroute, such as arch$xy, unlike the prefix count above.
        return orm.exists("bos_cbs_archi_database", new QFilter("archiveroute", "=", archiveRouteKey).toArray());
    }
}
