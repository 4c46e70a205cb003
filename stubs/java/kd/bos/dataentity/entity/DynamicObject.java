/*
 * Stand-in for the outside platform: one record of an entity, its values by property name, following the entity's
 * metadata (kd.bos.entity.EntityMetadataCache). Reading and writing records belongs to a later job.
 */
package kd.bos.dataentity.entity;

import java.util.Date;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObject extends DataEntityBase {

    public DynamicObjectType getDataEntityType() {
        throw new UnsupportedOperationException("issue 4: DynamicObject type");
    }

    @Override
    public Object getPkValue() {
        throw new UnsupportedOperationException("issue 4: DynamicObject primary key");
    }

    public void set(String property, Object value) {
        throw new UnsupportedOperationException("issue 4: DynamicObject set " + property);
    }

    public String getString(String property) {
        throw new UnsupportedOperationException("issue 4: DynamicObject get " + property);
    }

    public long getLong(String property) {
        throw new UnsupportedOperationException("issue 4: DynamicObject get " + property);
    }

    public Date getDate(String property) {
        throw new UnsupportedOperationException("issue 4: DynamicObject get " + property);
    }

    public LocaleString getLocaleString(String property) {
        throw new UnsupportedOperationException("issue 4: DynamicObject get " + property);
    }

    public DynamicObject getDynamicObject(String property) {
        throw new UnsupportedOperationException("issue 4: DynamicObject get " + property);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String property) {
        throw new UnsupportedOperationException("issue 4: DynamicObject get " + property);
    }
}
