/* Stand-in of the Kingdee platform (kd.bos), which cannot be had: a plain replacement that lets the module run. */
package kd.bos.stub;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;

/**
 * Bill conversion by the rules in the module's settings ("rules": {"source>target": {"fields":
 * {targetField: sourcePath | "$source" | "=literal"}, "entries": {targetEntry: {"from": sourceEntry,
 * "fields": {...}}}}}), and the source → target links ("botp_link" rows), recorded when a pushed
 * bill is saved.
 */
public final class Convert {
    /** The key under which an unsaved pushed bill keeps its source until it is saved. */
    public static final String SOURCE_KEY = "$botpsource";
    public static final String LINK = "botp_link";

    private Convert() {
    }

    /** Builds the unsaved target bill of one source bill. */
    public static DynamicObject push(DynamicObject source, String target) {
        String sourceForm = source.getDataEntityType().getName();
        JSONObject rule = Settings.rule(sourceForm, target);
        if (rule == null) {
            throw new KDBizException(String.format("没有从 %s 到 %s 的转换规则。", sourceForm, target));
        }
        DynamicObject bill = new DynamicObject(new MainEntityType(target));
        bill.set("id", Store.newId());
        fill(bill, source, source, rule.getJSONObject("fields"));
        JSONObject entries = rule.getJSONObject("entries");
        if (entries != null) {
            for (String entry : entries.keySet()) {
                JSONObject e = entries.getJSONObject(entry);
                DynamicObjectCollection rows = bill.getDynamicObjectCollection(entry);
                if (e.getString("from") == null) {
                    fill(rows.addNew(), source, source, e.getJSONObject("fields"));
                } else {
                    for (DynamicObject sourceRow : source.getDynamicObjectCollection(e.getString("from"))) {
                        fill(rows.addNew(), sourceRow, source, e.getJSONObject("fields"));
                    }
                }
            }
        }
        bill.values().put(SOURCE_KEY, new Ref(sourceForm, Values.toLong(source.getPkValue())));
        return bill;
    }

    private static void fill(DynamicObject to, DynamicObject from, DynamicObject source, JSONObject fields) {
        if (fields == null) {
            return;
        }
        for (Map.Entry<String, Object> f : fields.entrySet()) {
            String path = String.valueOf(f.getValue());
            Object v;
            if ("$source".equals(path)) {
                v = source;
            } else if (path.startsWith("=")) {
                v = path.substring(1);
            } else {
                List<Object> vs = QFilter.values(from, path);
                v = vs.isEmpty() ? null : vs.get(0);
                if (v instanceof DynamicObjectCollection) {
                    v = null;
                }
            }
            if (v != null) {
                to.set(f.getKey(), v);
            }
        }
    }

    /** Push-and-save: converts each source bill, then saves the targets through the target's save. */
    public static void pushAndSave(String source, String target, DynamicObject[] data, OperateOption opt,
                                   OperationResult result) {
        List<DynamicObject> targets = new ArrayList<>();
        for (DynamicObject bill : data) {
            targets.add(push(bill, target));
        }
        OperationResult saved = Engine.execute(target, "save", targets.toArray(new DynamicObject[0]), opt);
        for (OperateErrorInfo e : saved.getAllErrorInfo()) {
            result.addErrorInfo(e);
        }
        if (!saved.isSuccess()) {
            StringBuilder sb = new StringBuilder();
            saved.getAllErrorInfo().forEach(e -> sb.append(e.getMessage()).append(' '));
            throw new KDBizException(sb.toString().trim());
        }
    }

    /** Records a link from a source bill to a target bill (once). */
    public static void link(String sourceForm, long sourceId, String targetForm, long targetId) {
        for (DynamicObject l : Store.rows(LINK)) {
            if (Values.toLong(l.values().get("sourceid")) == sourceId
                    && Values.toLong(l.values().get("targetid")) == targetId) {
                return;
            }
        }
        DynamicObject link = new DynamicObject(new MainEntityType(LINK));
        link.set("sourceform", sourceForm);
        link.set("sourceid", sourceId);
        link.set("targetform", targetForm);
        link.set("targetid", targetId);
        Store.put(link);
    }

    public static void unlink(long sourceId, long targetId) {
        for (DynamicObject l : Store.rows(LINK)) {
            if (Values.toLong(l.values().get("sourceid")) == sourceId
                    && Values.toLong(l.values().get("targetid")) == targetId) {
                Store.remove(l.getPkValue());
            }
        }
    }

    /** The saved target bills linked from a source bill, as their link rows (targetform, targetid). */
    public static List<DynamicObject> targets(long sourceId) {
        List<DynamicObject> list = new ArrayList<>();
        for (DynamicObject l : Store.rows(LINK)) {
            if (Values.toLong(l.values().get("sourceid")) == sourceId && Store.contains(l.values().get("targetid"))) {
                list.add(l);
            }
        }
        return list;
    }
}
