package lagu.wajib.nasional.wajib.lagu;

/**
 * One cached audio file: its path, playback position, status and whether it is downloaded.
 */
public class CacheItem {
    public enum Status {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
    }

    String filePath = "";
    int position;
    Status status = Status.NONE;
    boolean downloaded;

    /**
     * The item of a URI that has none.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }

    public String getFilePath() {
        return filePath;
    }

    public int getPosition() {
        return position;
    }

    public Status getStatus() {
        return status;
    }

    public boolean isDownloaded() {
        return downloaded;
    }

    @Override
    public String toString() {
        return "status=" + status + " downloaded=" + downloaded + " position=" + position + " filePath=" + filePath;
    }
}
