package a.b.e.h;

import android.util.LruCache;

/**
 * Stand-in for the support library's LruCache under its shrunk name; hands on to the platform
 * LruCache, sizing each entry by c(key, value).
 */
public class g<K, V> {

    public final LruCache<K, V> cache;

    public g(int maxSize) {
        cache = new LruCache<K, V>(maxSize) {
            @Override
            protected int sizeOf(K key, V value) {
                return c(key, value);
            }
        };
    }

    // sizeOf
    public int c(K key, V value) {
        return 1;
    }

    public V a(K key, V value) {
        return cache.put(key, value);
    }

    public V a(K key) {
        return cache.get(key);
    }
}
