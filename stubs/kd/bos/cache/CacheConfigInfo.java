// Stand-in for the platform's cache settings; the stand-in caches neither expire nor evict.
package kd.bos.cache;

public class CacheConfigInfo {

    public void setTimeout(int timeout) {
    }

    public void setMaxMemSize(int maxMemSize) {
    }
}
