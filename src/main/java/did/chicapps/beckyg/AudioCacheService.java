/*
 * Keeps a cache map of audio items for one named cache file, starts background services that
 * download items and load or save the map, and turns their local broadcasts into this service's
 * own broadcasts. Requests arrive as start intents or through the binder and CacheListener
 * methods. Downloads go to FileDownloader, whose DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED and
 * ERROR broadcasts update item status, the shared foreground notification, the pending set and the
 * active download count. Status changes and loads stamp lastChangeTime, and a save starts only on
 * request or when that stamp is newer than the last confirmed save. savingFilename and
 * loadingFilename track the one save and the one load in flight, and a static registry shared by
 * all instances holds cache maps by filename.
 */
package did.chicapps.beckyg;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

@SuppressWarnings("WeakerAccess")
public class AudioCacheService extends Service implements CacheListener {
    /**
     * startForeground and the PROGRESS handler both use this id, so progress updates replace the
     * foreground notification instead of adding a second one.
     */
    private static final int DOWNLOAD_NOTIFICATION_ID = R.id.audio_download_notification;

    /**
     * Name of the cache file the current map belongs to; "" means none. SAVE and LOAD commands
     * fall back to it when they carry no filename, and the download receiver compares each
     * broadcast's cache filename against it to decide which map a result belongs to.
     */
    String currentFilename = "";
    /**
     * Save in flight, "" when none. startSaver drops a second request for the same name, and saver
     * broadcasts are acted on only when their filename matches this value.
     */
    private String savingFilename;
    /**
     * Millisecond stamps compared by hasChangedSinceSave. Both start at 0, so nothing counts as
     * changed until the first status change or load.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    /**
     * Load in flight, "" when none. startLoader uses it to drop repeat requests, and the
     * CANCELLED, FILE_NOT_FOUND and ERROR handlers act only when their filename matches it.
     */
    private String loadingFilename;
    /**
     * A load waiting for the current save to end. Each saver outcome starts it and clears it, and
     * startLoader clears it when that same file starts loading, so it is never loaded twice.
     */
    private String queuedFilename = "";

