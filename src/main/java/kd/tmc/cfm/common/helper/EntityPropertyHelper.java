/*
 * Lists the property names of an entity's header, or of one of its entries, from
 * EntityMetadataCache. For entries, a throwaway DynamicObject of the entity is built so that its
 * entry collection can supply the entry's type.
 */
package kd.tmc.cfm.common.helper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;

/**
 * 实体属性助手：取实体（或其分录）的属性名，用作查询字段
 */
public class EntityPropertyHelper {

    /**
     * 实体单据头的全部属性名
     */
    public static Collection<String> getPropertys(String entityName) {
        return getNames(EntityMetadataCache.getDataEntityType(entityName));
    }

    /**
     * 实体某分录的全部属性名（分录的类型取自实体的分录集合）
     */
    public static Collection<String> getEntryPropertys(String entityName, String entryName) {
        DynamicObject entity = new DynamicObject(EntityMetadataCache.getDataEntityType(entityName));
        return getNames(entity.getDynamicObjectCollection(entryName).getDynamicObjectType());
    }

    /**
     * Names follow the type's property order; the capacity of 16 is only a sizing hint.
     */
    private static List<String> getNames(DynamicObjectType type) {
        List<String> names = new ArrayList<>(16);
        for (IDataEntityProperty property : type.getProperties()) {
            names.add(property.getName());
        }
        return names;
    }
}
