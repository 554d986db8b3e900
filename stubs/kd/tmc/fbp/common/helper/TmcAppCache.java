/* Stand-in of the TMC framework library (kd.tmc.fbp), which cannot be had: a small working replacement written from its callers. */
package kd.tmc.fbp.common.helper;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.entity.cache.IAppCache;

/** 资金云应用缓存：按 应用/区域/类型 各一份的内存表，值到期即失效 */
public class TmcAppCache {
    private static final Map<String, IAppCache> CACHES = new ConcurrentHashMap<>();

    public static IAppCache get(String appId, String region, String type) {
        return CACHES.computeIfAbsent(appId + "/" + region + "/" + type, k -> new ExpiringCache());
    }

    /** 带到期时间的内存表 */
    private static final class ExpiringCache implements IAppCache {
        private final Map<String, Object[]> entries = new ConcurrentHashMap<>();

        @Override
        public void put(String key, Object value, int timeoutSeconds) {
            entries.put(key, new Object[]{value, System.currentTimeMillis() + timeoutSeconds * 1000L});
        }

        @Override
        public <T> T get(String key, Class<T> type) {
            Object[] entry = entries.get(key);
            if (entry == null) {
                return null;
            }
            if (System.currentTimeMillis() > (Long) entry[1]) {
                entries.remove(key);
                return null;
            }
            return type.cast(entry[0]);
        }
    }
}
