/* Stand-in of the TMC framework library (kd.tmc.fbp), which cannot be had: a small working replacement written from its callers. */
package kd.tmc.fbp.common.util;

import java.util.ArrayList;
import java.util.List;

public class ListUtils {
    /** 按每批 size 条拆分列表（最后一批可不足 size 条） */
    public static <T> List<List<T>> splitList(List<T> list, long size) {
        List<List<T>> parts = new ArrayList<>();
        if (list == null || list.isEmpty()) {
            return parts;
        }
        int step = (int) Math.max(1L, size);
        for (int from = 0; from < list.size(); from += step) {
            parts.add(new ArrayList<>(list.subList(from, Math.min(list.size(), from + step))));
        }
        return parts;
    }
}
