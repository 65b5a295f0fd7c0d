package did.chicapps.beckyg;

/**
 * What a cache owner offers for setting its items.
 */
public interface CacheListener {
    void setItemSize(String uri, int size);

    void setItemSizeAndStatus(String uri, int size, CacheItem.Status status);

    void setItemStatus(String uri, CacheItem.Status status);

    String getCacheDirectory();

    void setItemFlag(String uri, boolean flag);

    interface StatusListener {
        void onStatusChanged(String uri, CacheItem.Status status);
    }
}
