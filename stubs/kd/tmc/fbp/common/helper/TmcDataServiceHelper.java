/* Stand-in of the TMC framework library (kd.tmc.fbp), which cannot be had: a small working replacement written from its callers. */
package kd.tmc.fbp.common.helper;

import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.stub.Query;
import kd.bos.stub.Store;
import kd.bos.stub.Values;

/** Loads and saves over the platform's store. */
public class TmcDataServiceHelper {
    /** A copy as a new bill: no ids, on it or its rows. */
    public static DynamicObject clone(DynamicObject source) {
        DynamicObject copy = Store.copy(source, false);
        clearIds(copy);
        kd.bos.stub.Convert.fillLinkRows(copy, Values.toLong(source.getPkValue()));
        return copy;
    }

    private static void clearIds(DynamicObject obj) {
        obj.values().remove("id");
        for (Object v : obj.values().values()) {
            if (v instanceof kd.bos.dataentity.entity.DynamicObjectCollection) {
                for (DynamicObject row : (kd.bos.dataentity.entity.DynamicObjectCollection) v) {
                    clearIds(row);
                }
            }
        }
    }

    public static boolean exists(String entityName, QFilter[] filters) {
        return QueryServiceHelper.exists(entityName, filters);
    }

    public static DynamicObject[] load(Object[] pks, DynamicObjectType type) {
        return Query.loadByIds(type.getName(), Arrays.asList(pks)).toArray(new DynamicObject[0]);
    }

    public static DynamicObject[] load(String entityName, String selectFields, QFilter[] filters) {
        return BusinessDataServiceHelper.load(entityName, selectFields, filters);
    }

    /**
     * This overload drops selectFields and returns whole bills, the same as loadDataAndMapById and
     * loadSingle with a field list below. The platform's load with a field list fills only the
     * listed fields, so code that reads a field it did not list works in this stub but not against
     * the platform.
     */
    public static DynamicObject[] load(String entityName, String selectFields, QFilter[] filters, String orderBy) {
        return Query.load(entityName, filters, orderBy).toArray(new DynamicObject[0]);
    }

    public static Map<Long, DynamicObject> loadDataAndMapById(String entityName, Collection<Long> ids) {
        Map<Long, DynamicObject> map = new LinkedHashMap<>();
        for (DynamicObject o : Query.loadByIds(entityName, ids)) {
            map.put(Values.toLong(o.getPkValue()), o);
        }
        return map;
    }

    public static Map<Long, DynamicObject> loadDataAndMapById(String entityName, String selectFields,
                                                              Collection<Long> ids) {
        return loadDataAndMapById(entityName, ids);
    }

    public static DynamicObject loadSingle(Object pk, String entityName) {
        return Store.load(entityName, pk);
    }

    /**
     * selectFields is ignored here too; the whole stored bill is returned.
     */
    public static DynamicObject loadSingle(Object pk, String entityName, String selectFields) {
        return Store.load(entityName, pk);
    }

    public static DynamicObject loadSingle(String entityName, String selectFields, QFilter[] filters) {
        List<DynamicObject> list = Query.load(entityName, filters, null);
        return list.isEmpty() ? null : list.get(0);
    }

    public static DynamicObject loadSingleFromCache(String entityName, QFilter[] filters) {
        return loadSingle(entityName, null, filters);
    }

    public static DynamicObject loadSingleFromCache(String entityName, String selectFields, QFilter[] filters) {
        return loadSingle(entityName, selectFields, filters);
    }

    public static DynamicObject newDynamicObject(String entityName) {
        return BusinessDataServiceHelper.newDynamicObject(entityName);
    }

    public static void save(DynamicObject[] dataEntities) {
        SaveServiceHelper.save(dataEntities);
    }
}
