/*
 * A size-capped LinkedHashMap. After every insertion the map calls removeEldestEntry, which evicts
 * the head entry once the size passes capacity, so the map settles at capacity entries.
 */
package cache;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * LinkedHashMap that drops its eldest entry once it holds more than capacity entries (LRU when
 * built with accessOrder). kind tells the users apart and changes nothing.
 */
public final class LruCache2 extends LinkedHashMap {
    public final int capacity;
    public final int kind;

    public LruCache2(int capacity, float loadFactor, boolean accessOrder, int kind) {
        super(capacity, loadFactor, accessOrder);
        this.capacity = capacity;
        this.kind = kind;
    }

    @Override
    protected boolean removeEldestEntry(Map.Entry eldest) {
        // With capacity 2, a third put makes size 3 > 2, and the head entry is dropped: the least
        // recently accessed in access order, otherwise the first inserted. With capacity 0, every
        // entry is evicted as soon as it is added.
        return size() > capacity;
    }
}
