/* Stand-in of the Kingdee platform (kd.bos), which cannot be had: a plain replacement that lets the module run. */
package kd.bos.servicehelper.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.stub.Ref;

/**
 * Serializes objects of one type to JSON: {"type": name, "rows": [{property: value}]}; references
 * are written as their ids, entry rows as nested lists.
 */
public class DynamicObjectSerializeUtil {
    public static String serialize(Object[] dataEntities, DynamicObjectType type) {
        List<Map<String, Object>> rows = new ArrayList<>(dataEntities.length);
        for (Object o : dataEntities) {
            rows.add(toMap((DynamicObject) o));
        }
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("type", type == null ? null : type.getName());
        out.put("rows", rows);
        return JSON.toJSONString(out);
    }

    /** The object's values: references as their ids, entries as lists of row maps. */
    public static Map<String, Object> toMap(DynamicObject obj) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : obj.values().entrySet()) {
            Object v = e.getValue();
            if (v instanceof DynamicObjectCollection) {
                List<Map<String, Object>> rows = new ArrayList<>();
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    rows.add(toMap(row));
                }
                v = rows;
            } else if (v instanceof DynamicObject) {
                v = ((DynamicObject) v).getPkValue();
            } else if (v instanceof Ref) {
                v = ((Ref) v).id;
            }
            map.put(e.getKey(), v);
        }
        return map;
    }
}
