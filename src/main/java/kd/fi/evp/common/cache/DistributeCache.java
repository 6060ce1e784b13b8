/*
 * Holds string values by key in a concurrent map inside this process; get returns null for a key
 * never put.
 */
package kd.fi.evp.common.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 一个模块的缓存，保存在本进程内
 */
public class DistributeCache {
    private final Map<String, String> values = new ConcurrentHashMap<>(16);

    public String get(String key) {
        return values.get(key);
    }

    public void put(String key, String value) {
        values.put(key, value);
    }
}