    /**
     * Uris with a download in flight, added when one is started here or reported DOWNLOADING. It
     * is null whenever it would be empty, so every reader checks for null first.
     */
    private Set<String> pendingUris;
    LocalBroadcastManager broadcastManager;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Static, so it outlives any one service instance and is shared by all of them. It is created
     * lazily. ConcurrentHashMap rejects null keys and values, which is why registerCacheMap
     * removes an entry instead of storing a null map.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    private StatusListener statusListener;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Raised once for each download started here and lowered by finishDownload. The service leaves
     * the foreground state when it reaches 0.
     */
    private int activeDownloadCount;

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new binder that wraps this service.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // All receivers and broadcasts in this service go through this app-local manager, so none
        // of them leave the app.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from API 26. The id "audio_cache" must match the one
        // getNotificationBuilder uses. The channel is low importance, hidden on the lock screen,
        // with no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // The field initializer has already built a map. It is replaced only when it was nulled or
        // is the shared EMPTY_MAP. The status listener is attached here because
        // cacheStatusListener is declared after that initializer.
        if (currentCacheMap == null || currentCacheMap == AudioCacheMap.EMPTY_MAP) {
            currentCacheMap = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
        }
        currentCacheMap.statusListener = cacheStatusListener;
        // Each receiver hears one worker service's broadcasts, and onDestroy unregisters each one
        // and nulls it. An intent matches a filter only if the filter lists every category the
        // intent carries, so CATEGORY_DEFAULT lets in broadcasts tagged the same way this service
        // tags its own.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("did.chicapps.beckyg.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("did.chicapps.beckyg.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("did.chicapps.beckyg.FileDownloader.broadcast.PROGRESS");
            filter.addAction("did.chicapps.beckyg.FileDownloader.broadcast.CANCELLED");
            filter.addAction("did.chicapps.beckyg.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            broadcastManager.registerReceiver(downloaderReceiver, filter);
        }
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("did.chicapps.beckyg.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("did.chicapps.beckyg.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("did.chicapps.beckyg.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            broadcastManager.registerReceiver(saverReceiver, filter);
            savingFilename = "";
        }
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("did.chicapps.beckyg.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("did.chicapps.beckyg.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("did.chicapps.beckyg.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("did.chicapps.beckyg.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            broadcastManager.registerReceiver(loaderReceiver, filter);
            loadingFilename = "";
        }
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("did.chicapps.beckyg.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("did.chicapps.beckyg.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("did.chicapps.beckyg.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            broadcastManager.registerReceiver(updaterReceiver, filter);
        }
    }

    /**
     * Capacity given to every new AudioCacheMap this service creates; its unit is the map's own.
     */
    static int getDefaultCacheSize() {
        return 1024;
    }

    @Override
    public void onDestroy() {
        // All receivers are removed before the final save, so the SAVED reply for that save is
        // never heard here. The map stays reachable by filename through the static registry.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // savingFilename was reset to "" just above, so the same-name guard in startSaver cannot
        // block this last save of unsaved changes.
        saveCurrent();
        // The map may stay in the static registry, so both listeners are detached to stop it
        // calling back into this destroyed service.
        if (currentCacheMap != null) {
            currentCacheMap.statusListener = null;
            currentCacheMap.deleteListener = null;
        }
        currentCacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Dispatches on the intent action. START and SET_ITEM only start the service. START_NOT_STICKY
     * means the system does not restart the service after killing it to redeliver nothing.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("did.chicapps.beckyg.AudioCache.action.START")) {
        }
        else if (action.equals("did.chicapps.beckyg.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("did.chicapps.beckyg.extra.FILENAME");
            // A missing or empty filename extra falls back to currentFilename. If both are empty,
            // startSaver ignores the request.
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }
            // With the default of false, the save always starts, subject to the same-name guard.
            // With true, it starts only if a change is newer than the last confirmed save.
            boolean onlyIfChanged = intent.getBooleanExtra("did.chicapps.beckyg.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || hasChangedSinceSave()) {
                saveCache(filename);
            }
        }
        else if (action.equals("did.chicapps.beckyg.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("did.chicapps.beckyg.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }
            // A load of the same file already in flight is not restarted.
            startLoader(filename);
        }
        else if (action.equals("did.chicapps.beckyg.AudioCache.action.SET_ITEM")) {
        }
        else if (action.equals("did.chicapps.beckyg.AudioCache.action.DOWNLOAD")) {
            // AUTOPLAY_INTENT is a PendingIntent that the DOWNLOADED handler or the updater
            // receiver fires once the file has arrived.
            String uri = intent.getStringExtra("did.chicapps.beckyg.extra.FROM_URI");
            downloadItem(uri, intent.getBooleanExtra("did.chicapps.beckyg.extra.OVERWRITE", false),
                    intent.getBooleanExtra("did.chicapps.beckyg.extra.AUTOPLAY", false),
                    intent.getParcelableExtra("did.chicapps.beckyg.extra.AUTOPLAY_INTENT"));
        }
        else if (action.equals("did.chicapps.beckyg.AudioCache.action.DELETE")) {
            String uri = intent.getStringExtra("did.chicapps.beckyg.extra.FROM_URI");
            deleteItem(uri);
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * Each call adds one active download. Reusing one id makes startForeground replace the earlier
     * notification, so one notification covers all downloads.
     */
    private void showForegroundNotification(Notification notification) {
        ++activeDownloadCount;
        startForeground(DOWNLOAD_NOTIFICATION_ID, notification);
    }

    private void markChanged() {
        lastChangeTime = System.currentTimeMillis();
    }

    /**
     * Hands a finished download that belongs to another cache file to AudioCacheUpdater, which
     * reports back through AudioCacheUpdaterReceiver. It does nothing unless all three strings are
     * non-empty.
     */
    private void startUpdater(String filename, String uri, String toPath, Intent downloadIntent) {
        if (filename != null && !filename.isEmpty() && uri != null && !uri.isEmpty()
                && toPath != null && !toPath.isEmpty() ) {
            Intent intent = new Intent("did.chicapps.beckyg.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                    getApplicationContext(), AudioCacheUpdater.class);
            if (downloadIntent != null) {
                intent.putExtras(downloadIntent.getExtras());
            }
            // These puts come after putExtras, so they win over same-named extras copied from the
            // download broadcast, such as its own AUDIO_CACHE_FILENAME.
            intent.putExtra("did.chicapps.beckyg.extra.AUDIO_CACHE_FILENAME", filename);
            intent.putExtra("did.chicapps.beckyg.extra.KEY", uri);
            intent.putExtra("did.chicapps.beckyg.extra.PATH", toPath);
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * A null or empty filename is ignored. A null map removes the entry for that filename.
     */
    public static void registerCacheMap(String filename, AudioCacheMap cacheMap) {
        if (filename != null && filename.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMap != null) {
                cacheMaps.put(filename, cacheMap);
            }
            else {
                cacheMaps.remove(filename);
            }
        }
    }

    /**
     * Stores the key "notfound_" plus the filename, for example "notfound_cache2", in the private
     * "AudioCacheService" preferences. apply() writes to disk in the background.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Registers the map under the filename before starting AudioCacheSaver, which is passed only
     * the filename. A second request for the name already being saved is dropped until SAVED,
     * CANCELLED or ERROR resets savingFilename. On API 26 and later, a service started with
     * startForegroundService must call startForeground soon after it starts.
     */
    private void startSaver(String filename, AudioCacheMap cacheMap) {
        if (filename != null && filename.length() > 0 && cacheMap != null) {
            if (!filename.equals(savingFilename)) {
                Intent intent = new Intent(this, AudioCacheSaver.class);
                registerCacheMap(filename, cacheMap);
                intent.putExtra("did.chicapps.beckyg.extra.FILENAME", filename);
                savingFilename = filename;
                ContextCompat.startForegroundService(this, intent);
            }
        }
    }

    /**
     * Saves the current map under the given name, which need not be currentFilename.
     */
    void saveCache(String filename) {
        startSaver(filename, currentCacheMap);
    }

    /**
     * Returns null for an empty name, an unknown name, or before any map has been registered.
     */
    public static AudioCacheMap getCacheMap(String filename) {
        AudioCacheMap map = null;
        if (filename != null && filename.length() > 0 && cacheMaps != null) {
            map = cacheMaps.get(filename);
        }
        return map;
    }

    /**
     * The CacheListener setters forward to the current map and do nothing once onDestroy has
     * nulled it.
     */
    @Override
    public void setItemSize(String uri, int size) {
        if (currentCacheMap != null) {
            currentCacheMap.setSize(uri, size);
        }
    }

    @Override
    public void setItemSizeAndStatus(String uri, int size, CacheItem.Status status) {
        if (currentCacheMap != null) {
            currentCacheMap.setSizeAndStatus(uri, size, status);
        }
    }

    @Override
    public void setItemStatus(String uri, CacheItem.Status status) {
        if (currentCacheMap != null) {
            currentCacheMap.setStatus(uri, status);
        }
    }

    void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("did.chicapps.beckyg.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("did.chicapps.beckyg.extra.FROM_URI", fromUri);
        intent.putExtra("did.chicapps.beckyg.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * With no registered map, a fresh empty map becomes current, is registered and a load is
     * started to fill it. Its LOADED broadcast returns here with merge true and finds that same
     * map, so the identity check skips a self-merge. Otherwise the registered map gets this
     * service's listeners, the old current map is merged into it when asked, and it becomes
     * current. currentFilename is updated in both cases.
     */
    void selectCacheMap(String filename, boolean merge) {
        AudioCacheMap cacheMap = getCacheMap(filename);
        if (cacheMap == null) {
            currentCacheMap = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
            currentCacheMap.statusListener = cacheStatusListener;
            registerCacheMap(filename, currentCacheMap);
            startLoader(filename);
        }
        else {
            cacheMap.deleteListener = deleteListener;
            cacheMap.statusListener = cacheStatusListener;
            if (merge && currentCacheMap != null && cacheMap != currentCacheMap) {
                cacheMap.merge(currentCacheMap);
            }
            currentCacheMap = cacheMap;
        }
        currentFilename = filename;
    }

    /**
     * Built once and reused. Values set by one caller, such as progress, carry into later builds
     * unless overwritten. setOnlyAlertOnce keeps repeated progress updates from alerting again.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false)
            ;
        }
        return notificationBuilder;
    }

    /**
     * Returns true when the uri is already pending, is already cached with its file present, or a
     * download was started. It returns false when there is no map, the uri is empty, or no network
     * is available.
     */
    public boolean downloadItem(String uri, boolean forceOverwrite, boolean autoplay, PendingIntent autoplayIntent) {
        if (isPending(uri)) {
            return true;
        }

        if (currentCacheMap != null && uri != null && uri.length() > 0) {
            // A cached entry whose file is gone falls through to a new download. forceOverwrite
            // only skips this check.
            if (!forceOverwrite && currentCacheMap.isCached(uri)) {
                String path = currentCacheMap.getFilePath(uri);
                File f = new File(path);
                if (f.exists()) {
                    currentCacheMap.setStatus(uri, CacheItem.Status.READY);
                    broadcastAlreadyInCache(uri, path);
                    return true;
                }
            }
            if (NetworkChecker.isAvailable()) {
                // Setting the status fires cacheStatusListener, which marks the map changed and
                // broadcasts STATUS_CHANGE.
                currentCacheMap.setStatus(uri, CacheItem.Status.QUEUED);
                File directory = new File(currentCacheMap.getDirectory());
                // The result of mkdirs is ignored. A directory that already exists is fine.
                directory.mkdirs();
                String tempPath = currentCacheMap.getTempPath(uri);
                // The temp path is recorded for the item before TO_PATH is read back from the map
                // below.
                currentCacheMap.setPath(uri, tempPath);
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("did.chicapps.beckyg.extra.FROM_URI", uri);
                intent.putExtra("did.chicapps.beckyg.extra.TO_PATH", currentCacheMap.getFilePath(uri));
                intent.putExtra("did.chicapps.beckyg.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("did.chicapps.beckyg.extra.AUTOPLAY", autoplay);
                // Tags the download with the cache file that is current when it starts. The
                // receivers compare this tag with currentFilename to choose between updating this
                // map and handing the result to the updater.
                intent.putExtra("did.chicapps.beckyg.extra.AUDIO_CACHE_FILENAME", currentFilename);
                intent.putExtra("did.chicapps.beckyg.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    intent.putExtra("did.chicapps.beckyg.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                intent.putExtra("did.chicapps.beckyg.extra.OVERWRITE", false);
                ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                unacceptableMimeTypes.add("text/html");
                intent.putStringArrayListExtra("did.chicapps.beckyg.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                startService(intent);
                // Starts with empty text, and PROGRESS broadcasts fill in the file name.
                // markPending runs last, and the isPending check on entry then turns repeat
                // requests into a plain true.
                Notification notification = getNotificationBuilder()
                        .setContentText("")
                        .build();
                showForegroundNotification(notification);
                markPending(uri);
                return true;
            }
        }
        return false;
    }

    @Override
    public String getCacheDirectory() {
        if (currentCacheMap != null) {
            return currentCacheMap.getDirectory();
        }
        return "";
    }

    @Override
    public void setItemFlag(String uri, boolean flag) {
        if (currentCacheMap != null) {
            currentCacheMap.setFlag(uri, flag);
        }
    }

    /**
     * Starts AudioCacheLoader unless this same file is already loading. Clearing a matching
     * queuedFilename stops a later save outcome from loading the file again.
     */
    void startLoader(String filename) {
        if (filename != null && filename.length() > 0) {
            if (!filename.equals(loadingFilename)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("did.chicapps.beckyg.extra.FILENAME", filename);
                loadingFilename = filename;
                startService(intent);
                if (filename.equals(queuedFilename)) {
                    queuedFilename = "";
                }
            }
        }
    }

    void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("did.chicapps.beckyg.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("did.chicapps.beckyg.extra.FROM_URI", fromUri);
        intent.putExtra("did.chicapps.beckyg.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Shortcut for a download with no overwrite and no autoplay.
     */
    public boolean download(String uri) {
        return downloadItem(uri, false, false, null);
    }

    public boolean deleteItem(final String uri) {
        // Returns true for any cached uri, also when its path is empty and nothing is done.
        if (currentCacheMap != null && uri != null && uri.length() > 0) {
            if (currentCacheMap.isCached(uri)) {
                final String path = currentCacheMap.getFilePath(uri);
                if (path != null && path.length() > 0) {
                    File f = new File(path);
                    // An existing file is deleted on a background task. On success, the flag is
                    // cleared, the status is set to READY and DELETED is broadcast; on failure, an
                    // error with the path is broadcast. A file that is already missing only gets
                    // its flag and status reset, with no broadcast.
                    if (f.exists()) {
                        FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.Listener() {
                            @Override
                            public void onResult(boolean result) {
                                if (result) {
                                    currentCacheMap.setFlag(uri, false);
                                    currentCacheMap.setStatus(uri, CacheItem.Status.READY);
                                    broadcastDeleted(uri, path);
                                }
                                else {
                                    broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, path));
                                }
                            }
                        });
                        task.execute(path);
                    }
                    else {
                        currentCacheMap.setFlag(uri, false);
                        currentCacheMap.setStatus(uri, CacheItem.Status.READY);
                    }
                }
                return true;
            }
        }
        return false;
    }

    /**
     * These lookups return neutral values (an empty item, false or "") once onDestroy has nulled
     * the current map.
     */
    public CacheItem getItem(String uri) {
        return currentCacheMap != null ? currentCacheMap.getItem(uri) : CacheItem.empty();
    }

    public boolean isLoaded(String uri) {
        return currentCacheMap != null ? currentCacheMap.isLoaded(uri) : false;
    }

    public boolean isCached(String uri) {
        return currentCacheMap != null ? currentCacheMap.isCached(uri) : false;
    }

    public String getItemPath(String uri) {
        return currentCacheMap != null ? currentCacheMap.getFilePath(uri) : "";
    }

    public String getItemFileName(String uri) {
        return currentCacheMap != null ? currentCacheMap.getFileName(uri) : "";
    }

    void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("did.chicapps.beckyg.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("did.chicapps.beckyg.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Used for both saver and loader cancellations; the filename tells listeners which one.
     */
    void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("did.chicapps.beckyg.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("did.chicapps.beckyg.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("did.chicapps.beckyg.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("did.chicapps.beckyg.extra.FROM_URI", fromUri);
        intent.putExtra("did.chicapps.beckyg.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Shares the ERROR action with broadcastErrorMessage. Here FILE is "" and ERROR_MESSAGE is
     * absent, so listeners can tell a general error from an error about one item.
     */
    void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("did.chicapps.beckyg.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("did.chicapps.beckyg.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    void broadcastErrorMessage(String uri, String message) {
        Intent intent = new Intent();
        intent.setAction("did.chicapps.beckyg.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("did.chicapps.beckyg.extra.ERROR_MESSAGE", message);
        intent.putExtra("did.chicapps.beckyg.extra.FILE", uri);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Called only when a SAVED broadcast matches the save in flight.
     */
    private void markSaved() {
        lastSaveTime = System.currentTimeMillis();
    }

    /**
     * Strictly greater: a change and a save both stamped at 5000 ms count as saved.
     */
    private boolean hasChangedSinceSave() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Sets the set back to null once it is empty, and markPending creates it again when needed.
     */
    private void removePending(String uri) {
        if (pendingUris != null) {
            pendingUris.remove(uri);
            if (pendingUris.isEmpty()) {
                pendingUris = null;
            }
        }
    }

    // Leaves the foreground state once no download is active any more.
    private void finishDownload() {
        --activeDownloadCount;
        // The count is clamped at 0, so an extra finish call cannot leave it negative. Unsaved
        // changes are saved before the service leaves the foreground, and stopForeground(true)
        // also removes the notification.
        if (activeDownloadCount <= 0) {
            activeDownloadCount = 0;
            saveCurrent();
            stopForeground(true);
        }
    }

    /**
     * Uses currentFilename. When that is empty, startSaver does nothing.
     */
    private void saveCurrent() {
        if (hasChangedSinceSave()) {
            startSaver(currentFilename, currentCacheMap);
        }
    }

    /**
     * Takes the text after the last '/', or after the last '\\' if there is no '/'. "/data/a.mp3"
     * gives "a.mp3", "x\\b.mp3" gives "b.mp3", and a path with no separator is returned whole.
     */
    private static String getFileName(String path) {
        if (path == null) {
            return "";
        }
        int lastSeparator = path.lastIndexOf('/');
        if (lastSeparator < 0) {
            lastSeparator = path.lastIndexOf('\\');
        }
        if (lastSeparator >= 0) {
            path = path.substring(lastSeparator + 1);
        }
        return path;
    }

    /**
     * ArraySet ignores duplicates, so a DOWNLOADING broadcast for a uri started here adds no
     * second entry.
     */
    private void markPending(String uri) {
        if (pendingUris == null) {
            pendingUris = new ArraySet<>();
        }
        pendingUris.add(uri);
    }

    boolean isPending(String uri) {
        return pendingUris != null && uri != null && pendingUris.contains(uri);
    }

    /**
     * Given to every map this service creates or adopts. It turns each delete result into a
     * DELETED or ERROR broadcast.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public void onDelete(String uri, String path, boolean result) {
            if (result) {
                broadcastDeleted(uri, path);
            }
            else {
                broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Instance fields are initialized in textual order, so deleteListener is already set here.
     * Moving this line above it would hand the map a null listener.
     */
    AudioCacheMap currentCacheMap = new AudioCacheMap(getDefaultCacheSize(), deleteListener);

    /**
     * Every status change stamps lastChangeTime, so a later saveCurrent or ONLY_IF_CHANGED save
     * writes the map. It then broadcasts STATUS_CHANGE with the status name and uri and forwards
     * the change to statusListener when one is set.
     */
    private CacheListener.StatusListener cacheStatusListener = new StatusListener() {
        @Override
        public void onStatusChanged(String uri, CacheItem.Status status) {
            markChanged();
            Intent intent = new Intent();
            intent.setAction("did.chicapps.beckyg.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("did.chicapps.beckyg.extra.STATUS", status.name());
            intent.putExtra("did.chicapps.beckyg.extra.FILE", uri);
            broadcastManager.sendBroadcast(intent);
            if (statusListener != null) {
                statusListener.onStatusChanged(uri, status);
            }
        }
    };

    /**
     * Results tagged with the current cache file are applied to the current map, and so are
     * results for other files whose uri is loaded in the current map. The DOWNLOADING test is a
     * separate if from the chain below, but the actions differ, so at most one branch runs.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filename = intent.getStringExtra("did.chicapps.beckyg.extra.AUDIO_CACHE_FILENAME");
            boolean correctFilename = filename != null && filename.equals(currentFilename);

            if ("did.chicapps.beckyg.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String uri = intent.getStringExtra("did.chicapps.beckyg.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    // Marks the uri pending without touching activeDownloadCount, because only
                    // downloads started here are counted.
                    if (correctFilename || currentCacheMap.isLoaded(uri)) {
                        String toPath = intent.getStringExtra("did.chicapps.beckyg.extra.TO_PATH");
                        currentCacheMap.setStatus(uri, CacheItem.Status.DOWNLOADING);
                        markPending(uri);
                        Intent downloadingIntent = new Intent();
                        downloadingIntent.setAction("did.chicapps.beckyg.AudioCache.broadcast.DOWNLOADING");
                        downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        downloadingIntent.putExtra("did.chicapps.beckyg.extra.FROM_URI", uri);
                        downloadingIntent.putExtra("did.chicapps.beckyg.extra.TO_PATH", toPath);
                        broadcastManager.sendBroadcast(downloadingIntent);
                    }
                }
            }
            if ("did.chicapps.beckyg.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String uri = intent.getStringExtra("did.chicapps.beckyg.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (correctFilename || currentCacheMap.isLoaded(uri)) {
                        String toPath = intent.getStringExtra("did.chicapps.beckyg.extra.TO_PATH");
                        currentCacheMap.setFlag(uri, true);
                        currentCacheMap.setStatus(uri, CacheItem.Status.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra("did.chicapps.beckyg.extra.AUTOPLAY", false);
                        if (autoplay) {
                            // CanceledException means the PendingIntent's target is gone, and the
                            // download result is still recorded.
                            PendingIntent autoplayIntent = intent.getParcelableExtra("did.chicapps.beckyg.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // Ignore
                                }
                            }
                        }
                        // Read before removePending, which would make isPending false. The count
                        // is lowered only for downloads this instance counted or that belong to
                        // the current file.
                        boolean finishDownload = correctFilename || isPending(uri);
                        removePending(uri);
                        AudioCacheService.this.broadcastDownloaded(uri, toPath);
                        if (finishDownload) {
                            finishDownload();
                        }
                    }
                    // A download for another cache file also goes to the updater, even when it was
                    // applied above. When the updater reports SAVED, the uri is no longer pending,
                    // so its receiver only broadcasts DOWNLOADED again. A null filename makes
                    // startUpdater do nothing.
                    if (!correctFilename) {
                        String toPath = intent.getStringExtra("did.chicapps.beckyg.extra.TO_PATH");
                        startUpdater(filename, uri, toPath, intent);
                    }
                }
            }
            else if ("did.chicapps.beckyg.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String uri = intent.getStringExtra("did.chicapps.beckyg.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (correctFilename || currentCacheMap.isLoaded(uri)) {
                        long progressBytes = intent.getLongExtra("did.chicapps.beckyg.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("did.chicapps.beckyg.extra.TOTAL_BYTES", 0);
                        String toPath = intent.getStringExtra("did.chicapps.beckyg.extra.TO_PATH");
                        String name = toPath != null ? getFileName(toPath) : "";
                        // The notification shows the file name and byte counts. For "/x/song.mp3"
                        // at 500 of 2000 bytes, it reads "song.mp3" with a quarter-full bar.
                        Notification notification = getNotificationBuilder()
                                .setContentText(name)
                                .setProgress((int) totalBytes, (int) progressBytes, false)
                                .build();
                        notificationManager.notify(DOWNLOAD_NOTIFICATION_ID, notification);
                    }
                }
            }
            else if ("did.chicapps.beckyg.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("did.chicapps.beckyg.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (correctFilename || currentCacheMap.isLoaded(uri)) {
                        // The status changes only in a map that owns the uri, while the count is
                        // settled by the same pending rule as DOWNLOADED.
                        currentCacheMap.setStatus(uri, CacheItem.Status.CANCELLED);
                    }
                    if (correctFilename || isPending(uri)) {
                        removePending(uri);
                        finishDownload();
                    }
                }
            }
            else if ("did.chicapps.beckyg.FileDownloader.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("did.chicapps.beckyg.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (correctFilename || currentCacheMap.isLoaded(uri)) {
                        currentCacheMap.setStatus(uri, CacheItem.Status.ERROR);
                        String errorMessage = intent.getStringExtra("did.chicapps.beckyg.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            AudioCacheService.this.broadcastErrorMessage(uri, errorMessage);
                        }
                        else {
                            AudioCacheService.this.broadcastError();
                        }
                    }
                    // Same rule as for DOWNLOADED: decrement only for downloads this instance
                    // counted, also when the current map no longer holds the uri.
                    if (correctFilename || isPending(uri)) {
                        removePending(uri);
                        finishDownload();
                    }
                }
            }
        }
    }

    /**
     * Acts only on broadcasts for the save in flight. SAVED stamps lastSaveTime, so
     * hasChangedSinceSave stays false until the next change, and passes SAVED on. Every outcome
     * clears savingFilename and starts any queued load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("did.chicapps.beckyg.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("did.chicapps.beckyg.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    markSaved();
                    Intent savedIntent = new Intent();
                    savedIntent.setAction("did.chicapps.beckyg.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("did.chicapps.beckyg.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(savedIntent);
                    savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        startLoader(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
            else if ("did.chicapps.beckyg.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("did.chicapps.beckyg.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    AudioCacheService.this.broadcastCancelled(filename);
                    savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        startLoader(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
            else if ("did.chicapps.beckyg.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("did.chicapps.beckyg.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    AudioCacheService.this.broadcastError();
                    savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        startLoader(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
        }
    }

    /**
     * A LOADED broadcast with MERGE_AND_DELETE goes to mergeCache. A plain LOADED is adopted only
     * if its file is still current: the loaded map is selected with the previous current map
     * merged in, marked changed and announced.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("did.chicapps.beckyg.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("did.chicapps.beckyg.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra("did.chicapps.beckyg.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        if (mergeCache(filename)) {
                            markChanged();
                            AudioCacheService.this.broadcastLoaded(filename);
                        }
                    }
                    else {
                        if (filename.equals(currentFilename)) {
                            selectCacheMap(filename, true);
                            if (filename.equals(queuedFilename)) {
                                queuedFilename = "";
                            }
                            markChanged();
                            AudioCacheService.this.broadcastLoaded(filename);
                            loadingFilename = "";
                        }
                    }
                }
            }
            else if ("did.chicapps.beckyg.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("did.chicapps.beckyg.extra.FILENAME");
                if (filename != null && filename.equals(loadingFilename)) {
                    AudioCacheService.this.broadcastCancelled(filename);
                    loadingFilename = "";
                }
            }
            else if ("did.chicapps.beckyg.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("did.chicapps.beckyg.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("did.chicapps.beckyg.extra.MERGE_AND_DELETE", false);
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, filename);
                }
                else {
                    if (filename != null && filename.equals(loadingFilename)) {
                        AudioCacheService.this.broadcastError();
                        loadingFilename = "";
                    }
                }
            }
            else if ("did.chicapps.beckyg.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("did.chicapps.beckyg.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("did.chicapps.beckyg.extra.MERGE_AND_DELETE", false);
                // Errors from merge-mode loads are dropped without a broadcast.
                if (!mergeAndDelete && filename != null && filename.equals(loadingFilename)) {
                    AudioCacheService.this.broadcastError();
                    loadingFilename = "";
                }
            }
        }
    }

    /**
     * Handles results for downloads that were recorded into another cache file. SAVED fires
     * autoplay and broadcasts DOWNLOADED. Every outcome lowers the active count, but only for a
     * uri still pending here.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("did.chicapps.beckyg.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String uri = intent.getStringExtra("did.chicapps.beckyg.extra.KEY");
                if (uri != null && uri.length() > 0) {
                    String toPath = intent.getStringExtra("did.chicapps.beckyg.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("did.chicapps.beckyg.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("did.chicapps.beckyg.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            }
                            catch (PendingIntent.CanceledException e) {
                                // ignore
                            }
                        }
                    }
                    if (isPending(uri)) {
                        removePending(uri);
                        AudioCacheService.this.broadcastDownloaded(uri, toPath);
                        finishDownload();
                    }
                    else {
                        AudioCacheService.this.broadcastDownloaded(uri, toPath);
                    }
                }
            }
            else if ("did.chicapps.beckyg.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("did.chicapps.beckyg.extra.KEY");
                if (uri != null && uri.length() > 0) {
                    if (isPending(uri)) {
                        removePending(uri);
                        finishDownload();
                    }
                }
            }
            else if ("did.chicapps.beckyg.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("did.chicapps.beckyg.extra.KEY");
                if (uri != null && uri.length() > 0) {
                    if (isPending(uri)) {
                        removePending(uri);
                        finishDownload();
                    }
                }
            }
        }
    }

    // Adopts the cache map loaded from filename as the current one, then deletes that file.
    private boolean mergeCache(final String filename) {
        if (filename != null && filename.length() > 0) {
            // The current file itself is never merged. Only a map already registered under the
            // filename can be adopted.
            if (!filename.equals(currentFilename)) {
                AudioCacheMap oldCache = getCacheMap(filename);
                if (oldCache != null) {
                    oldCache.deleteListener = deleteListener;
                    oldCache.statusListener = cacheStatusListener;
                    // The current map is folded into the old one, which then becomes current and
                    // is registered under currentFilename, so the next save writes it under the
                    // current name. If currentFilename is empty, registerCacheMap skips that step.
                    if (oldCache != currentCacheMap) {
                        if (currentCacheMap != null) {
                            oldCache.merge(currentCacheMap);
                        }
                    }
                    currentCacheMap = oldCache;
                    registerCacheMap(currentFilename, currentCacheMap);

                    // getFileStreamPath resolves the name inside the app's private files
                    // directory. The file is deleted in the background, and the result is ignored.
                    File cacheFile = getFileStreamPath(filename);
                    final String cachePath = cacheFile.getAbsolutePath();
                    if (cacheFile.exists()) {
                        FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.Listener() {
                            @Override
                            public void onResult(boolean result) {
                            }
                        });
                        task.execute(cachePath);
                    }
                    // The file is marked not found and its map is dropped from the registry. The
                    // true result makes the caller mark the map changed and broadcast LOADED.
                    markNotFound(this, filename);
                    if (cacheMaps != null) {
                        cacheMaps.remove(filename);
                    }
                    return true;
                }
            }
        }
        return false;
    }

}
