/*
 * Keeps one CacheItem per source URI in a HashMap. The first write for a URI creates its item,
 * while a read of an unknown URI gets a fresh empty item that is never stored. Setters change the
 * item's fields directly; only setStatus notifies the listener, and only when the status actually
 * changes. writeToParcel and CREATOR must stay in step: a leading count, then for each entry the
 * key, file path, position, status name and downloaded as 1 or 0. getCacheDirectory and
 * generatePath need AudioCacheApplication to have stored its context.
 */
package lagu.wajib.nasional.wajib.lagu;

import android.os.Parcel;
import android.os.Parcelable;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The CacheStore that holds the items by URI. It is Parcelable so that the service can hand it to
 * AudioCacheSaver and take it back from AudioCacheLoader; the listener is not carried.
 */
public class AudioCacheMap implements CacheStore, Parcelable {
    /**
     * A download writes to the file path with this suffix until the file is whole.
     */
    static final String TEMP_SUFFIX = ".part";
    public static final AudioCacheMap EMPTY = new AudioCacheMap();
    public static final Creator<AudioCacheMap> CREATOR = new Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel in) {
            AudioCacheMap map = new AudioCacheMap();
            // Entries are rebuilt through item(), so a URI repeated in the data overwrites the
            // earlier entry's fields instead of adding a second entry.
            for (int count = in.readInt(); count > 0; count--) {
                CacheItem item = map.item(in.readString());
                item.filePath = in.readString();
                item.position = in.readInt();
                // valueOf throws IllegalArgumentException for a name not in Status, and the loader
                // reports that as ERROR.
                item.status = CacheItem.Status.valueOf(in.readString());
                item.downloaded = in.readInt() != 0;
            }
            return map;
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
    private final Map<String, CacheItem> items = new HashMap<>();
    private CacheListener listener;

    private CacheItem item(String fromUri) {
        // computeIfAbsent stores the new empty item, so every setter changes the stored item.
        return items.computeIfAbsent(fromUri, uri -> CacheItem.empty());
    }

    @Override
    public String getCacheDirectory() {
        return new File(AudioCacheApplication.getContext().getCacheDir(), "audio").getPath();
    }

    @Override
    public CacheItem getItem(String fromUri) {
        CacheItem item = items.get(fromUri);
        // For an unknown URI the empty item is not stored, so hasItem stays false after a read.
        return item != null ? item : CacheItem.empty();
    }

    @Override
    public void setPosition(String fromUri, int playbackPosition) {
        item(fromUri).position = playbackPosition;
    }

    @Override
    public void setPositionWithStatus(String fromUri, int playbackPosition, CacheItem.Status status) {
        setPosition(fromUri, playbackPosition);
        setStatus(fromUri, status);
    }

    @Override
    public void setFilePath(String fromUri, String toPath) {
        item(fromUri).filePath = toPath;
    }

    @Override
    public void setStatus(String fromUri, CacheItem.Status status) {
        CacheItem item = item(fromUri);
        // Setting the status it already has does nothing. For example, READY followed by READY
        // notifies once.
        if (item.status != status) {
            item.status = status;
            if (listener != null) {
                listener.onStatusChanged(fromUri, status);
            }
        }
    }

    @Override
    public void setDownloaded(String fromUri, boolean isDownloaded) {
        item(fromUri).downloaded = isDownloaded;
    }

    @Override
    public void setListener(CacheListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean hasItem(String fromUri) {
        return items.containsKey(fromUri);
    }

    @Override
    public boolean isCached(String fromUri) {
        return getItem(fromUri).isDownloaded();
    }

    @Override
    public CacheItem.Status getStatus(String fromUri) {
        return getItem(fromUri).getStatus();
    }

    @Override
    public String getFilePath(String fromUri) {
        return getItem(fromUri).getFilePath();
    }

    @Override
    public String getTempPath(String fromUri) {
        String path = getFilePath(fromUri);
        // A file path "/c/x.mp3" gives "/c/x.mp3.part". With no file path set, the result is empty
        // rather than a bare suffix.
        return path != null && path.length() > 0 ? path + TEMP_SUFFIX : "";
    }

    @Override
    public String generatePath(String fromUri) {
        String extension = MimeTypeMap.getFileExtensionFromUrl(fromUri);
        // A random UUID makes every call's name new. The URL's extension is kept, so ".../a.mp3"
        // gives "<uuid>.mp3", and a URL with no extension gives a bare UUID.
        String name = UUID.randomUUID() + (extension.length() > 0 ? "." + extension : "");
        return new File(getCacheDirectory(), name).getPath();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The count goes first because createFromParcel loops on it.
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            out.writeString(entry.getKey());
            out.writeString(item.filePath);
            out.writeInt(item.position);
            out.writeString(item.status.name());
            out.writeInt(item.downloaded ? 1 : 0);
        }
    }
}
