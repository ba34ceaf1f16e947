/*
 * Holds a cached string and its absolute expiry time in epoch seconds.
 */
package cn.fendedex.gameclient.cache;

public class CacheEntry {
    String value;
    long expireTime;

    public CacheEntry(String value, long expireTime) {
        this.value = value;
        this.expireTime = expireTime;
    }
}
