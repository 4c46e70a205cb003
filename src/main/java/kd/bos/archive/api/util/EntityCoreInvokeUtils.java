/*
 * Looks up, by class name and reflection, methods of core data classes that this module does not
 * link at compile time. Lookups cover the entity metadata cache, the business data reader and
 * writer, and the business data service helper. Each static block runs once, when the class is
 * loaded. If any named class or method is absent, the block rethrows the wrapped error, and the
 * class fails to initialize. Callers invoke the stored handles directly, as ArchiveGroupService
 * does with the save handle.
 */
package kd.bos.archive.api.util;

import java.lang.reflect.Method;

import kd.bos.archive.exception.ExceptionUtil;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;

/**
 * 利用反射调用CORE项目中的方法
 * kd.bos.archive.api.util.EntityCoreInvokeUtils
 *
 */
public class EntityCoreInvokeUtils {

    /**
     * Takes an entity name String. These fields are public and not final, so any code can replace
     * them after loading.
     */
    public static Method getDataEntityType;

    static {
        try {
            getDataEntityType = Class.forName("kd.bos.entity.EntityMetadataCache").getMethod("getDataEntityType", String.class);
        } catch (Exception e) {
            throw ExceptionUtil.wrap(e);
        }
    }

    public static Class<?> businessDataReader;
    public static Method businessDataReader_load;
    public static Method businessDataReader_loadSingle;

    static {
        try {
            businessDataReader = Class.forName("kd.bos.data.BusinessDataReader");
            // The third parameter is declared as the boxed Boolean type. The lookup succeeds only
            // if the target method has exactly that signature.
            businessDataReader_load = businessDataReader.getMethod("load", Object[].class, DynamicObjectType.class, Boolean.class);
            businessDataReader_loadSingle = businessDataReader.getMethod("loadSingle", Object.class, DynamicObjectType.class);
        } catch (Exception e) {
            throw ExceptionUtil.wrap(e);
        }
    }

    public static Class<?> businessDataWriter;
    public static Method businessDataWriter_save;
    public static Method businessDataWriter_delete;
    public static Method businessDataWriter_update;

    static {
        try {
            businessDataWriter = Class.forName("kd.bos.data.BusinessDataWriter");
            // Save, delete and update share one signature: an entity type followed by an Object
            // array of data objects.
            businessDataWriter_save = businessDataWriter.getMethod("save", IDataEntityType.class, Object[].class);
            businessDataWriter_delete = businessDataWriter.getMethod("delete", IDataEntityType.class, Object[].class);
            businessDataWriter_update = businessDataWriter.getMethod("update", IDataEntityType.class, Object[].class);
        } catch (Exception e) {
            throw ExceptionUtil.wrap(e);
        }
    }

    public static Class<?> businessDataServiceHelper;
    public static Method businessDataServiceHelper_load;

    static {
        try {
            businessDataServiceHelper = Class.forName("kd.bos.servicehelper.BusinessDataServiceHelper");
            // Matches a load that takes two Strings and a QFilter array. Callers must pass the
            // filters as a QFilter[].
            businessDataServiceHelper_load = businessDataServiceHelper.getMethod("load", String.class, String.class, QFilter[].class);
        } catch (Exception e) {
            throw ExceptionUtil.wrap(e);
        }
    }
}
