/*
 * Stand-in for the outside platform: tells which entity properties have no column of their own. It belongs to a
 * later job.
 */
package kd.bos.orm.impl;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public final class ORMUtil {

    private ORMUtil() {
    }

    public static boolean isDbIgnore(IDataEntityProperty property) {
        throw new UnsupportedOperationException("issue 4: ORM db-ignore of " + property.getName());
    }

    public static boolean isDbIgnoreRefBaseData(IDataEntityProperty property) {
        throw new UnsupportedOperationException("issue 4: ORM db-ignore of referenced base data " + property.getName());
    }
}
