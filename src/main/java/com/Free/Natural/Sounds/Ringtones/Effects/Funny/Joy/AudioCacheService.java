/*
 * Keeps an in-memory map of downloadable audio items and drives a group of helper services around
 * it: FileDownloader fetches files, AudioCacheSaver and AudioCacheLoader write and read whole
 * cache files, and AudioCacheUpdater records downloads into a cache file that is no longer
 * current. Requests come in through onStartCommand actions or bound-client calls, change item
 * status in the map, and start a helper service. The helpers answer with local broadcasts that the
 * four inner receivers turn back into map updates and into this service's own AudioCache
 * broadcasts. A counter of running downloads keeps the service in the foreground, and when it
 * drops to zero any change since the last save is written out. A static filename-to-map registry
 * lets maps be found by cache filename from anywhere in the process.
 */
package com.Free.Natural.Sounds.Ringtones.Effects.Funny.Joy;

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

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheApi {
    /**
     * Prefix for the boolean SharedPreferences keys written by markNotFound, for example filename
     * "old" gives key "notfound_old".
     */
    private static final String NOT_FOUND_PREFIX = "notfound_";
    /**
     * One notification id serves both startForeground and the progress updates in
     * FileDownloaderReceiver, so progress redraws the foreground notification in place instead of
     * adding a second one.
     */
    private static final int NOTIFICATION_DOWNLOAD = R.id.audio_download_notification;
    /**
     * Name of the SharedPreferences file that holds the not-found markers.
     */
    private static final String SHARED_PREFS = "AudioCacheService";
    /**
     * Cache filename that the active cacheMap belongs to. It starts empty, is set by loadCacheMap,
     * and every download intent is tagged with it so the downloader receiver can tell whether a
     * result belongs to the current map.
     */
    String currentFilename;
    /**
     * Assigned in onCreate. Every broadcast helper dereferences it, so none of them may run before
     * onCreate. The listeners built in the constructor only reach it when they are called back
     * later.
     */
    android.support.v4.content.LocalBroadcastManager broadcastManager;
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    /**
     * URIs of downloads this service is waiting on. The set is created on first add and set back
     * to null as soon as it becomes empty, and isQueued treats null as empty.
     */
    private Set<String> pendingUrls;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Filename of a load waiting for the running save to finish. The saver receiver starts the
     * loader for it on SAVED, CANCELLED or ERROR, and startLoader clears it when that file starts
     * loading by another route.
     */
    private String queuedFilename;
    /**
     * Filename of the save in flight, or empty. startSaver will not start a second save of the
     * same name, and the saver receiver ignores broadcasts for any other name.
     */
    private String savingFilename;
    /**
     * Filename of the load in flight, or empty. It plays the same duplicate-guard and matching
     * role for the loader that savingFilename plays for the saver.
     */
    private String loadingFilename;
    /**
     * Stamped on every status change and after a load or merge. hasChangedSinceSave compares it
     * with lastSaveTime, so a change at 1000 after a save at 900 counts as unsaved.
     */
    private long lastChangeTime;
    private AudioCacheMap cacheMap;
    private AudioCacheMap.DeleteListener mapListener;
    private StatusListener statusListener;
    /**
     * Stamped when the saver reports SAVED, not when the save starts. A save that is cancelled or
     * fails leaves it unchanged, so the changes still count as unsaved.
     */
    private long lastSaveTime;
    private StatusListener listener;
    /**
     * Number of foreground requests still outstanding. Each startForegroundNotification call adds
     * one, and each finished, cancelled or failed queued download takes one away. The value is
     * clamped at zero, and the service leaves the foreground when it reaches zero.
     */
    private int foregroundCount;
    /**
     * Process-wide registry of maps keyed by cache filename, created on the first putCacheMap. It
     * is static, so it outlives any one service instance, and it is a ConcurrentHashMap, so other
     * threads can read it.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Runs before onCreate, so it only builds objects. Anything that needs the Context or
     * broadcastManager sits inside listener callbacks that run later.
     */
    public AudioCacheService() {
        super();
        this.currentFilename = "";
        this.queuedFilename = "";

        // Turns a delete reported by the map into a DELETED broadcast on success. On failure it
        // sends an ERROR broadcast carrying a formatted message that names the path.
        mapListener = new AudioCacheMap.DeleteListener() {
            @Override
            public final void onDeleted(String fromUri, String toPath, boolean success) {
                if (success) {
                    broadcastDeleted(fromUri, toPath);
                } else {
                    broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, toPath));
                }
            }
        };

        // statusListener is still null at this point because it is assigned just below. onCreate
        // attaches it to this map.
        cacheMap = new AudioCacheMap(getDefaultCacheSize(), mapListener);

        // Shared by every map this service adopts. Each status change stamps lastChangeTime so the
        // next saveIfChanged writes it, broadcasts STATUS_CHANGE with the status name and the URI,
        // and then forwards the change to listener if one is set.
        statusListener = new StatusListener() {
            @Override
            public final void onStatusChanged(String fromUri, CacheItem.Status status) {
                lastChangeTime = System.currentTimeMillis();

                Intent intent = new Intent();
                intent.setAction("com.Free.Natural.Sounds.Ringtones.Effects.Funny.Joy.AudioCache.broadcast.STATUS_CHANGE");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.Free.Natural.Sounds.Ringtones.Effects.Funny.Joy.extra.STATUS", status.name());
                intent.putExtra("com.Free.Natural.Sounds.Ringtones.Effects.Funny.Joy.extra.FILE", fromUri);
                broadcastManager.sendBroadcast(intent);
                if (listener != null) {
                    listener.onStatusChanged(fromUri, status);
                }
            }
        };
    }

    /**
     * Size argument passed to every AudioCacheMap this service creates, so all of them start with
     * the same setting.
     */
    static int getDefaultCacheSize() {
        return 1024;
    }

    /**
     * The increment must come before startForeground. Every call needs a matching decrement,
     * either in download() when nothing was queued or in a receiver when the queued download ends,
     * or the service never leaves the foreground.
     */
    private void startForegroundNotification(Notification notification) {
        foregroundCount++;
        startForeground(NOTIFICATION_DOWNLOAD, notification);
    }

    /**
     * A null or empty filename is ignored. A null map removes the entry for that filename instead
     * of storing null, because ConcurrentHashMap rejects null values.
     */
    public static void putCacheMap(String filename, AudioCacheMap cacheMap) {
        if (filename != null && filename.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
            }
            if (cacheMaps != null) {
                if (cacheMap != null) {
                    cacheMaps.put(filename, cacheMap);
                } else {
                    cacheMaps.remove(filename);
                }
            }
        }
    }

    /**
     * Records in SharedPreferences that the named cache file should be treated as not found.
     * apply() writes in the background, and a null or empty filename writes nothing.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS, MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean(NOT_FOUND_PREFIX + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * The saver intent carries only the filename, so the map is registered in cacheMaps under that
     * name before the saver starts. A request for the name already being saved is dropped, and a
     * different name is started even while another save is running. The saver is started as a
     * foreground service.
     */
    private void startSaver(String filename, AudioCacheMap cache) {
        if (filename != null && filename.length() > 0 && cache != null) {
            if (!filename.equals(savingFilename)) {
                Intent intent = new Intent(this, AudioCacheSaver.class);
                putCacheMap(filename, cache);
                intent.putExtra("com.Free.Natural.Sounds.Ringtones.Effects.Funny.Joy.extra.FILENAME", filename);
                savingFilename = filename;
                android.support.v4.content.ContextCompat.startForegroundService(this, intent);
            }
        }
    }

    /**
     * Returns null for a null or empty filename, before any map has been registered, or when none
     * is registered under the name.
     */
    public static AudioCacheMap getCacheMap(String filename) {
        AudioCacheMap result = null;
        if (filename != null && filename.length() > 0 && cacheMaps != null) {
            result = cacheMaps.get(filename);
        }
        return result;
    }

    /**
     * Starts a save of the current map under currentFilename only when a status change is newer
     * than the last completed save.
     */
    private void saveIfChanged() {
        if (hasChangedSinceSave()) {
            startSaver(currentFilename, cacheMap);
        }
    }

    /**
     * Sent by download() when the file is already on disk and no download is needed.
     */
    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.Free.Natural.Sounds.Ringtones.Effects.Funny.Joy.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.Free.Natural.Sounds.Ringtones.Effects.Funny.Joy.extra.FROM_URI", fromUri);
        intent.putExtra("com.Free.Natural.Sounds.Ringtones.Effects.Funny.Joy.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    private boolean hasChangedSinceSave() {
        return (lastChangeTime > lastSaveTime);
    }

    /**
     * Built once and reused. setContentText and setProgress change this shared builder, so values
     * from the last progress update stay on it until the next call overwrites them, which is why
     * download() resets the text to "". The channel id matches the one created in onCreate.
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
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * ArraySet ignores duplicates, so adding a URI that is already pending is harmless.
     */
    private void addPendingUrl(String fromUri) {
        if (pendingUrls == null) {
            pendingUrls = new android.support.v4.util.ArraySet<String>();
        }
        pendingUrls.add(fromUri);
    }

    /**
     * Saves the current map under the given name even when that name is not currentFilename. An
     * empty or null name does nothing.
     */
    final void saveCache(String filename) {
        startSaver(filename, cacheMap);
    }

    /**
     * Each of these delegates is a no-op once onDestroy has cleared cacheMap.
     */
    public final void updateProgress(String fromUri, int progress) {
        if (cacheMap != null) {
            cacheMap.setProgress(fromUri, progress);
        }
    }

    public final void updateStatusWithProgress(String fromUri, int progress, CacheItem.Status status) {
        if (cacheMap != null) {
            cacheMap.setProgressWithStatus(fromUri, progress, status);
        }
    }

    public final void setStatus(String fromUri, CacheItem.Status status) {
        if (cacheMap != null) {
            cacheMap.setStatus(fromUri, status);
        }
    }

    /**
     * Used both for downloads into the current map and for downloads recorded into another cache
     * file by the updater.
     */
    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.Free.Natural.Sounds.Ringtones.Effects.Funny.Joy.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.Free.Natural.Sounds.Ringtones.Effects.Funny.Joy.extra.FROM_URI", fromUri);
        intent.putExtra("com.Free.Natural.Sounds.Ringtones.Effects.Funny.Joy.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * If no map is registered under the filename, a fresh empty map becomes current, is
     * registered, and the loader is started for that name. Otherwise the registered map is adopted
     * and gets this service's listeners. When permanent is true and it differs from the current
     * map, it first merges the current map in through mergeFrom. For example, with current map A
     * and registered map B, B.mergeFrom(A) runs and then B becomes current. The first branch
     * replaces the current map without merging.
     */
    final void loadCacheMap(String filename, boolean permanent) {
        AudioCacheMap otherCache = getCacheMap(filename);
        if (otherCache == null) {
            cacheMap = new AudioCacheMap(getDefaultCacheSize(), mapListener);
            cacheMap.statusListener = statusListener;
            putCacheMap(filename, cacheMap);
            startLoader(filename);
        } else {
            otherCache.deleteListener = mapListener;
            otherCache.statusListener = statusListener;
            if (permanent) {
                if (cacheMap != null) {
                    if (otherCache != cacheMap) {
                        otherCache.mergeFrom(cacheMap);
                    }
                }
            }
            cacheMap = otherCache;
        }
        // Set in both branches, so later downloads are tagged with the new cache filename even
        // while its loader is still running.
        currentFilename = filename;
    }

    /**
     * Returns true without doing anything when the URI is already pending. Otherwise it returns
     * true only when the file is already on disk or a download was started, and false for a null
     * or empty URI, no network, or no map. The foreground is entered first and undone at the end
     * unless the URI ended up pending.
     */
    public final boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        boolean result = true;
        boolean gotIt = false;
        if (!isQueued(fromUri)) {
            // The service enters the foreground and foregroundCount goes up before any of the
            // checks below. If no download is queued, both are undone at the end.
            startForegroundNotification(getNotificationBuilder().setContentText("").build());
            if (cacheMap != null) {
                if (fromUri != null && fromUri.length() > 0) {
                    // With overwrite true this shortcut is skipped and the file is downloaded
                    // again. It is also skipped when the map says the item is cached but its file
                    // is gone from disk.
                    if (!overwrite && cacheMap.isCached(fromUri)) {
                        String toPath = cacheMap.getCachePath(fromUri);
                        if (new File(toPath).exists()) {
                            cacheMap.setStatus(fromUri, CacheItem.Status.READY);
                            broadcastAlreadyInCache(fromUri, toPath);
                            gotIt = true;
                        }
                    }
                    if (!gotIt) {
                        if (NetworkChecker.isAvailable()) {
                            gotIt = true;
                            // QUEUED is set before the path is created, so listeners learn of the
                            // request even before the downloader reports DOWNLOADING.
                            cacheMap.setStatus(fromUri, CacheItem.Status.QUEUED);
                            File dir = new File(cacheMap.getDirectory());
                            // Creates the cache directory so the downloader has somewhere to
                            // write. The result is ignored, since an existing directory is fine.
                            dir.mkdirs();
                            String toPath = cacheMap.createCachePath(fromUri);
                            cacheMap.setCachePath(fromUri, toPath);
                            Intent intent = new Intent(this, FileDownloader.class);
                            intent.putExtra("com.Free.Natural.Sounds.Ringtones.Effects.Funny.Joy.extra.FROM_URI", fromUri);
                            // The path is read back from the map after setCachePath, so the
                            // downloader gets whatever value the map stored.
                            intent.putExtra("com.Free.Natural.Sounds.Ringtones.Effects.Funny.Joy.extra.TO_PATH", cacheMap.getCachePath(fromUri));
                            intent.putExtra("com.Free.Natural.Sounds.Ringtones.Effects.Funny.Joy.extra.ACCEPT_HEADER", "audio/*");
                            intent.putExtra("com.Free.Natural.Sounds.Ringtones.Effects.Funny.Joy.extra.AUTOPLAY", autoplay);
                            // Tags the request with the cache it was made for. If the user
                            // switches cache files before it finishes, FileDownloaderReceiver sees
                            // a mismatch and hands the result to AudioCacheUpdater.
                            intent.putExtra("com.Free.Natural.Sounds.Ringtones.Effects.Funny.Joy.extra.AUDIO_CACHE_FILENAME", currentFilename);
                            intent.putExtra("com.Free.Natural.Sounds.Ringtones.Effects.Funny.Joy.extra.TIMESTAMP", System.currentTimeMillis());
                            if (autoplayIntent != null) {
                                intent.putExtra("com.Free.Natural.Sounds.Ringtones.Effects.Funny.Joy.extra.AUTOPLAY_INTENT", autoplayIntent);
                            }
                            // The overwrite argument only controls the already-cached shortcut
                            // above. The downloader always receives false here.
                            intent.putExtra("com.Free.Natural.Sounds.Ringtones.Effects.Funny.Joy.extra.OVERWRITE", false);
                            ArrayList<String> mimeTypeList = new ArrayList<>();
                            mimeTypeList.add("text/html");
                            intent.putStringArrayListExtra("com.Free.Natural.Sounds.Ringtones.Effects.Funny.Joy.extra.UNACCEPTABLE_MIME_TYPES", mimeTypeList);
                            startService(intent);
                            // Adding the URI to pendingUrls is what keeps the foreground count
                            // raised past the check below. The receivers lower it when this URI
                            // finishes.
                            addPendingUrl(fromUri);
                        }
                    }
                }
            }
            result = gotIt;
            // Checked again because only a download started above leaves the URI pending. In the
            // cached, no-network and empty-URI cases the increment from
            // startForegroundNotification is undone here, and the foreground is dropped if nothing
            // else holds it.
            if (!isQueued(fromUri)) {
                foregroundCount--;
                if (foregroundCount <= 0) {
                    foregroundCount = 0;
                    stopForeground(true);
                }
            }
        }
        return result;
    }

    /**
     * Returns "" rather than null when the service has no map.
     */
    public final String getCacheDirectory() {
        String result = "";
        if (cacheMap != null) {
            result = cacheMap.getDirectory();
        }
        return result;
    }

    /**
     * A name that is already loading is ignored. Clearing queuedFilename when it names this file
     * stops the saver receiver from starting the same load a second time. The loader is started
     * with plain startService, not as a foreground service.
     */
    final void startLoader(String filename) {
        if (filename != null && filename.length() > 0) {
            if (!filename.equals(loadingFilename)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.Free.Natural.Sounds.Ringtones.Effects.Funny.Joy.extra.FILENAME", filename);
                loadingFilename = filename;
                startService(intent);
                if (filename.equals(queuedFilename)) {
                    queuedFilename = "";
                }
            }
        }
    }

    /**
     * Sent from the map's delete listener and from deleteFile's completion callback.
     */
    final void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.Free.Natural.Sounds.Ringtones.Effects.Funny.Joy.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.Free.Natural.Sounds.Ringtones.Effects.Funny.Joy.extra.FROM_URI", fromUri);
        intent.putExtra("com.Free.Natural.Sounds.Ringtones.Effects.Funny.Joy.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Changes only the cached flag. Status, path and the file on disk are left as they are.
     */
    public final void setItemFlag(String fromUri, boolean value) {
        if (cacheMap != null) {
            cacheMap.setCached(fromUri, value);
        }
    }

    /**
     * FILE is sent as "", so receivers cannot link this error to a particular item.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.Free.Natural.Sounds.Ringtones.Effects.Funny.Joy.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.Free.Natural.Sounds.Ringtones.Effects.Funny.Joy.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Shares the ERROR action with broadcastError but also carries the message and the item URI.
     */
    final void broadcastErrorMessage(String fromUri, String message) {
        Intent intent = new Intent();
        intent.setAction("com.Free.Natural.Sounds.Ringtones.Effects.Funny.Joy.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.Free.Natural.Sounds.Ringtones.Effects.Funny.Joy.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.Free.Natural.Sounds.Ringtones.Effects.Funny.Joy.extra.FILE", fromUri);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Safe to call with a null URI or before any URI has been queued.
     */
    final boolean isQueued(String fromUri) {
        return pendingUrls != null && fromUri != null && pendingUrls.contains(fromUri);
    }

    /**
     * Plain download with no overwrite and no autoplay. Its return value has the same meaning as
     * download().
     */
    public final boolean downloadFile(String fromUri) {
        return download(fromUri, false, false, null);
    }

    /**
     * Returns true as soon as a cached item is found, even if its path turns out to be empty and
     * nothing is deleted. It returns false with no network, no map, an empty URI, or an item that
     * is not cached. A cached item whose file is already gone from disk has its flags reset right
     * away without a delete task.
     */
    public final boolean deleteFile(String fromUri) {
        boolean result = false;
        if (cacheMap != null) {
            if (fromUri != null && fromUri.length() > 0) {
                if (NetworkChecker.isAvailable()) {
                    if (cacheMap.isCached(fromUri)) {
                        result = true;
                        String path = cacheMap.getCachePath(fromUri);
                        if (path != null && path.length() > 0) {
                            if (new File(path).exists()) {
                                // The callback reads the cacheMap field when it runs, so it
                                // updates whichever map is current when the delete completes, if
                                // the service has not been destroyed by then.
                                FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                    @Override
                                    public final void onComplete(boolean success) {
                                        if (success) {
                                            if (cacheMap != null) {
                                                cacheMap.setCached(fromUri, false);
                                                // After deletion the item is marked READY and not
                                                // cached, the same as the branch where the file was
                                                // already missing.
                                                cacheMap.setStatus(fromUri, CacheItem.Status.READY);
                                            }
                                            broadcastDeleted(fromUri, path);
                                        } else {
                                            broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
                                        }
                                    }
                                });
                                // The delete runs through FileDeleteTask, so this method returns
                                // before the file is gone. The broadcast comes from the callback.
                                task.execute(new String[]{path});
                            } else {
                                cacheMap.setCached(fromUri, false);
                                cacheMap.setStatus(fromUri, CacheItem.Status.READY);
                            }
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * Returns a CacheItem.empty() placeholder rather than null when the service has no map.
     */
    public final CacheItem getItem(String fromUri) {
        CacheItem result;
        if (cacheMap != null) {
            result = cacheMap.getItem(fromUri);
        } else {
            result = CacheItem.empty();
        }
        return result;
    }

    public final boolean hasItem(String fromUri) {
        boolean result = false;
        if (cacheMap != null) {
            result = cacheMap.contains(fromUri);
        }
        return result;
    }

    public final boolean isCached(String fromUri) {
        boolean result = false;
        if (cacheMap != null) {
            result = cacheMap.isCached(fromUri);
        }
        return result;
    }

    public final String getCachePath(String fromUri) {
        String result = "";
        if (cacheMap != null) {
            result = cacheMap.getCachePath(fromUri);
        }
        return result;
    }

    public final String getItemName(String fromUri) {
        String result = "";
        if (cacheMap != null) {
            result = cacheMap.getItemName(fromUri);
        }
        return result;
    }

    /**
     * Sent after a normal load is applied and after a merge-and-delete load has been merged.
     */
    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.Free.Natural.Sounds.Ringtones.Effects.Funny.Joy.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.Free.Natural.Sounds.Ringtones.Effects.Funny.Joy.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.Free.Natural.Sounds.Ringtones.Effects.Funny.Joy.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.Free.Natural.Sounds.Ringtones.Effects.Funny.Joy.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Each bind returns a new ServiceBinder that wraps this service, so bound clients can call the
     * public methods directly.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioCacheService>(this);
    }

    /**
     * Must finish before any broadcast helper runs, because it sets broadcastManager. Each
     * receiver is registered only if its field is still null, and onDestroy clears them, so a
     * recreated service registers them again.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Notification channels only exist from Android O on. The channel is low importance with
        // no badge, lights or vibration, and is hidden on the lock screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String name = getString(R.string.audio_manager_notification_channel);
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel channel = new NotificationChannel("audio_cache", name, importance);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // Replaces the map when it was cleared by onDestroy or is the shared EMPTY instance, so
        // status changes are never written into EMPTY.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(getDefaultCacheSize(), mapListener);
        }
        // The constructor built its map before statusListener existed, so the listener is attached
        // here.
        cacheMap.statusListener = statusListener;
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.Free.Natural.Sounds.Ringtones.Effects.Funny.Joy.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.Free.Natural.Sounds.Ringtones.Effects.Funny.Joy.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.Free.Natural.Sounds.Ringtones.Effects.Funny.Joy.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.Free.Natural.Sounds.Ringtones.Effects.Funny.Joy.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.Free.Natural.Sounds.Ringtones.Effects.Funny.Joy.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            broadcastManager.registerReceiver(downloaderReceiver, filter);
        }
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.Free.Natural.Sounds.Ringtones.Effects.Funny.Joy.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.Free.Natural.Sounds.Ringtones.Effects.Funny.Joy.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.Free.Natural.Sounds.Ringtones.Effects.Funny.Joy.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            broadcastManager.registerReceiver(saverReceiver, filter);
            // Resets the save guard whenever the receiver is registered, so a save left unfinished
            // by an earlier instance cannot block a new one.
            savingFilename = "";
        }
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.Free.Natural.Sounds.Ringtones.Effects.Funny.Joy.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.Free.Natural.Sounds.Ringtones.Effects.Funny.Joy.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.Free.Natural.Sounds.Ringtones.Effects.Funny.Joy.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.Free.Natural.Sounds.Ringtones.Effects.Funny.Joy.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            broadcastManager.registerReceiver(loaderReceiver, filter);
            // Resets the load guard for the same reason.
            loadingFilename = "";
        }
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.Free.Natural.Sounds.Ringtones.Effects.Funny.Joy.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.Free.Natural.Sounds.Ringtones.Effects.Funny.Joy.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.Free.Natural.Sounds.Ringtones.Effects.Funny.Joy.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            broadcastManager.registerReceiver(updaterReceiver, filter);
        }
    }

    /**
     * Receivers are unregistered first, so no broadcast can touch cacheMap after it is cleared
     * below.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // Clearing savingFilename before saveIfChanged stops startSaver from dropping this
            // last save as a duplicate of an earlier one.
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
        // Starts the final save while cacheMap is still set. The SAVED broadcast will not come
        // back here because the saver receiver is already gone.
        saveIfChanged();
        if (cacheMap != null) {
            // The map may stay reachable through cacheMaps after this service is gone, so its
            // listeners are detached to stop callbacks into a destroyed service.
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    /**
     * Only calls through to the superclass. No cache memory is freed here.
     */
    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Dispatches on the intent action. START does no work beyond starting the service, and
     * SET_ITEM is accepted but does nothing. SAVE_CACHE and LOAD_CACHE fall back to
     * currentFilename when no FILENAME extra is given. START_NOT_STICKY means the system will not
     * recreate the service after killing it unless start requests are still pending.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        String filename = "";
        if (!action.equals("com.Free.Natural.Sounds.Ringtones.Effects.Funny.Joy.AudioCache.action.START")) {
            if (action.equals("com.Free.Natural.Sounds.Ringtones.Effects.Funny.Joy.AudioCache.action.SAVE_CACHE")) {
                filename = intent.getStringExtra("com.Free.Natural.Sounds.Ringtones.Effects.Funny.Joy.extra.FILENAME");
                if (filename == null || filename.length() == 0) {
                    if (currentFilename != null && currentFilename.length() > 0) {
                        filename = currentFilename;
                    }
                }
                // With ONLY_IF_CHANGED true the save is skipped when nothing changed since the
                // last completed save. Without it the save always starts, subject to startSaver's
                // duplicate-name guard.
                boolean onlyIfChanged = intent.getBooleanExtra("com.Free.Natural.Sounds.Ringtones.Effects.Funny.Joy.extra.ONLY_IF_CHANGED", false);
                if (!onlyIfChanged) {
                    saveCache(filename);
                } else {
                    if (hasChangedSinceSave()) {
                        saveCache(filename);
                    }
                }
            } else if (action.equals("com.Free.Natural.Sounds.Ringtones.Effects.Funny.Joy.AudioCache.action.LOAD_CACHE")) {
                filename = intent.getStringExtra("com.Free.Natural.Sounds.Ringtones.Effects.Funny.Joy.extra.FILENAME");
                if (filename == null || filename.length() == 0) {
                    if (currentFilename != null && currentFilename.length() > 0) {
                        filename = currentFilename;
                    }
                }
                // If there is no FILENAME extra and currentFilename is empty, filename stays ""
                // and startLoader does nothing.
                startLoader(filename);
            } else if (action.equals("com.Free.Natural.Sounds.Ringtones.Effects.Funny.Joy.AudioCache.action.SET_ITEM")) {
                // no action taken
            } else if (action.equals("com.Free.Natural.Sounds.Ringtones.Effects.Funny.Joy.AudioCache.action.DOWNLOAD")) {
                String fromUri = intent.getStringExtra("com.Free.Natural.Sounds.Ringtones.Effects.Funny.Joy.extra.FROM_URI");
                boolean overwrite = intent.getBooleanExtra("com.Free.Natural.Sounds.Ringtones.Effects.Funny.Joy.extra.OVERWRITE", false);
                boolean autoplay = intent.getBooleanExtra("com.Free.Natural.Sounds.Ringtones.Effects.Funny.Joy.extra.AUTOPLAY", false);
                PendingIntent autoplayIntent = intent.getParcelableExtra("com.Free.Natural.Sounds.Ringtones.Effects.Funny.Joy.extra.AUTOPLAY_INTENT");
                // The result is discarded. Callers of this action learn the outcome only through
                // the broadcasts.
                download(fromUri, overwrite, autoplay, autoplayIntent);
            } else if (action.equals("com.Free.Natural.Sounds.Ringtones.Effects.Funny.Joy.AudioCache.action.DELETE")) {
                String fromUri = intent.getStringExtra("com.Free.Natural.Sounds.Ringtones.Effects.Funny.Joy.extra.FROM_URI");
                deleteFile(fromUri);
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

    /**
     * Returning true makes the system call onRebind, not onBind, when clients bind again later.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * Handles the five FileDownloader broadcasts. Each branch acts only on a non-empty URI that
     * either was tagged with the current cache filename or is present in the current map.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        public FileDownloaderReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String audioCacheFilename = intent.getStringExtra("com.Free.Natural.Sounds.Ringtones.Effects.Funny.Joy.extra.AUDIO_CACHE_FILENAME");
            // For example, a download tagged "a" while currentFilename is "a" gives true. After a
            // switch to "b" it gives false, and the result is handled here only if b's map also
            // contains the URI.
            boolean usingCurrentCache = (audioCacheFilename != null && audioCacheFilename.equals(currentFilename));
            if ("com.Free.Natural.Sounds.Ringtones.Effects.Funny.Joy.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.Free.Natural.Sounds.Ringtones.Effects.Funny.Joy.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (usingCurrentCache || cacheMap.contains(fromUri)) {
                        String toPath = intent.getStringExtra("com.Free.Natural.Sounds.Ringtones.Effects.Funny.Joy.extra.TO_PATH");
                        cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
                        // Re-adding is a no-op when download() already added the URI. It also
                        // marks downloads this instance did not start as pending, so their end is
                        // counted. The count is clamped at zero if that decrement has no matching
                        // increment.
                        addPendingUrl(fromUri);
                        Intent downloadingIntent = new Intent();
                        downloadingIntent.setAction("com.Free.Natural.Sounds.Ringtones.Effects.Funny.Joy.AudioCache.broadcast.DOWNLOADING");
                        downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        downloadingIntent.putExtra("com.Free.Natural.Sounds.Ringtones.Effects.Funny.Joy.extra.FROM_URI", fromUri);
                        downloadingIntent.putExtra("com.Free.Natural.Sounds.Ringtones.Effects.Funny.Joy.extra.TO_PATH", toPath);
                        broadcastManager.sendBroadcast(downloadingIntent);
                    }
                }
            }
            if ("com.Free.Natural.Sounds.Ringtones.Effects.Funny.Joy.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.Free.Natural.Sounds.Ringtones.Effects.Funny.Joy.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (usingCurrentCache || cacheMap.contains(fromUri)) {
                        String toPath = intent.getStringExtra("com.Free.Natural.Sounds.Ringtones.Effects.Funny.Joy.extra.TO_PATH");
                        // The cached flag is set before status DOWNLOADED, so a listener reacting
                        // to the status change already sees the item as cached.
                        cacheMap.setCached(fromUri, true);
                        cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra("com.Free.Natural.Sounds.Ringtones.Effects.Funny.Joy.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.Free.Natural.Sounds.Ringtones.Effects.Funny.Joy.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    // A cancelled PendingIntent is ignored, and the rest of the
                                    // bookkeeping still runs.
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }
                        // Computed before the URI is removed below, because isQueued would be
                        // false afterwards.
                        boolean causedForeground = (usingCurrentCache || isQueued(fromUri));
                        if (pendingUrls != null) {
                            pendingUrls.remove(fromUri);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        broadcastDownloaded(fromUri, toPath);
                        // leave the foreground once no download is running any more
                        if (causedForeground) {
                            foregroundCount--;
                            if (foregroundCount <= 0) {
                                foregroundCount = 0;
                                // Saving before leaving the foreground writes out the whole batch
                                // of status changes once the last running download has ended.
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // the download belongs to another cache file: let the updater record it there
                    if (!usingCurrentCache) {
                        String toPath = intent.getStringExtra("com.Free.Natural.Sounds.Ringtones.Effects.Funny.Joy.extra.TO_PATH");
                        if (audioCacheFilename != null && audioCacheFilename.length() > 0
                                && toPath != null && toPath.length() > 0) {
                            // Copies every downloader extra, such as AUTOPLAY and AUTOPLAY_INTENT,
                            // then adds the target cache filename, KEY and PATH. When the current
                            // map also contains the URI, the branch above has already updated it
                            // as well.
                            Intent updaterIntent = new Intent("com.Free.Natural.Sounds.Ringtones.Effects.Funny.Joy.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                updaterIntent.putExtras(intent.getExtras());
                            }
                            updaterIntent.putExtra("com.Free.Natural.Sounds.Ringtones.Effects.Funny.Joy.extra.AUDIO_CACHE_FILENAME", audioCacheFilename);
                            updaterIntent.putExtra("com.Free.Natural.Sounds.Ringtones.Effects.Funny.Joy.extra.KEY", fromUri);
                            updaterIntent.putExtra("com.Free.Natural.Sounds.Ringtones.Effects.Funny.Joy.extra.PATH", toPath);
                            android.support.v4.content.ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            }
            if ("com.Free.Natural.Sounds.Ringtones.Effects.Funny.Joy.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.Free.Natural.Sounds.Ringtones.Effects.Funny.Joy.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (usingCurrentCache || cacheMap.contains(fromUri)) {
                        long progress = intent.getLongExtra("com.Free.Natural.Sounds.Ringtones.Effects.Funny.Joy.extra.PROGRESS_BYTES", 0);
                        long max = intent.getLongExtra("com.Free.Natural.Sounds.Ringtones.Effects.Funny.Joy.extra.TOTAL_BYTES", 0);
                        String toPath = intent.getStringExtra("com.Free.Natural.Sounds.Ringtones.Effects.Funny.Joy.extra.TO_PATH");
                        // Shows only the last path segment, for example "/data/cache/song.mp3"
                        // becomes "song.mp3". A backslash is tried when there is no slash, and the
                        // full path is kept when neither occurs.
                        String filename = "";
                        if (toPath != null) {
                            filename = toPath;
                            int index = toPath.lastIndexOf('/');
                            if (index < 0) {
                                index = toPath.lastIndexOf('\\');
                            }
                            if (index >= 0) {
                                filename = toPath.substring(index + 1);
                            }
                        }
                        Notification notification = getNotificationBuilder()
                                .setContentText(filename)
                                .setProgress((int) max, (int) progress, false)
                                .build();
                        // The same id as startForeground, so this updates the ongoing notification
                        // rather than posting a new one.
                        notificationManager.notify(NOTIFICATION_DOWNLOAD, notification);
                    }
                }
            }
            // Marks the item CANCELLED and runs the same pending and foreground bookkeeping as a
            // finished download, including the save when the count reaches zero.
            if ("com.Free.Natural.Sounds.Ringtones.Effects.Funny.Joy.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.Free.Natural.Sounds.Ringtones.Effects.Funny.Joy.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (usingCurrentCache || cacheMap.contains(fromUri)) {
                        cacheMap.setStatus(fromUri, CacheItem.Status.CANCELLED);
                        boolean causedForeground = (usingCurrentCache || isQueued(fromUri));
                        if (pendingUrls != null) {
                            pendingUrls.remove(fromUri);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        if (causedForeground) {
                            foregroundCount--;
                            if (foregroundCount <= 0) {
                                foregroundCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
            // Marks the item ERROR and reports it, then runs the same end-of-download bookkeeping
            // as the other terminal actions.
            if ("com.Free.Natural.Sounds.Ringtones.Effects.Funny.Joy.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.Free.Natural.Sounds.Ringtones.Effects.Funny.Joy.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (usingCurrentCache || cacheMap.contains(fromUri)) {
                        cacheMap.setStatus(fromUri, CacheItem.Status.ERROR);
                        String message = intent.getStringExtra("com.Free.Natural.Sounds.Ringtones.Effects.Funny.Joy.extra.ERROR_MESSAGE");
                        if (message != null && message.length() > 0) {
                            // The error text from the downloader is sent in the ERROR_MESSAGE
                            // extra. If there is no text, the generic error broadcast is sent
                            // instead.
                            broadcastErrorMessage(fromUri, message);
                        } else {
                            broadcastError();
                        }
                        boolean causedForeground = (usingCurrentCache || isQueued(fromUri));
                        if (pendingUrls != null) {
                            pendingUrls.remove(fromUri);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        if (causedForeground) {
                            foregroundCount--;
                            if (foregroundCount <= 0) {
                                foregroundCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }

    }

    /**
     * Acts only on broadcasts whose filename matches savingFilename, so replies from older saves
     * are ignored. Every matching outcome clears savingFilename so a new save can start, and then
     * starts any load that was queued behind it.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        public AudioCacheSaverReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.Free.Natural.Sounds.Ringtones.Effects.Funny.Joy.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.Free.Natural.Sounds.Ringtones.Effects.Funny.Joy.extra.FILENAME");
                if (filename != null) {
                    if (filename.equals(savingFilename)) {
                        // Stamped at completion, which makes hasChangedSinceSave false until the
                        // next status change.
                        lastSaveTime = System.currentTimeMillis();
                        Intent savedIntent = new Intent();
                        savedIntent.setAction("com.Free.Natural.Sounds.Ringtones.Effects.Funny.Joy.AudioCache.broadcast.SAVED");
                        savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        savedIntent.putExtra("com.Free.Natural.Sounds.Ringtones.Effects.Funny.Joy.extra.FILENAME", filename);
                        broadcastManager.sendBroadcast(savedIntent);
                        // Cleared before the queued load is started, so the guard is free again
                        // whatever startLoader does.
                        savingFilename = "";
                        if (queuedFilename != null && queuedFilename.length() > 0) {
                            startLoader(queuedFilename);
                            queuedFilename = "";
                        }
                    }
                }
            }

            // A cancel only reports and clears the guard. lastSaveTime is not touched, so the
            // changes still count as unsaved for the next saveIfChanged.
            if ("com.Free.Natural.Sounds.Ringtones.Effects.Funny.Joy.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.Free.Natural.Sounds.Ringtones.Effects.Funny.Joy.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);
                    savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        startLoader(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }

            // A failed save sends the generic error, which carries no filename, and then clears
            // the guard and starts any queued load.
            if ("com.Free.Natural.Sounds.Ringtones.Effects.Funny.Joy.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.Free.Natural.Sounds.Ringtones.Effects.Funny.Joy.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastError();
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
     * Handles the four loader broadcasts. MERGE_AND_DELETE selects between absorbing another cache
     * file and applying a normal load of the current file.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        public AudioCacheLoaderReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.Free.Natural.Sounds.Ringtones.Effects.Funny.Joy.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.Free.Natural.Sounds.Ringtones.Effects.Funny.Joy.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    // Merge path, for example current "main" and loaded "old": old.mergeFrom(main)
                    // runs, the old map becomes current and is registered as "main", the file
                    // "old" is deleted from internal storage, its not-found marker is written, and
                    // "old" is removed from cacheMaps. Nothing happens when the loaded name equals
                    // currentFilename or no map is registered under it.
                    boolean mergeAndDelete = intent.getBooleanExtra("com.Free.Natural.Sounds.Ringtones.Effects.Funny.Joy.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        // merge the loaded cache into the current one, then drop its file
                        boolean wasDeleted = false;
                        if (filename != null && filename.length() > 0) {
                            if (!filename.equals(currentFilename)) {
                                AudioCacheMap otherCache = getCacheMap(filename);
                                if (otherCache != null) {
                                    otherCache.deleteListener = mapListener;
                                    otherCache.statusListener = statusListener;
                                    if (otherCache != cacheMap) {
                                        if (cacheMap != null) {
                                            otherCache.mergeFrom(cacheMap);
                                        }
                                    }
                                    cacheMap = otherCache;
                                    putCacheMap(currentFilename, cacheMap);
                                    File file = getFileStreamPath(filename);
                                    String fileString = file.getAbsolutePath();
                                    if (file.exists()) {
                                        // The delete result is not used. The merge counts as done
                                        // whether or not the file is removed.
                                        FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                            @Override
                                            public final void onComplete(boolean success) {
                                            }
                                        });
                                        task.execute(new String[]{fileString});
                                    }
                                    // Written whether or not the file existed, so the not-found
                                    // marker is set once the merge has happened.
                                    markNotFound(AudioCacheService.this, filename);
                                    if (filename != null && filename.length() > 0) {
                                        if (cacheMaps != null) {
                                            cacheMaps.remove(filename);
                                        }
                                    }
                                    wasDeleted = true;
                                }
                            }
                        }
                        // Stamped only when a merge happened, so the next saveIfChanged writes the
                        // merged map under currentFilename.
                        if (wasDeleted) {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else {
                        // A load that finishes after the user switched to another cache file is
                        // not applied, but it no longer blocks a later load of that file.
                        if (filename.equals(currentFilename)) {
                            // permanent is true, so if the map registered under this name is a
                            // different object, the current map is merged into it before it
                            // becomes current.
                            loadCacheMap(filename, true);
                            if (filename.equals(queuedFilename)) {
                                queuedFilename = "";
                            }
                            // Stamped so that the next saveIfChanged writes out the map that was
                            // just loaded and merged.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                        // Cleared even when the load is not applied, so a later startLoader for
                        // this filename is not dropped as a duplicate.
                        loadingFilename = "";
                    }
                }

            }

            // Only a cancel for the load in flight is reported. Replies for other names are
            // ignored.
            if ("com.Free.Natural.Sounds.Ringtones.Effects.Funny.Joy.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.Free.Natural.Sounds.Ringtones.Effects.Funny.Joy.extra.FILENAME");
                if (filename != null) {
                    if (filename.equals(loadingFilename)) {
                        broadcastCancelled(filename);
                        loadingFilename = "";
                    }
                }
            }

            // In merge mode a missing file only gets its not-found marker and sends no broadcast.
            // Otherwise it is reported as a generic error and frees the load guard, but only when
            // it matches the load in flight.
            if ("com.Free.Natural.Sounds.Ringtones.Effects.Funny.Joy.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.Free.Natural.Sounds.Ringtones.Effects.Funny.Joy.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.Free.Natural.Sounds.Ringtones.Effects.Funny.Joy.extra.MERGE_AND_DELETE", false);
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null) {
                        if (filename.equals(loadingFilename)) {
                            broadcastError();
                            loadingFilename = "";
                        }
                    }
                }
            }

            // Errors from merge-mode loads are dropped with no broadcast. Other errors are handled
            // like FILE_NOT_FOUND.
            if ("com.Free.Natural.Sounds.Ringtones.Effects.Funny.Joy.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.Free.Natural.Sounds.Ringtones.Effects.Funny.Joy.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.Free.Natural.Sounds.Ringtones.Effects.Funny.Joy.extra.MERGE_AND_DELETE", false);
                if (!mergeAndDelete) {
                    if (filename != null) {
                        if (filename.equals(loadingFilename)) {
                            broadcastError();
                            loadingFilename = "";
                        }
                    }
                }
            }
        }

    }

    /**
     * Handles replies from AudioCacheUpdater, which writes downloads into a cache file that is no
     * longer current. The foreground count is lowered only for keys still pending here.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        public AudioCacheUpdaterReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.Free.Natural.Sounds.Ringtones.Effects.Funny.Joy.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.Free.Natural.Sounds.Ringtones.Effects.Funny.Joy.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.Free.Natural.Sounds.Ringtones.Effects.Funny.Joy.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("com.Free.Natural.Sounds.Ringtones.Effects.Funny.Joy.extra.AUTOPLAY", false);
                    // Autoplay is fired only when the reply carries AUTOPLAY true and a
                    // PendingIntent. A cancelled PendingIntent is ignored.
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.Free.Natural.Sounds.Ringtones.Effects.Funny.Joy.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    // A download whose URI was also in the current map was already removed from
                    // pendingUrls by FileDownloaderReceiver, so it is not counted down twice here.
                    // A key that stayed pending, because the map was switched to one without it,
                    // ends its foreground request here.
                    if (isQueued(key)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(key);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        // Broadcast after the pending set is updated, so a listener that calls
                        // isQueued already sees false for this key.
                        broadcastDownloaded(key, path);
                        foregroundCount--;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        // Keys that are not pending still get a DOWNLOADED broadcast, with no
                        // foreground bookkeeping.
                        broadcastDownloaded(key, path);
                    }
                }

            }

            // A cancel sends no broadcast of its own. It only releases the pending key and the
            // foreground request when the key is still queued.
            if ("com.Free.Natural.Sounds.Ringtones.Effects.Funny.Joy.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.Free.Natural.Sounds.Ringtones.Effects.Funny.Joy.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isQueued(key)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(key);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        foregroundCount--;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }

            // An updater error is handled like a cancel: no broadcast, only release of a pending
            // key and its foreground request.
            if ("com.Free.Natural.Sounds.Ringtones.Effects.Funny.Joy.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.Free.Natural.Sounds.Ringtones.Effects.Funny.Joy.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isQueued(key)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(key);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        foregroundCount--;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            // Saving here writes out the current map once the last outstanding
                            // download has ended through the updater.
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }

    }
}
