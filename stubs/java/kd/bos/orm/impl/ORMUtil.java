/* Stand-in for the outside platform: tells which entity properties have no column of their own. */
package kd.bos.orm.impl;

import kd.bos.dataentity.metadata.IComplexProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public final class ORMUtil {

    private ORMUtil() {
    }

    /** A property without a column (the alias) is not stored. */
    public static boolean isDbIgnore(IDataEntityProperty property) {
        return property.getAlias() == null || property.getAlias().trim().isEmpty();
    }

    /** A reference to base data whose id is not stored in a column of this entity. */
    public static boolean isDbIgnoreRefBaseData(IDataEntityProperty property) {
        return property instanceof IComplexProperty && isDbIgnore(property);
    }
}
