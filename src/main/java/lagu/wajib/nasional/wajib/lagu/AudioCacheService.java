/*
 * Runs as an Android service that holds a map of audio cache entries keyed by source URI and
 * exposes it through the CacheStore interface, passing getters and setters to the inner store and
 * returning blank defaults once that store is null. Downloading a file and saving or loading the
 * map are handed to separate services through startService. Their results come back as broadcasts
 * to three inner receivers registered in onCreate, which update the map and re-broadcast
 * AudioCache events. Saving and loading each track one pending filename, and a load requested
 * while a save runs waits in queuedLoadName until that save ends.
 */
package lagu.wajib.nasional.wajib.lagu;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

public class AudioCacheService extends Service implements CacheStore {
    /**
     * Set only when a LOADED result matches the pending load, and used by onDestroy as the save
     * target; while still empty, saveCache ignores it, so no save is started then.
     */
    String loadedFileName = "";
    /**
     * Name of a load deferred because a save was running; empty means nothing is waiting. It is
     * cleared when that load starts, or when a save result hands it to loadCache.
     */
    String queuedLoadName = "";
    /**
     * Outside listener, called after a STATUS_CHANGE broadcast by the listener that onCreate and
     * the loader receiver attach to the inner store.
     */
    private CacheStore.CacheListener listener;
    private final Handler handler = new Handler();
    /**
     * Replaced whole when a loaded map arrives and set to null in onDestroy, which is why the
     * accessors check it for null.
     */
    CacheStore cacheStore = new AudioCacheMap();
    private boolean isSaving;
    private boolean isLoading;
    /**
     * Filename of the save in progress; saver results carrying any other name are ignored, and a
     * second request for this name is dropped while it is set.
     */
    private String pendingSaveName;
    /**
     * Filename of the load in progress, matched against loader results the same way
     * pendingSaveName is matched against saver results.
     */
    private String pendingLoadName;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;


    /**
     * The CacheStore accessors below pass straight to cacheStore and fall back to an empty string,
     * an empty item, NONE, false, or no action when onDestroy has already dropped it.
     */
    @Override
    public final String getCacheDirectory() {
        return cacheStore != null ? cacheStore.getCacheDirectory() : "";
    }

    @Override
    public final CacheItem getItem(String fromUri) {
        return cacheStore != null ? cacheStore.getItem(fromUri) : CacheItem.empty();
    }

    @Override
    public final void setPosition(String fromUri, int playbackPosition) {
        if (cacheStore != null) {
            cacheStore.setPosition(fromUri, playbackPosition);
        }
    }

    @Override
    public final void setPositionWithStatus(String fromUri, int playbackPosition, CacheItem.Status status) {
        if (cacheStore != null) {
            cacheStore.setPositionWithStatus(fromUri, playbackPosition, status);
        }
    }

    @Override
    public final void setFilePath(String fromUri, String toPath) {
        if (cacheStore != null) {
            cacheStore.setFilePath(fromUri, toPath);
        }
    }

    @Override
    public final void setStatus(String fromUri, CacheItem.Status status) {
        if (cacheStore != null) {
            cacheStore.setStatus(fromUri, status);
        }
    }

    @Override
    public final void setDownloaded(String fromUri, boolean isDownloaded) {
        if (cacheStore != null) {
            cacheStore.setDownloaded(fromUri, isDownloaded);
        }
    }

    /**
     * Stores the listener on the service rather than on the inner store, so it keeps working after
     * a load replaces the store.
     */
    @Override
    public final void setListener(CacheStore.CacheListener listener) {
        this.listener = listener;
    }

