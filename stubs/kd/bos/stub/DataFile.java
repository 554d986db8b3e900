/* Stand-in of the Kingdee platform (kd.bos), which cannot be had: a plain replacement that lets the module run. */
package kd.bos.stub;

import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.MainEntityType;

/**
 * The JSON data file: form name → list of objects. An array is an entry's rows, {"ref": form, "id": n}
 * a reference, "yyyy-MM-dd[ HH:mm:ss]" a date, whole numbers are longs, others decimals.
 */
public final class DataFile {
    private DataFile() {
    }

    public static void read(Path file) throws IOException {
        read(new String(Files.readAllBytes(file), StandardCharsets.UTF_8));
    }

    public static void read(String json) {
        JSONObject root = JSON.parseObject(json, com.alibaba.fastjson.parser.Feature.OrderedField);
        for (String form : root.keySet()) {
            for (Object item : root.getJSONArray(form)) {
                Object id = ((JSONObject) item).get("id");
                if (id != null && Store.contains(id)) {
                    throw new IllegalArgumentException("duplicate id " + id + " (" + form + "): ids must be unique in the file");
                }
                Store.put(toObject(new MainEntityType(form), (JSONObject) item));
            }
        }
    }

    private static DynamicObject toObject(DynamicObjectType type, JSONObject json) {
        DynamicObject obj = new DynamicObject(type);
        for (Map.Entry<String, Object> e : json.entrySet()) {
            obj.values().put(e.getKey(), toValue(e.getKey(), e.getValue()));
        }
        if (obj.values().containsKey("id")) {
            obj.set("id", obj.values().get("id"));
        }
        return obj;
    }

    private static Object toValue(String name, Object v) {
        if (v instanceof JSONArray) {
            DynamicObjectCollection rows = new DynamicObjectCollection(new DynamicObjectType(name));
            for (Object row : (JSONArray) v) {
                DynamicObject r = toObject(new DynamicObjectType(name), (JSONObject) row);
                r.values().putIfAbsent("seq", (long) rows.size() + 1);
                rows.add(r);
            }
            return rows;
        }
        if (v instanceof JSONObject) {
            JSONObject o = (JSONObject) v;
            if (o.containsKey("ref")) {
                return new Ref(o.getString("ref"), o.getLongValue("id"));
            }
            return toObject(new MainEntityType(name), o);
        }
        if (v instanceof Integer || v instanceof Long) {
            return ((Number) v).longValue();
        }
        if (v instanceof Number) {
            return new BigDecimal(v.toString());
        }
        if (v instanceof String && Values.isDateText((String) v)) {
            return Values.parseDate((String) v);
        }
        return v;
    }

    public static void write(Path file) throws IOException {
        Files.write(file, write().getBytes(StandardCharsets.UTF_8));
    }

    public static String write() {
        Map<String, JSONArray> root = new LinkedHashMap<>();
        for (DynamicObject o : Store.all()) {
            root.computeIfAbsent(o.getDataEntityType().getName(), k -> new JSONArray()).add(toJson(o));
        }
        return JSON.toJSONString(root, SerializerFeature.PrettyFormat) + "\n";
    }

    private static JSONObject toJson(DynamicObject obj) {
        JSONObject json = new JSONObject(true);
        for (Map.Entry<String, Object> e : obj.values().entrySet()) {
            json.put(e.getKey(), toJsonValue(e.getValue()));
        }
        return json;
    }

    static Object toJsonValue(Object v) {
        if (v instanceof DynamicObjectCollection) {
            JSONArray rows = new JSONArray();
            for (DynamicObject row : (DynamicObjectCollection) v) {
                rows.add(toJson(row));
            }
            return rows;
        }
        if (v instanceof Ref) {
            JSONObject ref = new JSONObject(true);
            ref.put("ref", ((Ref) v).form);
            ref.put("id", ((Ref) v).id);
            return ref;
        }
        if (v instanceof DynamicObject) {
            return toJson((DynamicObject) v);
        }
        if (v instanceof Date) {
            return Values.formatDate((Date) v);
        }
        if (v instanceof BigDecimal) {
            BigDecimal d = ((BigDecimal) v).stripTrailingZeros();
            return d.scale() < 0 ? d.setScale(0) : d;
        }
        if (v != null && !(v instanceof String || v instanceof Number || v instanceof Boolean)) {
            return v.toString();
        }
        return v;
    }
}
