/*
 * Makes sure exactly one group-rule record with the fixed number and name exists, and returns it.
 * The check for an existing row uses the shared ORM instance. If none is found, a new row is
 * filled in and saved through the core data writer that EntityCoreInvokeUtils resolves by
 * reflection. The row is then read back with the same filter.
 */
package kd.bos.archive.api.util;

import kd.bos.archive.api.ArchiveApiConstant;
import kd.bos.archive.exception.ExceptionUtil;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.id.ID;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

/**
 * 创建归档分组的工具类
 * kd.bos.archive.api.util.ArchiveGroupService
 *
 */
public class ArchiveGroupService implements ArchiveApiConstant {

    /**
     * A single static ORM is shared by all instances of this service.
     */
    private static final ORM orm = ORM.create();

    private static final String NUMBER = "dynamical";
    private static final String NAME = "dynamical";

    public DynamicObject initAndGetGroupRule() {
        DynamicObject groupRule = orm.newDynamicObject("bos_cbs_archi_group_rule");
        QFilter qf = new QFilter("number", "=", NUMBER).and("name", "=", NAME);
        // A new row is built only when no row matches both number and name. Otherwise the empty
        // object created above is thrown away.
        if (!orm.exists("bos_cbs_archi_group_rule", qf.toArray())) {
            long id = ID.genLongId();
            groupRule.set("id", id);
            groupRule.set("number", NUMBER);
            groupRule.set("name", NAME);
            groupRule.set("status", "C");
            groupRule.set("enable", "1");
            groupRule.set("level", "1");
            groupRule.set("isleaf", "1");
            groupRule.set("creator", RequestContext.get().getCurrUserId());
            groupRule.set("modifier", RequestContext.get().getCurrUserId());
            // The master id reuses the new primary key, so the record is its own master.
            groupRule.set("masterid", id);
            groupRule.set("longnumber", NUMBER);
            try {
                // The save handle is static and is called with a null target. Any reflection or
                // save failure is rethrown in wrapped form.
                EntityCoreInvokeUtils.businessDataWriter_save.invoke(null, groupRule.getDataEntityType(), new DynamicObject[]{groupRule});
            } catch (Exception e) {
                throw ExceptionUtil.wrap(e);
            }
        }
        // Reads by the same filter, so one path serves both a row that already existed and one
        // just saved.
        return orm.queryOne("bos_cbs_archi_group_rule", qf.toArray());
    }
}
