/* Stand-in of the Kingdee platform (kd.bos), which cannot be had: a plain replacement that lets the module run. */
package kd.bos.stub;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.runtime.TableDefine;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;

/**
 * Bill conversion by the rules in the module's settings ("rules": {"source>target": {"fields":
 * {targetField: sourcePath | "$source" | "=literal" | [formula, ...]}, "entries": {targetEntry: {"from": sourceEntry,
 * "fields": {...}}}}}), and the source → target links ("botp_link" rows), recorded when a pushed
 * bill is saved. A list of formulas takes the first that has a value; "datePath+n" is that date n days on.
 */
public final class Convert {
    /** The key under which an unsaved pushed bill keeps its source until it is saved. */
    public static final String SOURCE_KEY = "$botpsource";
    public static final String LINK = "botp_link";
    /** A bill's entry of its source links, as the platform's bills carry it. */
    public static final String LINK_ROWS = "billhead_lk";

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
        bill.set("billstatus", "A");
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
            Object v = null;
            for (Object formula : f.getValue() instanceof JSONArray ? (JSONArray) f.getValue() : List.of(f.getValue())) {
                v = v == null ? value(String.valueOf(formula), from, source) : v;
            }
            if (v != null) {
                to.set(f.getKey(), v);
            }
        }
    }

    private static Object value(String path, DynamicObject from, DynamicObject source) {
        if ("$source".equals(path)) {
            return source;
        }
        if (path.startsWith("=")) {
            return path.substring(1);
        }
        Matcher days = Pattern.compile("(.+)\\+(\\d+)").matcher(path);
        Object v = QFilter.value(from, days.matches() ? days.group(1) : path);
        if (days.matches()) {
            return v instanceof Date ? new Date(((Date) v).getTime() + Long.parseLong(days.group(2)) * 86400000L) : null;
        }
        return v instanceof DynamicObjectCollection ? null : v;
    }

    /**
     * Push-and-save: converts each source bill, then saves the targets through the target's save.
     * Returns the ids of the source bills whose target was not saved; fails when none was.
     */
    public static List<Object> pushAndSave(String source, String target, DynamicObject[] data, OperateOption opt,
                                           OperationResult result) {
        List<DynamicObject> targets = new ArrayList<>();
        for (DynamicObject bill : data) {
            targets.add(push(bill, target));
        }
        OperationResult saved = Engine.execute(target, "save", targets.toArray(new DynamicObject[0]), opt);
        for (OperateErrorInfo e : saved.getAllErrorInfo()) {
            result.addErrorInfo(e);
        }
        List<Object> failed = new ArrayList<>();
        for (int i = 0; i < data.length; i++) {
            Object targetId = targets.get(i).getPkValue();
            if (saved.getSuccessPkIds().stream().noneMatch(pk -> Values.same(pk, targetId))) {
                failed.add(data[i].getPkValue());
            }
        }
        if (failed.size() == data.length) {
            throw new KDBizException(Engine.messages(saved));
        }
        if (!failed.isEmpty()) {
            result.setSuccess(false);
        }
        return failed;
    }

    /** Records a link from a source bill to a target bill (once). */
    public static void link(String sourceForm, long sourceId, String targetForm, long targetId) {
        for (DynamicObject l : Store.rows(LINK)) {
            if (joins(l, sourceId, targetId)) {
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

    /** The bill's links entry ("billhead_lk": source table id, source bill id), read from its link rows. */
    public static void fillLinkRows(DynamicObject bill, long billId) {
        DynamicObjectCollection rows = bill.getDynamicObjectCollection(LINK_ROWS);
        for (DynamicObject l : Store.rows(LINK)) {
            if (Values.toLong(l.values().get("targetid")) == billId) {
                DynamicObject row = rows.addNew();
                row.set(LINK_ROWS + "_stableid", TableDefine.tableIdOf(Settings.table(Values.toStr(l.values().get("sourceform")))));
                row.set(LINK_ROWS + "_sbillid", Values.toLong(l.values().get("sourceid")));
            }
        }
    }

    /** On save: the rows of the bill's links entry become link rows; the entry itself is not kept. */
    static void saveLinkRows(DynamicObject bill, long billId) {
        Object rows = bill.values().remove(LINK_ROWS);
        if (!(rows instanceof DynamicObjectCollection)) {
            return;
        }
        for (DynamicObject row : (DynamicObjectCollection) rows) {
            DynamicObject source = Store.load(row.values().get(LINK_ROWS + "_sbillid"));
            if (source != null) {
                link(source.getDataEntityType().getName(), Values.toLong(source.getPkValue()),
                        bill.getDataEntityType().getName(), billId);
            }
        }
    }

    public static void unlink(long sourceId, long targetId) {
        for (DynamicObject l : Store.rows(LINK)) {
            if (joins(l, sourceId, targetId)) {
                Store.remove(l.getPkValue());
            }
        }
    }

    private static boolean joins(DynamicObject link, long sourceId, long targetId) {
        return Values.toLong(link.values().get("sourceid")) == sourceId
                && Values.toLong(link.values().get("targetid")) == targetId;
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
