/*
 * Serves strings from an in-memory map of at most 100 entries, backed by the cache table through
 * DownloadDao. Reads check memory first, then fall back to the table and copy any found entry into
 * memory. Writes go to both.
 */
package cn.fendedex.gameclient.cache;

import cn.fendedex.gameclient.database.DownloadDao;

public class CacheManager {
    private LruMap cache = new LruMap(100);
    private DownloadDao dao;

    public CacheManager(DownloadDao dao) {
        this.dao = dao;
    }

    public String getCachedValue(String key) {
        String value;
        CacheEntry entry = (CacheEntry) this.cache.get(key);
        if (entry != null) {
            // Expiry is in whole seconds and strict. An entry with expireTime 1060 is still
            // returned at second 1060 and dropped from the table at second 1061.
            if (entry.expireTime < System.currentTimeMillis() / 1000) {
                this.dao.deleteCache(key);
                value = null;
            } else {
                value = entry.value;
            }
            return value;
        }
        // getCache itself deletes and skips expired rows, so a non-null entry here is still live.
        entry = this.dao.getCache(key);
        if (entry != null) {
            this.cache.put(key, entry);
            value = entry.value;
            return value;
        }
        return null;
    }

    // Expire time is stored in seconds since the epoch
    public void putValue(String key, String value, int expireInSeconds) {
        long expireTime = (System.currentTimeMillis() / 1000) + ((long) expireInSeconds);
        this.cache.put(key, new CacheEntry(value, expireTime));
        this.dao.putCache(key, value, expireTime);
    }
}
