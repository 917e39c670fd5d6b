/*
 * Stand-in for the host platform's thread cache: values kept for the current thread until the
 * operation that made them ends.
 */
package kd.bos.cache;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

public class ThreadCache {

    private static final ThreadLocal<Map<String, Object>> CACHE = ThreadLocal.withInitial(HashMap::new);

    public static Object get(String key, Supplier<Object> loader) {
        return CACHE.get().computeIfAbsent(key, k -> loader.get());
    }

    public static void clear() {
        CACHE.get().clear();
    }
}
