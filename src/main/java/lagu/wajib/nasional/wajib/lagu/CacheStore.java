package lagu.wajib.nasional.wajib.lagu;

/**
 * The audio cache API: items kept by the URI they are downloaded from.
 */
public interface CacheStore {
    String getCacheDirectory();

    CacheItem getItem(String fromUri);

    void setPosition(String fromUri, int playbackPosition);

    void setPositionWithStatus(String fromUri, int playbackPosition, CacheItem.Status status);

    void setFilePath(String fromUri, String toPath);

    void setStatus(String fromUri, CacheItem.Status status);

    void setDownloaded(String fromUri, boolean isDownloaded);

    void setListener(CacheListener listener);

    boolean hasItem(String fromUri);

    boolean isCached(String fromUri);

    CacheItem.Status getStatus(String fromUri);

    String getFilePath(String fromUri);

    /**
     * The path a download writes to until the file is whole.
     */
    String getTempPath(String fromUri);

    /**
     * A new file path in the cache directory for each call.
     */
    String generatePath(String fromUri);

    interface CacheListener {
        void onStatusChanged(String fromUri, CacheItem.Status newStatus);
    }
}