    /**
     * Returns true when the file is served from the cache or a download was started, and false for
     * a null or empty URI, a null store, or no network. With overwrite false, a cached entry whose
     * file exists becomes READY and gets an ALREADY_IN_CACHE broadcast, and nothing is downloaded.
     * If that file is missing, the code falls through and downloads the file again.
     */
    public final boolean download(final String fromUri, final boolean overwrite, boolean autoplay) {
        boolean result = false;
        if (cacheStore != null && fromUri != null && fromUri.length() > 0) {
            String toPath;
            Intent intent;
            File f = null;
            if (!overwrite && cacheStore.isCached(fromUri)) {
                toPath = cacheStore.getFilePath(fromUri);
                f = new File(toPath);
                if (f.exists()) {
                    cacheStore.setStatus(fromUri, CacheItem.Status.READY);
                    intent = new Intent();
                    intent.setAction("lagu.wajib.nasional.wajib.lagu.AudioCache.broadcast.ALREADY_IN_CACHE");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("lagu.wajib.nasional.wajib.lagu.extra.FROM_URI", fromUri);
                    intent.putExtra("lagu.wajib.nasional.wajib.lagu.extra.TO_PATH", toPath);
                    intent.putExtra("lagu.wajib.nasional.wajib.lagu.extra.AUTOPLAY", autoplay);
                    sendBroadcast(intent);
                    return true;
                }
            }
            // Without a network the entry's status is left as it was and false is returned.
            if (NetworkUtil.isAvailable()) {
                cacheStore.setStatus(fromUri, CacheItem.Status.QUEUED);
                // The cache directory is created before a path inside it is generated, so the
                // downloader has somewhere to write.
                f = new File(cacheStore.getCacheDirectory());
                if (!f.exists()) {
                    f.mkdirs();
                }
                // The generated path is stored on the entry first, and the intent reads it back
                // through getFilePath, so the entry and the downloader agree on the target.
                toPath = cacheStore.generatePath(fromUri);
                cacheStore.setFilePath(fromUri, toPath);
                intent = new Intent(this, FileDownloader.class);
                intent.putExtra("lagu.wajib.nasional.wajib.lagu.extra.FROM_URI", fromUri);
                intent.putExtra("lagu.wajib.nasional.wajib.lagu.extra.TO_PATH", cacheStore.getFilePath(fromUri));
                intent.putExtra("lagu.wajib.nasional.wajib.lagu.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("lagu.wajib.nasional.wajib.lagu.extra.AUTOPLAY", autoplay);
                // The caller's overwrite flag only decides whether the cache check above is
                // skipped; the downloader is always told false.
                intent.putExtra("lagu.wajib.nasional.wajib.lagu.extra.OVERWRITE", false);
                ArrayList<String> unaccepted = new ArrayList<>();
                unaccepted.add("text/html");
                intent.putStringArrayListExtra("lagu.wajib.nasional.wajib.lagu.extra.UNACCEPTABLE_MIME_TYPES", unaccepted);
                startService(intent);
                result = true;
            }
        }
        return result;
    }

    /**
     * Generic error with an empty FILE extra and no ERROR_MESSAGE. It is used for saver and loader
     * failures and for downloader errors that carry no message.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("lagu.wajib.nasional.wajib.lagu.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("lagu.wajib.nasional.wajib.lagu.extra.FILE", "");
        sendBroadcast(intent);
    }

    /**
     * The status travels as the enum's name, so a receiver must turn it back into a
     * CacheItem.Status with valueOf.
     */
    final void broadcastStatus(String fromUri, CacheItem.Status status) {
        Intent intent = new Intent();
        intent.setAction("lagu.wajib.nasional.wajib.lagu.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("lagu.wajib.nasional.wajib.lagu.extra.STATUS", status.name());
        intent.putExtra("lagu.wajib.nasional.wajib.lagu.extra.FILE", fromUri);
        sendBroadcast(intent);
    }

    @Override
    public final boolean hasItem(String fromUri) {
        return cacheStore != null && cacheStore.hasItem(fromUri);
    }

    @Override
    public final boolean isCached(String fromUri) {
        return cacheStore != null && cacheStore.isCached(fromUri);
    }

    @Override
    public final CacheItem.Status getStatus(String fromUri) {
        return cacheStore != null ? cacheStore.getStatus(fromUri) : CacheItem.Status.NONE;
    }

    @Override
    public final String getFilePath(String fromUri) {
        return cacheStore != null ? cacheStore.getFilePath(fromUri) : "";
    }

    @Override
    public final String getTempPath(String fromUri) {
        return cacheStore != null ? cacheStore.getTempPath(fromUri) : "";
    }

    @Override
    public final String generatePath(String fromUri) {
        return cacheStore != null ? cacheStore.generatePath(fromUri) : "";
    }

    /**
     * The whole map goes to the saver as a parcelable extra, so cacheStore must be an
     * AudioCacheMap here. Null or empty names are ignored, and a request for the name already
     * pending is dropped until a saver result clears pendingSaveName.
     */
    final void saveCache(final String filename) {
        if (filename != null && filename.length() > 0) {
            if (cacheStore != null && !filename.equals(pendingSaveName)) {
                Intent intent = new Intent(this, AudioCacheSaver.class);
                intent.putExtra("lagu.wajib.nasional.wajib.lagu.extra.AUDIO_CACHE", (AudioCacheMap) cacheStore);
                intent.putExtra("lagu.wajib.nasional.wajib.lagu.extra.FILENAME", filename);
                isSaving = true;
                pendingSaveName = filename;
                startService(intent);
            }
        }
    }

    /**
     * Works like saveCache, keyed on pendingLoadName. Starting a load also clears queuedLoadName
     * when it names the same file, so a later save result does not start that load a second time.
     */
    final void loadCache(final String filename) {
        if (filename != null && filename.length() > 0) {
            if (cacheStore != null && !filename.equals(pendingLoadName)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("lagu.wajib.nasional.wajib.lagu.extra.FILENAME", filename);
                isLoading = true;
                pendingLoadName = filename;
                startService(intent);
                if ( filename.equals(queuedLoadName) ) {
                    queuedLoadName = "";
                }
            }
        }
    }

    /**
     * Returns true once the store exists, the URI is non-empty, the network is available and the
     * entry is cached, even if the path is empty or the asynchronous delete later fails. Failure
     * is reported only through the ERROR broadcast. Example: a cached entry whose file is already
     * gone is reset to not downloaded and READY at once, and true is returned.
     */
    public final boolean deleteCache(final String fromUri) {
        boolean result = false;
        if (cacheStore != null && fromUri != null && fromUri.length() > 0) {
            if (NetworkUtil.isAvailable() && cacheStore.isCached(fromUri)) {
                final String toPath = cacheStore.getFilePath(fromUri);
                if (toPath != null && toPath.length() > 0) {
                    File f = new File(toPath);
                    if (f.exists()) {
                        // The file is deleted off the calling thread by FileDeleteTask, and the
                        // DELETED or ERROR broadcast comes from its callback rather than from this
                        // method.
                        FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                            @Override
                            public void onComplete(boolean deleted) {
                                if (deleted) {
                                    // A deleted file leaves the entry in place, marked not
                                    // downloaded and READY; the service's setters do nothing
                                    // once onDestroy has dropped cacheStore.
                                    setDownloaded(fromUri, false);
                                    setStatus(fromUri, CacheItem.Status.READY);
                                    Intent intent = new Intent();
                                    intent.setAction("lagu.wajib.nasional.wajib.lagu.AudioCache.broadcast.DELETED");
                                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                                    intent.putExtra("lagu.wajib.nasional.wajib.lagu.extra.FROM_URI", fromUri);
                                    intent.putExtra("lagu.wajib.nasional.wajib.lagu.extra.TO_PATH", toPath);
                                    sendBroadcast(intent);
                                } else {
                                    // The error text comes from a string resource filled in with
                                    // the file path, and the URI goes in the FILE extra.
                                    String errorMessage = getString(R.string.unable_to_delete_file, toPath);
                                    Intent intent = new Intent();
                                    intent.setAction("lagu.wajib.nasional.wajib.lagu.AudioCache.broadcast.ERROR");
                                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                                    intent.putExtra("lagu.wajib.nasional.wajib.lagu.extra.ERROR_MESSAGE", errorMessage);
                                    intent.putExtra("lagu.wajib.nasional.wajib.lagu.extra.FILE", fromUri);
                                    sendBroadcast(intent);
                                }
                            }
                        });
                        deleteTask.execute(toPath);
                    } else {
                        // The file is already missing, so the entry is reset right away and no
                        // DELETED broadcast is sent.
                        cacheStore.setDownloaded(fromUri, false);
                        cacheStore.setStatus(fromUri, CacheItem.Status.READY);
                    }
                }
                result = true;
            }
        }
        return result;
    }

