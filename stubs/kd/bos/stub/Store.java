/* Stand-in of the Kingdee platform (kd.bos), which cannot be had: a plain replacement that lets the module run. */
package kd.bos.stub;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.MainEntityType;

/**
 * The one in-memory store of saved objects. Every object (bill, base data, link, use row) is kept
 * by its unique id; forms that the settings map to one table are queried together.
 */
public final class Store {
    private static Map<Long, DynamicObject> objects = new LinkedHashMap<>();
    private static final Map<String, Integer> givenNumbers = new HashMap<>();
    private static final AtomicLong IDS = new AtomicLong(10000000000L);

    private Store() {
    }

    public static long newId() {
        return IDS.incrementAndGet();
    }

    /** Makes the next ids larger than every id already in use. */
    public static void seeId(long id) {
        IDS.accumulateAndGet(id, Math::max);
    }

    public static void clear() {
        objects = new LinkedHashMap<>();
        givenNumbers.clear();
    }

    public static Map<Long, DynamicObject> snapshot() {
        return new LinkedHashMap<>(objects);
    }

    /** The saved object itself (not a copy); null when there is none. */
    static DynamicObject saved(Object id) {
        return objects.get(Values.toLong(id));
    }

    public static void restore(Map<Long, DynamicObject> snapshot) {
        objects = snapshot;
    }

    /** Gives the object and its entry rows their ids, and keeps a copy of it. */
    public static void put(DynamicObject obj) {
        if (Values.toLong(obj.getPkValue()) == 0L) {
            obj.set("id", newId());
        }
        giveRowIds(obj);
        long id = Values.toLong(obj.getPkValue());
        seeId(id);
        Object source = obj.values().remove(Convert.SOURCE_KEY);
        Convert.saveLinkRows(obj, id);
        objects.put(id, copy(obj, true));
        if (source instanceof Ref) {
            Convert.link(((Ref) source).form, ((Ref) source).id, obj.getDataEntityType().getName(), id);
        }
    }

    private static void giveRowIds(DynamicObject obj) {
        for (Object v : obj.values().values()) {
            if (v instanceof DynamicObjectCollection) {
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    if (Values.toLong(row.getPkValue()) == 0L) {
                        row.set("id", newId());
                    }
                    seeId(Values.toLong(row.getPkValue()));
                    giveRowIds(row);
                }
            }
        }
    }

    /** Deletes a saved object, and the links that lead to it. */
    public static void remove(Object id) {
        long pk = Values.toLong(id);
        objects.remove(pk);
        objects.values().removeIf(o -> Convert.LINK.equals(o.getDataEntityType().getName())
                && Values.toLong(o.values().get("targetid")) == pk);
    }

    public static boolean contains(Object id) {
        return objects.containsKey(Values.toLong(id));
    }

    /** A copy of a saved object, whatever its form; null when there is none. */
    public static DynamicObject load(Object id) {
        DynamicObject o = objects.get(Values.toLong(id));
        return o == null ? null : copy(o, false);
    }

    /** A copy of a saved object of the form's table; null when there is none. */
    public static DynamicObject load(String form, Object id) {
        DynamicObject o = objects.get(Values.toLong(id));
        if (o == null || !sameTable(form, o.getDataEntityType().getName())) {
            return null;
        }
        return copy(o, false);
    }

    public static DynamicObject resolve(Ref ref) {
        DynamicObject o = objects.get(ref.id);
        if (o == null) {
            DynamicObject missing = new DynamicObject(new MainEntityType(ref.form));
            missing.set("id", ref.id);
            return missing;
        }
        return copy(o, false);
    }

    /** The saved objects (not copies) of the form's table, in the order they were first saved. */
    public static List<DynamicObject> rows(String form) {
        List<DynamicObject> list = new ArrayList<>();
        for (DynamicObject o : objects.values()) {
            if (sameTable(form, o.getDataEntityType().getName())) {
                list.add(o);
            }
        }
        return list;
    }

    /** The next bill number of a form: its name and a counter over the numbers already given. */
    public static String nextNumber(String form) {
        String prefix = form.toUpperCase() + "-";
        int max = 0;
        for (DynamicObject o : rows(form)) {
            String no = Values.toStr(o.values().get("billno"));
            if (no.startsWith(prefix) && no.substring(prefix.length()).matches("\\d+")) {
                max = Math.max(max, Integer.parseInt(no.substring(prefix.length())));
            }
        }
        // numbers given to bills of one batch that are not stored yet
        max = Math.max(max, givenNumbers.getOrDefault(form, 0));
        givenNumbers.put(form, max + 1);
        return prefix + String.format("%04d", max + 1);
    }

    public static List<DynamicObject> all() {
        return new ArrayList<>(objects.values());
    }

    public static boolean sameTable(String a, String b) {
        return a.equals(b) || Settings.table(a).equals(Settings.table(b));
    }

    /** A deep copy; a copy for the store keeps references as ids. */
    public static DynamicObject copy(DynamicObject src, boolean forStore) {
        DynamicObjectType type = src.getDataEntityType();
        DynamicObject dst = new DynamicObject(type instanceof MainEntityType ? new MainEntityType(type.getName())
                : new DynamicObjectType(type.getName()));
        dst.setStored(forStore);
        for (Map.Entry<String, Object> e : src.values().entrySet()) {
            dst.values().put(e.getKey(), copyValue(e.getValue(), forStore, e.getKey()));
        }
        return dst;
    }

    private static Object copyValue(Object v, boolean forStore, String name) {
        if (v instanceof DynamicObjectCollection) {
            DynamicObjectCollection src = (DynamicObjectCollection) v;
            DynamicObjectCollection rows = new DynamicObjectCollection(new DynamicObjectType(name));
            for (DynamicObject row : src) {
                rows.add(copy(row, forStore));
            }
            return rows;
        }
        if (v instanceof DynamicObject) {
            DynamicObject ref = (DynamicObject) v;
            long id = Values.toLong(ref.getPkValue());
            if (forStore && id != 0L) {
                return new Ref(ref.getDataEntityType().getName(), id);
            }
            return copy(ref, forStore);
        }
        if (v instanceof Date) {
            return new Date(((Date) v).getTime());
        }
        return v;
    }
}
