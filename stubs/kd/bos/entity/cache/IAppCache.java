/* Stand-in of the Kingdee platform (kd.bos), which cannot be had: a plain replacement that lets the module run. */
package kd.bos.entity.cache;

/** An application cache: values kept under a key for a limited time. */
public interface IAppCache {
    /** Keeps the value under the key for timeoutSeconds seconds. */
    void put(String key, Object value, int timeoutSeconds);

    /** The value under the key, or null when there is none or it has expired. */
    <T> T get(String key, Class<T> type);
}
