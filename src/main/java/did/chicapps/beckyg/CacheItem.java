package did.chicapps.beckyg;

/**
 * One cached audio item. Its uri is the key it is held under in an AudioCacheMap.
 */
public class CacheItem {
    public enum Status {
        READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
    }

    public String path = "";
    public int size;
    public Status status = Status.READY;
    /**
     * Set while the item's file is downloaded.
     */
    public boolean flag;

    public static CacheItem empty() {
        return new CacheItem();
    }
}
