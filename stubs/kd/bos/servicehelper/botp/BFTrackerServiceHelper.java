/* Stand-in of the Kingdee platform (kd.bos), which cannot be had: a plain replacement that lets the module run. */
package kd.bos.servicehelper.botp;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.stub.Convert;
import kd.bos.stub.Values;

/** Look-ups of the source → target links. */
public class BFTrackerServiceHelper {
    /** The saved bills linked from the given bills: target form → ids. */
    public static Map<String, HashSet<Long>> findTargetBills(String entityName, Long[] billIds) {
        Map<String, HashSet<Long>> map = new HashMap<>();
        for (Long id : billIds) {
            // Ignores entityName: links match by source id alone, unlike the platform.
            for (DynamicObject link : Convert.targets(id)) {
                map.computeIfAbsent(Values.toStr(link.values().get("targetform")), k -> new HashSet<>())
                        .add(Values.toLong(link.values().get("targetid")));
            }
        }
        return map;
    }
}
