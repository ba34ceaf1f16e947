/*
 * Keeps at most maxSize entries, dropping the earliest-inserted one once a put pushes the size
 * past the limit.
 */
package cn.fendedex.gameclient.cache;

import java.util.LinkedHashMap;
import java.util.Map;

public class LruMap extends LinkedHashMap {
    private int maxSize;

    public LruMap(int maxSize) {
        this.maxSize = maxSize;
    }

    @Override
    protected boolean removeEldestEntry(Map.Entry eldest) {
        return size() > this.maxSize;
    }
}
