/* Stand-in of the TMC framework library (kd.tmc.fbp), which cannot be had: a small working replacement written from its callers. */
package kd.tmc.fbp.common.helper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.tuple.Pair;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.Convert;
import kd.bos.stub.Store;
import kd.bos.stub.Values;

/** Bill conversion (push) by the module's rules, and the links between bills. */
public class TmcBotpHelper {
    /** The unsaved target bill converted from one source bill (the saved source when the caller passes only its id). */
    public static DynamicObject[] push(DynamicObject sourceBill, String targetEntity) {
        DynamicObject stored = Store.load(sourceBill.getDataEntityType().getName(), sourceBill.getPkValue());
        return new DynamicObject[]{Convert.push(stored != null ? stored : sourceBill, targetEntity)};
    }

    /** One unsaved target bill for each source bill. */
    public static DynamicObject[] batchPush(Object[] sourceIds, String sourceEntity, String targetEntity) {
        List<DynamicObject> targets = new ArrayList<>();
        for (Object id : sourceIds) {
            DynamicObject source = Store.load(sourceEntity, id);
            if (source != null) {
                targets.add(Convert.push(source, targetEntity));
            }
        }
        return targets.toArray(new DynamicObject[0]);
    }

    public static void saveRelation(String sourceEntity, long sourceId, String targetEntity, Long targetId) {
        Convert.link(sourceEntity, sourceId, targetEntity, targetId);
    }

    /** Links each pair (source id, target id). */
    public static void batchSaveRelation(String sourceEntity, String targetEntity, List<Pair<Long, Long>> pairs) {
        for (Pair<Long, Long> p : pairs) {
            Convert.link(sourceEntity, p.getLeft(), targetEntity, p.getRight());
        }
    }

    public static void deleteRation(String entity, long sourceId, long targetId) {
        Convert.unlink(sourceId, targetId);
    }

    /** Source id → a message naming its open downstream bills. */
    public static Map<Long, String> getTargetBillMsgMap(String entityName, List<Long> billIds,
                                                        Set<String> excludeTargetEntitys,
                                                        Set<String> includeTargetEntitys,
                                                        Map<String, QFilter> filterMap) {
        Map<Long, String> map = new LinkedHashMap<>();
        getTargetBillNoMap(entityName, billIds, excludeTargetEntitys, includeTargetEntitys, filterMap)
                .forEach((id, byForm) -> {
                    StringBuilder sb = new StringBuilder();
                    byForm.forEach((form, nos) -> sb.append(sb.length() == 0 ? "" : "; ").append(form).append(": ")
                            .append(String.join(",", nos)));
                    map.put(id, sb.toString());
                });
        return map;
    }

    /** Source id → target form → bill numbers of its downstream bills that pass the filters. */
    public static Map<Long, Map<String, List<String>>> getTargetBillNoMap(String entityName, List<Long> billIds,
                                                                          Set<String> excludeTargetEntitys,
                                                                          Set<String> includeTargetEntitys,
                                                                          Map<String, QFilter> filterMap) {
        Map<Long, Map<String, List<String>>> map = new LinkedHashMap<>();
        for (Long id : billIds) {
            for (DynamicObject link : Convert.targets(id)) {
                String form = Values.toStr(link.values().get("targetform"));
                if ((excludeTargetEntitys != null && excludeTargetEntitys.contains(form))
                        || (includeTargetEntitys != null && !includeTargetEntitys.contains(form))) {
                    continue;
                }
                DynamicObject target = Store.load(link.values().get("targetid"));
                QFilter filter = filterMap == null ? null : filterMap.get(form);
                if (target == null || (filter != null && !filter.test(target))) {
                    continue;
                }
                map.computeIfAbsent(id, k -> new LinkedHashMap<>()).computeIfAbsent(form, k -> new ArrayList<>())
                        .add(target.getString("billno"));
            }
        }
        return map;
    }
}
