/* Stand-in of the Kingdee platform (kd.bos), which cannot be had: a plain replacement that lets the module run. */
package kd.bos.stub;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;

/** Loads and queries over the store, shared by the platform's and the framework's service helpers. */
public final class Query {
    private Query() {
    }

    /** Copies of the saved objects of the form that pass the filters. */
    public static List<DynamicObject> load(String form, QFilter[] filters, String orderBy) {
        List<DynamicObject> list = new ArrayList<>();
        for (DynamicObject o : Store.rows(form)) {
            if (QFilter.testAll(filters, o)) {
                list.add(Store.copy(o, false));
            }
        }
        sort(list, orderBy, null);
        return list;
    }

    public static List<DynamicObject> loadByIds(String form, Iterable<?> ids) {
        List<DynamicObject> list = new ArrayList<>();
        for (Object id : ids) {
            DynamicObject o = form == null ? Store.load(id) : Store.load(form, id);
            if (o != null) {
                list.add(o);
            }
        }
        return list;
    }

    /**
     * Flat result rows keyed by the selected names (or their aliases); references give their ids;
     * one row per entry row when entry fields are selected, the filters then applying to that row.
     */
    public static DynamicObjectCollection query(String form, String selectFields, QFilter[] filters, String orderBys,
                                                int top) {
        List<String[]> fields = new ArrayList<>();
        Set<String> entries = new LinkedHashSet<>();
        for (String f : selectFields.split(",")) {
            String s = f.trim();
            if (s.isEmpty()) {
                continue;
            }
            String[] parts = s.split("\\s+(?i:as\\s+)?");
            fields.add(new String[]{parts[0], parts.length > 1 ? parts[parts.length - 1] : parts[0]});
        }
        DynamicObjectCollection result = new DynamicObjectCollection(new DynamicObjectType(form));
        // the whole object behind each result row, so that the order may name fields that are not selected
        Map<DynamicObject, DynamicObject> viewOf = new IdentityHashMap<>();
        for (DynamicObject o : Store.rows(form)) {
            if (entries.isEmpty()) {
                for (String[] f : fields) {
                    String head = f[0].split("\\.")[0];
                    if (o.values().get(head) instanceof DynamicObjectCollection) {
                        entries.add(head);
                    }
                }
            }
            String entry = entries.isEmpty() ? null : entries.iterator().next();
            List<DynamicObject> views = new ArrayList<>();
            if (entry == null || o.getDynamicObjectCollection(entry).isEmpty()) {
                views.add(o);
            } else {
                for (DynamicObject row : o.getDynamicObjectCollection(entry)) {
                    DynamicObject view = Store.copy(o, false);
                    DynamicObjectCollection one = new DynamicObjectCollection(new DynamicObjectType(entry));
                    one.add(row);
                    view.values().put(entry, one);
                    views.add(view);
                }
            }
            for (DynamicObject view : views) {
                if (!QFilter.testAll(filters, view)) {
                    continue;
                }
                DynamicObject out = new DynamicObject(new DynamicObjectType(form));
                for (String[] f : fields) {
                    Object v = QFilter.value(view, f[0]);
                    if (v instanceof DynamicObject) {
                        v = ((DynamicObject) v).getPkValue();
                    }
                    out.values().put(f[1], v);
                }
                result.add(out);
                viewOf.put(out, view);
            }
        }
        sort(result, orderBys, viewOf);
        while (top > 0 && result.size() > top) {
            result.remove(result.size() - 1);
        }
        return result;
    }

    private static void sort(List<DynamicObject> list, String orderBy, Map<DynamicObject, DynamicObject> viewOf) {
        if (orderBy == null || orderBy.trim().isEmpty()) {
            return;
        }
        Comparator<DynamicObject> cmp = null;
        for (String part : orderBy.split(",")) {
            String[] p = part.trim().split("\\s+");
            boolean desc = p.length > 1 && "desc".equalsIgnoreCase(p[1]);
            Comparator<DynamicObject> c = (a, b) -> {
                Integer r = Values.compare(first(a, p[0], viewOf), first(b, p[0], viewOf));
                return r == null ? 0 : r;
            };
            c = desc ? c.reversed() : c;
            cmp = cmp == null ? c : cmp.thenComparing(c);
        }
        list.sort(cmp);
    }

    private static Object first(DynamicObject o, String path, Map<DynamicObject, DynamicObject> viewOf) {
        Object direct = o.values().get(path);
        if (direct != null) {
            return direct;
        }
        if (viewOf != null && viewOf.containsKey(o)) {
            o = viewOf.get(o);
        }
        return QFilter.value(o, path);
    }
}