    /**
     * Used for both saver and loader cancellations; the extra holds the cache filename rather than
     * a URI.
     */
    final void broadcastCancelled(String fileName) {
        Intent intent = new Intent();
        intent.setAction("lagu.wajib.nasional.wajib.lagu.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("lagu.wajib.nasional.wajib.lagu.extra.FILENAME", fileName);
        sendBroadcast(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a fresh ServiceBinder built around this service instance.
        return new ServiceBinder<>(this);
    }

    /**
     * A null or EMPTY store is replaced with a new map. Its listener broadcasts STATUS_CHANGE and
     * then calls the outer listener. Each receiver is registered only while its field is null, so
     * a second onCreate does not register it twice. Registering the saver and loader receivers
     * also resets their pending state.
     */
    @Override
    public void onCreate() {
        if (cacheStore == null || cacheStore == AudioCacheMap.EMPTY) {
            cacheStore = new AudioCacheMap();
        }
        cacheStore.setListener(new CacheStore.CacheListener() {
            @Override
            public final void onStatusChanged(String fromUri, CacheItem.Status newStatus) {
                broadcastStatus(fromUri, newStatus);
                if ( listener != null ) {
                    listener.onStatusChanged(fromUri, newStatus);
                }
            }
        });
        if (downloaderReceiver == null) {
            IntentFilter downloaderIntents = new IntentFilter("lagu.wajib.nasional.wajib.lagu.FileDownloader.broadcast.DOWNLOADED");
            downloaderIntents.addAction("lagu.wajib.nasional.wajib.lagu.FileDownloader.broadcast.DOWNLOADING");
            downloaderIntents.addAction("lagu.wajib.nasional.wajib.lagu.FileDownloader.broadcast.CANCELLED");
            downloaderIntents.addAction("lagu.wajib.nasional.wajib.lagu.FileDownloader.broadcast.ERROR");
            downloaderIntents.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            registerAppReceiver(downloaderReceiver, downloaderIntents);
        }
        if (saverReceiver == null) {
            IntentFilter saverIntents = new IntentFilter("lagu.wajib.nasional.wajib.lagu.AudioCacheSaver.broadcast.SAVED");
            saverIntents.addAction("lagu.wajib.nasional.wajib.lagu.AudioCacheSaver.broadcast.CANCELLED");
            saverIntents.addAction("lagu.wajib.nasional.wajib.lagu.AudioCacheSaver.broadcast.ERROR");
            saverIntents.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            registerAppReceiver(saverReceiver, saverIntents);
            isSaving = false;
            pendingSaveName = "";
        }
        if (loaderReceiver == null) {
            IntentFilter loaderIntents = new IntentFilter("lagu.wajib.nasional.wajib.lagu.AudioCacheLoader.broadcast.LOADED");
            loaderIntents.addAction("lagu.wajib.nasional.wajib.lagu.AudioCacheLoader.broadcast.CANCELLED");
            loaderIntents.addAction("lagu.wajib.nasional.wajib.lagu.AudioCacheLoader.broadcast.ERROR");
            loaderIntents.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            registerAppReceiver(loaderReceiver, loaderIntents);
            isLoading = false;
            pendingLoadName = "";
        }
    }

    /**
     * On API 33 and later the receiver is registered as not exported, so broadcasts from other
     * apps do not reach it; older versions use the two-argument form.
     */
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    /**
     * Receivers are unregistered and the pending names are reset first. Because pendingSaveName is
     * now empty, saveCache does not drop the request and starts a save of loadedFileName. The map
     * is handed to that intent before cacheStore is set to null. After that, the accessors return
     * their defaults.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            unregisterReceiver(saverReceiver);
            saverReceiver = null;
            isSaving = false;
            pendingSaveName = "";
        }
        if (loaderReceiver != null) {
            unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            isLoading = false;
            pendingLoadName = "";
        }
        saveCache(loadedFileName);
        if ( cacheStore != null ) {
            cacheStore.setListener(null);
        }
        cacheStore = null;
    }

    /**
     * Dispatches on the intent's action. SAVE_CACHE and LOAD_CACHE fall back to the default cache
     * filename when FILENAME is missing or empty. START_NOT_STICKY means the system does not
     * restart the service with a null intent after killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("lagu.wajib.nasional.wajib.lagu.AudioCache.action.START")) {

        } else if (action.equals("lagu.wajib.nasional.wajib.lagu.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("lagu.wajib.nasional.wajib.lagu.extra.FILENAME");
            if ( filename == null || filename.length()==0 ) {
                filename = "lagu.wajib.nasional.wajib.lagu_cache.dat";
            }
            saveCache(filename);
        } else if (action.equals("lagu.wajib.nasional.wajib.lagu.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("lagu.wajib.nasional.wajib.lagu.extra.FILENAME");
            if ( filename == null || filename.length()==0 ) {
                filename = "lagu.wajib.nasional.wajib.lagu_cache.dat";
            }
            // A load requested during a save is deferred so it reads the file only after the save
            // has finished, been cancelled, or failed. A newer request replaces an older one that
            // is still waiting.
            if (isSaving) {
                queuedLoadName = filename;
            } else {
                loadCache(filename);
            }
        } else if (action.equals("lagu.wajib.nasional.wajib.lagu.AudioCache.action.SET_ITEM")) {

        } else if (action.equals("lagu.wajib.nasional.wajib.lagu.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra("lagu.wajib.nasional.wajib.lagu.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("lagu.wajib.nasional.wajib.lagu.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("lagu.wajib.nasional.wajib.lagu.extra.AUTOPLAY", false);
            // The boolean result is not used here; callers learn the outcome from broadcasts.
            download(fromUri, overwrite, autoplay);
        } else if (action.equals("lagu.wajib.nasional.wajib.lagu.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("lagu.wajib.nasional.wajib.lagu.extra.FROM_URI");
            deleteCache(fromUri);
        }
        return START_NOT_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the framework call onRebind, rather than onBind, when clients bind
        // again.
        return true;
    }

    /**
     * Turns FileDownloader broadcasts into store updates and AudioCache broadcasts. URIs missing
     * from the store are ignored. It uses cacheStore without a null check, relying on onDestroy
     * unregistering the receivers before it nulls the store.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        public FileDownloaderReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Marks the entry DOWNLOADING and passes the target path on to listeners of the
            // AudioCache broadcast.
            if ("lagu.wajib.nasional.wajib.lagu.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("lagu.wajib.nasional.wajib.lagu.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && cacheStore.hasItem(fromUri)) {
                    String toPath = intent.getStringExtra("lagu.wajib.nasional.wajib.lagu.extra.TO_PATH");
                    cacheStore.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
                    Intent downloading = new Intent();
                    downloading.setAction("lagu.wajib.nasional.wajib.lagu.AudioCache.broadcast.DOWNLOADING");
                    downloading.addCategory(Intent.CATEGORY_DEFAULT);
                    downloading.putExtra("lagu.wajib.nasional.wajib.lagu.extra.FROM_URI", fromUri);
                    downloading.putExtra("lagu.wajib.nasional.wajib.lagu.extra.TO_PATH", toPath);
                    sendBroadcast(downloading);
                }
            }
            // Sets the downloaded flag before the DOWNLOADED status, then hands back the AUTOPLAY
            // flag that download() gave the downloader, so a listener can start playback.
            if ("lagu.wajib.nasional.wajib.lagu.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("lagu.wajib.nasional.wajib.lagu.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && cacheStore.hasItem(fromUri)) {
                    String toPath = intent.getStringExtra("lagu.wajib.nasional.wajib.lagu.extra.TO_PATH");
                    cacheStore.setDownloaded(fromUri, true);
                    cacheStore.setStatus(fromUri, CacheItem.Status.DOWNLOADED);
                    boolean autoplay = intent.getBooleanExtra("lagu.wajib.nasional.wajib.lagu.extra.AUTOPLAY", false);
                    Intent downloaded = new Intent();
                    downloaded.setAction("lagu.wajib.nasional.wajib.lagu.AudioCache.broadcast.DOWNLOADED");
                    downloaded.addCategory(Intent.CATEGORY_DEFAULT);
                    downloaded.putExtra("lagu.wajib.nasional.wajib.lagu.extra.FROM_URI", fromUri);
                    downloaded.putExtra("lagu.wajib.nasional.wajib.lagu.extra.TO_PATH", toPath);
                    downloaded.putExtra("lagu.wajib.nasional.wajib.lagu.extra.AUTOPLAY", autoplay);
                    sendBroadcast(downloaded);
                }
            } else if ("lagu.wajib.nasional.wajib.lagu.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("lagu.wajib.nasional.wajib.lagu.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && cacheStore.hasItem(fromUri)) {
                    cacheStore.setStatus(fromUri, CacheItem.Status.CANCELLED);
                }
            } else if ("lagu.wajib.nasional.wajib.lagu.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("lagu.wajib.nasional.wajib.lagu.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && cacheStore.hasItem(fromUri)) {
                    cacheStore.setStatus(fromUri, CacheItem.Status.ERROR);
                    String errorMessage = intent.getStringExtra("lagu.wajib.nasional.wajib.lagu.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        Intent error = new Intent();
                        error.setAction("lagu.wajib.nasional.wajib.lagu.AudioCache.broadcast.ERROR");
                        error.addCategory(Intent.CATEGORY_DEFAULT);
                        error.putExtra("lagu.wajib.nasional.wajib.lagu.extra.ERROR_MESSAGE", errorMessage);
                        error.putExtra("lagu.wajib.nasional.wajib.lagu.extra.FILE", fromUri);
                        sendBroadcast(error);
                    } else {
                        broadcastError();
                    }
                }
            }
        }
    }

    /**
     * Acts only on results for pendingSaveName. SAVED, CANCELLED and ERROR each send their own
     * broadcast, clear the saving state, and then start any queued load. Example: LOAD_CACHE for
     * a.dat arrives while a.dat is being saved, so it is queued. On SAVED for a.dat, the SAVED
     * broadcast is sent, isSaving turns false, and loadCache starts the loader.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        public AudioCacheSaverReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("lagu.wajib.nasional.wajib.lagu.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("lagu.wajib.nasional.wajib.lagu.extra.FILENAME");
                if (filename != null && filename.equals(pendingSaveName)) {
                    Intent saved = new Intent();
                    saved.setAction("lagu.wajib.nasional.wajib.lagu.AudioCache.broadcast.SAVED");
                    saved.addCategory(Intent.CATEGORY_DEFAULT);
                    saved.putExtra("lagu.wajib.nasional.wajib.lagu.extra.FILENAME", filename);
                    sendBroadcast(saved);
                    isSaving = false;
                    pendingSaveName = "";
                    // loadCache clears the queue itself when it starts the load. Clearing it here
                    // as well drops the request when loadCache skipped it because that name was
                    // already loading.
                    if ( queuedLoadName != null && queuedLoadName.length()>0 ) {
                        loadCache(queuedLoadName);
                        queuedLoadName = "";
                    }
                }
            } else if ("lagu.wajib.nasional.wajib.lagu.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("lagu.wajib.nasional.wajib.lagu.extra.FILENAME");
                if (filename != null && filename.equals(pendingSaveName)) {
                    broadcastCancelled(filename);
                    isSaving = false;
                    pendingSaveName = "";
                    if ( queuedLoadName != null && queuedLoadName.length()>0 ) {
                        loadCache(queuedLoadName);
                        queuedLoadName = "";
                    }
                }
            } else if ("lagu.wajib.nasional.wajib.lagu.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("lagu.wajib.nasional.wajib.lagu.extra.FILENAME");
                if (filename != null && filename.equals(pendingSaveName)) {
                    broadcastError();
                    isSaving = false;
                    pendingSaveName = "";
                    if ( queuedLoadName != null && queuedLoadName.length()>0 ) {
                        loadCache(queuedLoadName);
                        queuedLoadName = "";
                    }
                }
            }
        }
    }

    /**
     * Acts only on results for pendingLoadName. On LOADED, the map carried in the intent replaces
     * cacheStore whole, so entries set on the previous map are no longer seen by the service.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        public AudioCacheLoaderReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("lagu.wajib.nasional.wajib.lagu.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("lagu.wajib.nasional.wajib.lagu.extra.FILENAME");
                if (filename != null && filename.equals(pendingLoadName)) {
                    loadedFileName = filename;
                    // The loaded map is a new object, so the status listener is attached again
                    // below; without it, status changes would send no STATUS_CHANGE broadcast and
                    // never reach the outer listener.
                    cacheStore = (AudioCacheMap) intent.getParcelableExtra("lagu.wajib.nasional.wajib.lagu.extra.AUDIO_CACHE");
                    // Clears a waiting request for the same file so it is not loaded again after
                    // the next save.
                    if ( filename.equals(queuedLoadName) ) {
                        queuedLoadName = "";
                    }
                    cacheStore.setListener(new CacheStore.CacheListener() {
                        @Override
                        public final void onStatusChanged(String fromUri, CacheItem.Status newStatus) {
                            broadcastStatus(fromUri, newStatus);
                            if ( listener != null ) {
                                listener.onStatusChanged(fromUri, newStatus);
                            }
                        }
                    });
                    Intent loaded = new Intent();
                    loaded.setAction("lagu.wajib.nasional.wajib.lagu.AudioCache.broadcast.LOADED");
                    loaded.addCategory(Intent.CATEGORY_DEFAULT);
                    loaded.putExtra("lagu.wajib.nasional.wajib.lagu.extra.FILENAME", filename);
                    sendBroadcast(loaded);
                    isLoading = false;
                    pendingLoadName = "";
                }
            } else if ("lagu.wajib.nasional.wajib.lagu.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                // A cancelled or failed load leaves the current map and loadedFileName as they
                // were and only clears the loading state.
                String filename = intent.getStringExtra("lagu.wajib.nasional.wajib.lagu.extra.FILENAME");
                if (filename != null && filename.equals(pendingLoadName)) {
                    broadcastCancelled(filename);
                    isLoading = false;
                    pendingLoadName = "";
                }
            } else if ("lagu.wajib.nasional.wajib.lagu.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("lagu.wajib.nasional.wajib.lagu.extra.FILENAME");
                if (filename != null && filename.equals(pendingLoadName)) {
                    broadcastError();
                    isLoading = false;
                    pendingLoadName = "";
                }
            }
        }
    }
}
