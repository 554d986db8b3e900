/* Stand-in of the TMC framework library (kd.tmc.fbp), which cannot be had: a small working replacement written from its callers. */
package kd.tmc.fbp.common.helper;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 网络互斥：内存中的数据锁。一张单据（实体 + id）同一时间只能被一个操作锁住，
 * 锁在释放前再申请得不到。
 */
public class MutexServiceHelper {
    /** 实体/id -> 持锁的操作 */
    private static final Map<String, String> LOCKS = new LinkedHashMap<>();

    /**
     * 批量申请数据锁
     *
     * @return 每个 id 是否拿到锁
     */
    public static synchronized Map<String, Boolean> batchRequest(List<String> ids, String entityName, String operationKey) {
        Map<String, Boolean> result = new LinkedHashMap<>(ids.size());
        for (String id : ids) {
            String key = entityName + "/" + id;
            if (LOCKS.containsKey(key)) {
                result.put(id, Boolean.FALSE);
            } else {
                LOCKS.put(key, operationKey);
                result.put(id, Boolean.TRUE);
            }
        }
        return result;
    }

    /** 批量释放本操作持有的数据锁 */
    public static synchronized void batchRelease(List<String> ids, String entityName, String operationKey) {
        for (String id : ids) {
            LOCKS.remove(entityName + "/" + id, operationKey);
        }
    }
}
