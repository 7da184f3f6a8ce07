package com.selrofen.cache;

/**
 * A key-value cache.
 */
public interface Cache<K, V> {
    int getSize();

    /** @return the value, or null when the key is not cached. */
    V get(K key);

    /** @return the value that was cached under the key before, or null. */
    V set(K key, V value);

    /** @return the removed value, or null. */
    V remove(K key);

    void clear();
}
