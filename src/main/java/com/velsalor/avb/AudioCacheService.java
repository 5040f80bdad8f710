/*
 * Keeps one in-memory AudioCacheMap of audio items keyed by URI, chosen by a cache file key, and
 * runs the work on it by starting AudioCacheLoader, AudioCacheSaver, FileDownloader and
 * AudioCacheUpdater with intents. Their results come back as local broadcasts to four receivers
 * registered in onCreate. These update the map, the in-flight markers savingFileName and
 * loadingFileName, the pending download set, and the activeDownloads counter that holds the
 * service in the foreground. State changes are announced again to clients as local AudioCache
 * broadcasts. Maps are shared through the static cacheMaps registry, and a map is registered there
 * under its key before a saver starts; lastChangeTime against lastSaveTime decides whether a save
 * is due.
 */
package com.velsalor.avb;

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

/**
 * Runs both as a started service, through the actions handled in onStartCommand, and as a bound
 * one, whose binder wraps this instance so clients call the public methods directly. onCreate must
 * have run before any notify method or receiver is used, because they all send through
 * broadcaster.
 */
public class AudioCacheService extends Service implements ServiceState
{
    // BroadcastReceivers
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Each receiver field is set in onCreate and set to null in onDestroy; the null checks in
     * onCreate keep a receiver from being registered twice on the same instance.
     */
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Local broadcasts stay inside this app's process. The field is null until onCreate, so a
     * notify call before it fails with a NullPointerException.
     */
    LocalBroadcastManager broadcaster;

    // notifications
    private NotificationManager notificationManager;
    /**
     * Built once and reused by download and by PROGRESS updates, so values set on it persist
     * between builds: download resets only the content text, while the progress bar from the last
     * PROGRESS update stays on the builder.
     */
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Downloads that keep the service in the foreground. It rises in startForegroundNotification
     * and on a first DOWNLOADING for a URI not yet pending, and falls as each counted download is
     * resolved. When it reaches zero or below it is reset to 0, changes are saved and the
     * notification is removed.
     */
    private int activeDownloads;

    /**
     * Attached to every map this service creates or adopts. A successful deletion becomes a
     * DELETED broadcast; a failed one becomes an ERROR whose message is the unable_to_delete_file
     * string formatted with the path.
     */
    private AudioCacheMap.FileDeleteListener fileDeleteListener = new AudioCacheMap.FileDeleteListener()
    {
        @Override
        public final void onDeleted(final String key, final String path, final boolean ok)
        {
            if (ok) notifyDeleted(key, path);
            else notifyError(key, getString(R.string.unable_to_delete_file, path));
        }
    };

    /**
     * Every map this service builds gets this capacity.
     */
    static int defaultCapacity() { return 1024; }
    /**
     * Built with the object, before onCreate runs. It has the delete listener but gets
     * itemStatusListener only in onCreate, which keeps this instance unless it is null or
     * AudioCacheMap.EMPTY.
     */
    private AudioCacheMap cache = new AudioCacheMap(defaultCapacity(), fileDeleteListener);
    /**
     * Wall-clock milliseconds from System.currentTimeMillis. All three start at 0, so isChanged
     * stays false until the first status change, load or merge.
     */
    private long lastSaveTime;
    private long savingStartTime;
    private long lastChangeTime;
    /**
     * The key of the selected map. Empty means none is selected yet, which makes selectCache merge
     * the in-memory items instead of saving them first.
     */
    private String currentKey = "";

    /**
     * URIs whose download result this service still waits for. The set is created on first use and
     * set back to null once emptied, so null and empty both mean none. An ArraySet ignores
     * duplicates, so each URI is held once and one removal clears it.
     */
    private Set<String> pendingDownloads;
    /**
     * A key whose load waits for the running save to finish. When the saver reports SAVED,
     * CANCELLED or ERROR for savingFileName, a non-empty value is loaded and then cleared;
     * loadCache also clears it when it starts that same key.
     */
    private String pendingKey = "";

    /**
     * Key of the save in flight, empty when idle. startSaver refuses a second save of the same key
     * until the saver receiver clears it, and saver answers for other keys are ignored.
     */
    private String savingFileName;
    /**
     * Key of the load in flight, empty when idle. loadCache will not start the same key twice.
     * LOADED for currentKey, CANCELLED, and the non-merge FILE_NOT_FOUND and ERROR for this key
     * clear it.
     */
    private String loadingFileName;

    // listeners for item status changes
    private ItemStatusListener clientStatusListener;
    /**
     * Installed as statusListener on the current map, so each item status change the map reports
     * both marks the map as changed and is broadcast.
     */
    private ItemStatusListener itemStatusListener = new ItemStatusListener()
    {
        @Override
        public final void onStatusChanged(final String key, final CacheItem.CacheStatus status)
        {
            // Stamping the time here is what lets isChanged and saveCacheIfChanged treat any
            // status change as unsaved.
            lastChangeTime = System.currentTimeMillis();

            Intent intent = new Intent();
            intent.setAction("com.velsalor.avb.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The status travels as its enum constant name, so a receiver turns it back with
            // CacheItem.CacheStatus.valueOf.
            intent.putExtra("com.velsalor.avb.extra.STATUS", status.name());
            intent.putExtra("com.velsalor.avb.extra.FILE", key);
            broadcaster.sendBroadcast(intent);

            // The optional client listener hears each change only after the STATUS_CHANGE
            // broadcast has been sent.
            if (clientStatusListener != null)
            {
                clientStatusListener.onStatusChanged(key, status);
            }
        }
    };

    /**
     * A null key throws at the length call, and an empty one is ignored. For example, with
     * currentKey empty, selecting "a" calls switchCache("a", true) and keeps what is in memory;
     * selecting "b" afterwards first saves "a" and then calls switchCache("b", false).
     */
    public void selectCache(final String key)
    {
        if (key.length() > 0)
        {
            if (cache != null)
            {
                // Returning here also skips the save, so selecting the current key again starts no
                // saver.
                if (key.equals(currentKey))
                {
                    // already on the same file
                    return;
                }

                if (currentKey == null || currentKey.length() <= 0)
                {
                    // no current file yet, keep what is in memory by merging it into the new cache
                    switchCache(key, true);
                    return;
                }

                // save unsaved changes
                persistCurrentCache();
            }

            // we no longer need the old file, we will load or create a new one from scratch, therefore, no need for merge
            switchCache(key, false);
        }
    }

    /**
     * An unknown key gets a fresh map, empty unless the old one is merged into it, that is
     * registered at once under newKey, and a load of that file is started; the loaded entries
     * arrive later through AudioCacheLoaderReceiver. A map that is already registered is adopted
     * and takes over this service's listeners.
     */
    private void switchCache(final String newKey, final boolean mergeOldCache)
    {
        // A key already in the static registry, whether put there by this method, by startSaver or
        // by a merge, is adopted instead of loaded again.
        AudioCacheMap newCacheMap = getCache(newKey);
        if (newCacheMap == null)
        {
            // create a new cache, holding what is in memory when asked to merge, and start loading
            // it from file
            AudioCacheMap oldCacheMap = cache;
            // The old map is left as it is: mergeFrom copies its entries into the new one, and the
            // old map stays reachable wherever it was registered.
            cache = new AudioCacheMap(defaultCapacity(), fileDeleteListener);
            cache.statusListener = itemStatusListener;
            if (mergeOldCache && oldCacheMap != null)
            {
                cache.mergeFrom(oldCacheMap);
            }
            // Registering before the load starts makes getCache(newKey) return this map at once,
            // both to later switches and to the saver.
            registerCache(newKey, cache);
            // Does nothing when a load of newKey is already in flight, so the map stays as built
            // until that earlier load reports back.
            loadCache(newKey);
        }
        else
        {
            // cache loaded already
            newCacheMap.deleteListener = fileDeleteListener;
            // With both listeners taken over, changes in the adopted map are broadcast and mark it
            // as changed, and its deletions are reported by this service.
            newCacheMap.statusListener = itemStatusListener;
            // merge the old cache into the new one
            if (mergeOldCache && cache != null && newCacheMap != cache)
            {
                // The identity check keeps a map from being merged into itself, which is the case
                // when the LOADED receiver switches to a key whose registered map is already the
                // current one.
                newCacheMap.mergeFrom(cache);
            }
            cache = newCacheMap;
        }
        // Set only after cache has been replaced, so both fields name the same map when this
        // returns.
        currentKey = newKey;
    }

    /**
     * Registers the current map under currentKey before saving it, so that after selectCache
     * replaces the cache field the saver can still find the old map by its key. With an empty
     * currentKey both calls do nothing.
     */
    private void persistCurrentCache()
    {
        registerCache(currentKey, cache);
        saveCache(currentKey);
    }

    private boolean isChanged()
    {
        // lastChangeTime is set on every item status change and after each load or merge.
        // lastSaveTime is set only when the saver confirms the key in savingFileName, to the time
        // that save started. For example, a save started at 1000 ms and confirmed at 1200 ms gives
        // false for a change at 900 ms, and true for a change at 1100 ms, which it may have missed.
        return lastChangeTime > lastSaveTime;
    }

    /**
     * These four setters forward to the current map and do nothing while the field is null, as it
     * is after onDestroy. Status changes that the map reports reach itemStatusListener.
     */
    public final void setProgress(final String key, final int countUp)
    {
        if (cache != null)
        {
            cache.setProgress(key, countUp);
        }
    }

    public final void setProgress(final String key, final int percent, final CacheItem.CacheStatus status)
    {
        if (cache != null)
        {
            cache.setProgress(key, percent, status);
        }
    }

    public final void setStatus(final String key, final CacheItem.CacheStatus status)
    {
        if (cache != null)
        {
            cache.setStatus(key, status);
        }
    }

    public final void setAvailable(final String key, final boolean available)
    {
        if (cache != null)
        {
            cache.setAvailable(key, available);
        }
    }

    /**
     * The four notifiers that carry a URI and a path differ only in their action; each sends the
     * URI as FROM_URI and the path as TO_PATH.
     */
    final void notifyDeleted(final String uri, final String path)
    {
        Intent intent = new Intent();
        intent.setAction("com.velsalor.avb.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.velsalor.avb.extra.FROM_URI", uri);
        intent.putExtra("com.velsalor.avb.extra.TO_PATH", path);
        broadcaster.sendBroadcast(intent);
    }

    final void notifyDownloaded(final String uri, final String path)
    {
        Intent intent = new Intent();
        intent.setAction("com.velsalor.avb.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.velsalor.avb.extra.FROM_URI", uri);
        intent.putExtra("com.velsalor.avb.extra.TO_PATH", path);
        broadcaster.sendBroadcast(intent);
    }

    private void notifyDownloading(final String uri, final String path)
    {
        Intent intent = new Intent();
        intent.setAction("com.velsalor.avb.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.velsalor.avb.extra.FROM_URI", uri);
        intent.putExtra("com.velsalor.avb.extra.TO_PATH", path);
        broadcaster.sendBroadcast(intent);
    }

    private void notifyAlreadyInCache(final String uri, final String path)
    {
        Intent intent = new Intent();
        intent.setAction("com.velsalor.avb.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.velsalor.avb.extra.FROM_URI", uri);
        intent.putExtra("com.velsalor.avb.extra.TO_PATH", path);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Sends the message together with the item key. The no-argument form below sends no message
     * and an empty FILE, so a receiver cannot tell which item failed.
     */
    final void notifyError(String key, String message)
    {
        Intent intent = new Intent();
        intent.setAction("com.velsalor.avb.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.velsalor.avb.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.velsalor.avb.extra.FILE", key);
        broadcaster.sendBroadcast(intent);
    }

    final void notifyError()
    {
        Intent intent = new Intent();
        intent.setAction("com.velsalor.avb.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.velsalor.avb.extra.FILE", "");
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Saved, loaded and cancelled events name the cache file in FILENAME, unlike ERROR, which uses
     * FILE.
     */
    final void notifySaved(final String key)
    {
        Intent intent = new Intent();
        intent.setAction("com.velsalor.avb.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.velsalor.avb.extra.FILENAME", key);
        broadcaster.sendBroadcast(intent);
    }

    final void notifyLoaded(final String key)
    {
        Intent intent = new Intent();
        intent.setAction("com.velsalor.avb.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.velsalor.avb.extra.FILENAME", key);
        broadcaster.sendBroadcast(intent);
    }

    final void notifyCancelled(final String key)
    {
        Intent intent = new Intent();
        intent.setAction("com.velsalor.avb.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.velsalor.avb.extra.FILENAME", key);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Starts AudioCacheLoader for key unless the key is null, empty or already loading.
     * loadingFileName is set before the start, so a second call for the same key in the meantime
     * returns early. The loader's answer comes back to AudioCacheLoaderReceiver.
     */
    final void loadCache(final String key)
    {
        if (key != null && key.length() > 0 && !key.equals(loadingFileName))
        {
            Intent serviceIntent = new Intent(this, AudioCacheLoader.class);
            serviceIntent.putExtra("com.velsalor.avb.extra.FILENAME", key);
            loadingFileName = key;
            startService(serviceIntent);
            if (key.equals(pendingKey))
            {
                // the pending load is being handled now
                pendingKey = "";
            }
        }
    }

    /**
     * Because ArraySet keeps each URI once, adding a URI twice still needs only one removal.
     */
    private void addPending(final String uri)
    {
        if (pendingDownloads == null)
        {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(uri);
    }

    /**
     * A null URI, or no set at all, counts as not pending.
     */
    final boolean isPending(final String uri)
    {
        return pendingDownloads != null && uri != null && pendingDownloads.contains(uri);
    }

    /**
     * Saves the current map under cacheKey, whatever key is given: a SAVE_CACHE with another file
     * name registers and writes the current map under that name.
     */
    private void saveCache(final String cacheKey)
    {
        startSaver(cacheKey, cache);
    }

    /**
     * Does nothing for a null or empty key, a null map, or a key already being saved. For example,
     * two SAVE_CACHE requests for "a" before the saver answers start one save; once SAVED for "a"
     * clears savingFileName, the next request starts another.
     */
    private void startSaver(final String key, final AudioCacheMap saveCache)
    {
        if (key != null && key.length() > 0 && saveCache != null)
        {
            if (!key.equals(savingFileName))
            {
                Intent intent = new Intent(this, AudioCacheSaver.class);
                registerCache(key, saveCache);
                // when AudioCacheSaver needs to save the cache it will fetch it here
                intent.putExtra("com.velsalor.avb.extra.FILENAME", key);
                savingFileName = key;
                // This start time, not the finish time, becomes lastSaveTime on SAVED, so a change
                // made while the save runs still counts as unsaved.
                savingStartTime = System.currentTimeMillis();
                // On Android O and later, ContextCompat starts the saver as a foreground service,
                // which must then call startForeground itself within the system's time limit;
                // earlier versions get a plain startService.
                ContextCompat.startForegroundService(this, intent);
            }
        }
    }

    /**
     * Static, so one registry is shared by every instance of this service and by any other code in
     * the process, and it outlives onDestroy. It is created on the first registration.
     * ConcurrentHashMap rejects null keys and values, and the guards in registerCache and getCache
     * keep those out.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    /**
     * Registers cache under key, or removes the key when cache is null; null or empty keys are
     * ignored.
     */
    public static void registerCache(final String key, final AudioCacheMap cache)
    {
        if (key != null && key.length() > 0)
        {
            if (cacheMaps == null)
            {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null)
            {
                if (cache != null)
                {
                    cacheMaps.put(key, cache);
                }
                else cacheMaps.remove(key);
            }
        }
    }

    /**
     * Returns null for a null or empty key, before any registration, or for an unknown key.
     */
    public static AudioCacheMap getCache(final String key)
    {
        return key != null && key.length() > 0 && cacheMaps != null ? cacheMaps.get(key) : null;
    }

    /**
     * Reads a flag kept per cache key in the private AudioCacheService preferences file, under
     * "notfound_" followed by the key. The flag survives restarts and is false unless markNotFound
     * has set it.
     */
    private static boolean isNotFound(final Context ctx, final String key)
    {
        boolean notFound = false;
        if (key != null && key.length() > 0)
        {
            SharedPreferences preferences = ctx.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (preferences != null)
            {
                notFound = preferences.getBoolean("notfound_" + key, false);
            }
        }
        return notFound;
    }

    /**
     * Sets that flag to true. apply writes to disk in the background, but the in-memory
     * preferences hold the value at once, so an isNotFound call right after returns true.
     */
    private static void markNotFound(final Context ctx, final String key)
    {
        if (key != null && key.length() > 0)
        {
            SharedPreferences preferences = ctx.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (preferences != null)
            {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null)
                {
                    editor.putBoolean("notfound_" + key, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * While there is no map, these lookups fall back to CacheItem.empty(), false or an empty
     * string.
     */
    public final CacheItem getItem(final String uri)
    {
        return cache != null ? cache.getItem(uri) : CacheItem.empty();
    }

    public final boolean hasItem(final String uri)
    {
        return cache != null && cache.contains(uri);
    }

    public final boolean isCached(final String uri)
    {
        return cache != null && cache.isCached(uri);
    }

    public final String getDisplayName(final String uri)
    {
        return cache != null ? cache.getDisplayName(uri) : "";
    }

    public final String getPath(final String uri)
    {
        return cache != null ? cache.getPath(uri) : "";
    }

    public final String getCacheDirectory()
    {
        return cache != null ? cache.getDirectory() : "";
    }

    /**
     * Builds the notification once, on the audio_cache channel created in onCreate; it is ongoing,
     * alerts only once and shows no time.
     */
    private NotificationCompat.Builder getDownloadNotificationBuilder()
    {
        if (notificationBuilder == null)
        {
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
     * Counts the download and puts the service in the foreground. Repeated calls reuse the
     * notification id, so the one notification is replaced rather than a new one added.
     */
    private void startForegroundNotification(final Notification notification)
    {
        ++activeDownloads;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Queues uri without overwrite or autoplay; download describes the result.
     */
    public final boolean downloadItem(String uri)
    {
        return download(uri, false, false, null);
    }

    /**
     * Returns true when uri is already pending, already cached with its file present, or queued
     * now. Returns false for a null map, a null or empty uri, or when NetworkSettings.isAllowed
     * refuses. For example, a cached item whose file was removed falls through and is downloaded
     * again, and overwrite set to true skips the cache check entirely.
     */
    public final boolean download(final String uri, final boolean overwrite, final boolean playOnceDone, final PendingIntent playIntent)
    {
        // check if URI is already pending
        if (isPending(uri))
        {
            return true;
        }

        if (cache != null && uri != null && uri.length() > 0)
        {
            if (!overwrite && cache.isCached(uri))
            {
                String path = cache.getPath(uri);
                if (new File(path).exists())
                {
                    // file already downloaded
                    cache.setStatus(uri, CacheItem.CacheStatus.READY);
                    notifyAlreadyInCache(uri, path);
                    return true;
                }
            }

            // When the network is not allowed, the item keeps its status and the method returns
            // false.
            if (NetworkSettings.isAllowed())
            {
                //  set status to queued
                cache.setStatus(uri, CacheItem.CacheStatus.QUEUED);

                // make sure the cache directory exists
                File dir = new File(cache.getDirectory());
                dir.mkdirs();

                // allocate path if necessary
                String path = cache.allocatePath(uri);
                // The downloader gets cache.getPath(uri) below, which reads back the path stored
                // here.
                cache.setPath(uri, path);

                // start foreground download progress notification
                Notification notification = getDownloadNotificationBuilder()
                .setContentText("")
                .build();

                // Counts one active download per downloader started. Each DOWNLOADED, CANCELLED or
                // ERROR for a URI this service queued, from the downloader or the updater,
                // decrements it. At zero the service saves changes and leaves the foreground.
                startForegroundNotification(notification);

                // start the downloader
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.velsalor.avb.extra.FROM_URI", uri);
                intent.putExtra("com.velsalor.avb.extra.TO_PATH", cache.getPath(uri));
                intent.putExtra("com.velsalor.avb.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.velsalor.avb.extra.AUTOPLAY", playOnceDone);
                // The current key tells FileDownloaderReceiver which map the download belongs to.
                // If another map is selected by the time it finishes, the result is also handed to
                // AudioCacheUpdater for this file.
                intent.putExtra("com.velsalor.avb.extra.AUDIO_CACHE_FILENAME", currentKey);
                intent.putExtra("com.velsalor.avb.extra.TIMESTAMP", System.currentTimeMillis());
                if (playIntent != null)
                {
                    intent.putExtra("com.velsalor.avb.extra.AUTOPLAY_INTENT", playIntent);
                }

                ArrayList<String> unacceptableTypes = new ArrayList<>();
                unacceptableTypes.add("text/html");
                intent.putStringArrayListExtra("com.velsalor.avb.extra.UNACCEPTABLE_MIME_TYPES", unacceptableTypes);

                intent.putExtra("com.velsalor.avb.extra.OVERWRITE", false);
                startService(intent);

                // Recorded after counting, so a DOWNLOADING broadcast for this URI handled later
                // finds it pending and does not count it again.
                addPending(uri);
                return true;
            }
        }
        return false;
    }

    /**
     * Only an item that is QUEUED or DOWNLOADING gets a CANCEL request; in any other state the
     * call has no effect.
     */
    public final void cancelDownload(final String uri)
    {
        if (cache != null && uri != null && uri.length() > 0)
        {
            CacheItem.CacheStatus status = cache.getStatus(uri);
            if (status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING)
            {
                Intent intent = new Intent("com.velsalor.avb.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.velsalor.avb.extra.FROM_URI", uri);
                intent.putExtra("com.velsalor.avb.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.velsalor.avb.extra.AUDIO_CACHE_FILENAME", currentKey);
                startService(intent);
                // notification and pending state will be resolved by the downloader associated with this request.
            }
        }
    }

    /**
     * Returns true whenever the network is allowed and the item is cached, even for an empty path
     * or a deletion that later fails; otherwise it returns false. The outcome of deleting an
     * existing file arrives later through the callback.
     */
    public final boolean deleteItem(final String uri)
    {
        if (cache != null && uri != null && uri.length() > 0 && NetworkSettings.isAllowed() && cache.isCached(uri))
        {
            final String path = cache.getPath(uri);
            if (path != null && path.length() > 0)
            {
                File file = new File(path);
                if (file.exists())
                {
                    // A true result counts as the file being gone, and only then is DELETED
                    // broadcast. A file that was already missing gets the same entry update, but
                    // no broadcast.
                    // The map is held here, as onDestroy may clear the field before the answer.
                    final AudioCacheMap itemCache = cache;
                    FileExistenceChecker deleter = new FileExistenceChecker(result ->
                    {
                        if (result)
                        {
                            // we no longer need this file, remove the status from cache entry, but keep the record
                            itemCache.setAvailable(uri, false);
                            itemCache.setStatus(uri, CacheItem.CacheStatus.READY);
                            // the URI has changed status
                            notifyDeleted(uri, path);
                        }
                        else
                        {
                            notifyError(uri, getString(R.string.unable_to_delete_file, path));
                        }
                    });
                    deleter.execute(path);
                }
                else
                {
                    // we no longer need this file, remove the status from cache entry, but keep the record
                    cache.setAvailable(uri, false);
                    cache.setStatus(uri, CacheItem.CacheStatus.READY);
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Saves under currentKey only when isChanged is true. With no key selected startSaver does
     * nothing, and a save already running for currentKey is not started a second time.
     */
    private void saveCacheIfChanged()
    {
        if (isChanged())
        {
            startSaver(currentKey, cache);
        }
    }

    /**
     * Loads another cache file in MERGE_AND_DELETE mode, so that AudioCacheLoaderReceiver folds
     * the current map into it and deletes that file. Keys marked not found and the current key are
     * skipped, and a null key throws at the length call. loadingFileName is neither checked nor
     * set, so merges run alongside normal loads.
     */
    public final void requestMerge(final String key)
    {
        if (key.length() > 0)
        {
            if (!isNotFound(this, key))
            {
                if (!key.equals(currentKey))
                {
                    Intent serviceIntent = new Intent(this, AudioCacheLoader.class);
                    serviceIntent.putExtra("com.velsalor.avb.extra.FILENAME", key);
                    serviceIntent.putExtra("com.velsalor.avb.extra.MERGE_AND_DELETE", true);
                    startService(serviceIntent);
                }
            }
        }
    }

    /**
     * Sets up shared state before any command or binding is served: the broadcaster, the common
     * download folder for all maps, the notification channel, the current map's status listener
     * and the four receivers.
     */
    @Override
    public void onCreate()
    {
        super.onCreate();

        // Assigned first, because the receiver registrations below and every notify method use it.
        broadcaster = LocalBroadcastManager.getInstance(this);
        // the folder of the downloaded files of every map
        AudioCacheMap.directory = new File(getFilesDir(), "audio_cache").getPath();

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Channels exist from Android O on, and creating one again with an existing id does not
        // add a duplicate. This channel has low importance and shows no lights, vibration, badge
        // or lock-screen content.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            NotificationChannel channel = new NotificationChannel("audio_cache",
                getString(R.string.audio_manager_notification_channel),
                NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);

            notificationManager.createNotificationChannel(channel);
        }

        // The instance built with the object is kept; only a missing map or the EMPTY map is
        // replaced.
        if (cache == null || cache == AudioCacheMap.EMPTY)
        {
            cache = new AudioCacheMap(defaultCapacity(), fileDeleteListener);
        }

        cache.statusListener = itemStatusListener;
        
        if (downloaderReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.velsalor.avb.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.velsalor.avb.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.velsalor.avb.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.velsalor.avb.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.velsalor.avb.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
            {
                broadcaster.registerReceiver(downloaderReceiver, filter);
            }
        }

        if (saverReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.velsalor.avb.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.velsalor.avb.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.velsalor.avb.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null)
            {
                broadcaster.registerReceiver(saverReceiver, filter);
                // Cleared together with the registration, so no save counts as running when this
                // instance starts; loadingFileName gets the same treatment below.
                savingFileName = "";
            }
        }

        if (loaderReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.velsalor.avb.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.velsalor.avb.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.velsalor.avb.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.velsalor.avb.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null)
            {
                broadcaster.registerReceiver(loaderReceiver, filter);
                loadingFileName = "";
            }
        }

        // This receiver handles the answers for downloads that AudioCacheUpdater records in a
        // cache file other than the selected one.
        if (updaterReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.velsalor.avb.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.velsalor.avb.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.velsalor.avb.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null)
            {
                broadcaster.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    /**
     * Every start intent must carry an action; a null intent or action throws at the first equals
     * call. Unknown actions, START and SET_ITEM only keep the service started. START_NOT_STICKY
     * keeps the system from recreating the service after it is killed, unless start requests are
     * still pending.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        final String action = intent.getAction();
        if (action.equals("com.velsalor.avb.AudioCache.action.START"))
        {
            // nothing to do, starting the service is enough
        }
        else if (action.equals("com.velsalor.avb.AudioCache.action.SAVE_CACHE"))
        {
            // save audio map if there are unsaved changes
            String fileName = intent.getStringExtra("com.velsalor.avb.extra.FILENAME");
            // With no file name and no current key, fileName stays null or empty and saveCache
            // does nothing.
            if (fileName == null || fileName.length() == 0)
            {
                // parameter not set, use current file
                if (currentKey != null && currentKey.length() > 0)
                {
                    fileName = currentKey;
                }
            }

            // ONLY_IF_CHANGED defaults to false, which saves even an unchanged map, though not
            // while a save of the same key is still running.
            boolean onlyIfChanged = intent.getBooleanExtra("com.velsalor.avb.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || isChanged())
            {
                saveCache(fileName);
            }
        }
        else if (action.equals("com.velsalor.avb.AudioCache.action.LOAD_CACHE"))
        {
            // load audio map
            String fileName = intent.getStringExtra("com.velsalor.avb.extra.FILENAME");
            if (fileName == null || fileName.length() == 0)
            {
                // parameter not set, use current file
                if (currentKey != null && currentKey.length() > 0)
                {
                    fileName = currentKey;
                }
            }
            loadCache(fileName);
        }
        else if (action.equals("com.velsalor.avb.AudioCache.action.SET_ITEM"))
        {
            // nothing to do
        }
        else if (action.equals("com.velsalor.avb.AudioCache.action.DOWNLOAD"))
        {
            // A missing FROM_URI makes download return false without starting anything.
            download(
            intent.getStringExtra("com.velsalor.avb.extra.FROM_URI"),
            intent.getBooleanExtra("com.velsalor.avb.extra.OVERWRITE", false),
            intent.getBooleanExtra("com.velsalor.avb.extra.AUTOPLAY", false),
            intent.getParcelableExtra("com.velsalor.avb.extra.AUTOPLAY_INTENT"));
        }
        else if (action.equals("com.velsalor.avb.AudioCache.action.DELETE"))
        {
            deleteItem(intent.getStringExtra("com.velsalor.avb.extra.FROM_URI"));
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent intent)
    {
        // App has been removed, potentially, from the recents list.
        super.onTaskRemoved(intent);
    }

    /**
     * The saver receiver is unregistered before the final save. Clearing savingFileName there lets
     * saveCacheIfChanged start a save even if one for the same key was running, and the SAVED
     * answer to it is no longer received here. The map stays in the static registry, where the
     * saver can still fetch it after the field is set to null.
     */
    @Override
    public void onDestroy()
    {
        if (downloaderReceiver != null)
        {
            broadcaster.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null)
        {
            broadcaster.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (loaderReceiver != null)
        {
            broadcaster.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null)
        {
            broadcaster.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // save pending changes
        saveCacheIfChanged();

        // free resources

        if (cache != null)
        {
            // no message need to be sent anymore
            cache.statusListener = null;

            // no file operations need to be performed anymore (not even deletions)
            cache.deleteListener = null;
        }
        // With the field null, the public lookups return their empty defaults and the setters do
        // nothing.
        cache = null;

        super.onDestroy();
    }

    @Override
    public IBinder onBind(final Intent intent)
    {
        // Each bind gets a new LocalBinder around this instance, so clients call its public
        // methods in-process.
        return new LocalBinder<>(this);
    }

    @Override
    public boolean onUnbind(final Intent intent)
    {
        // Returning true makes Android call onRebind, not onBind, when clients bind again after
        // all of them have unbound.
        return true;
    }

    /**
     * Broadcast receiver for intents sent by AudioCacheSaver
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        /**
         * An answer counts only when its FILENAME equals savingFileName; answers for any other key
         * are ignored. All three outcomes clear savingFileName and then start any load waiting in
         * pendingKey.
         */
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            final String action = intent.getAction();
            if ("com.velsalor.avb.AudioCacheSaver.broadcast.SAVED".equals(action))
            {
                String key = intent.getStringExtra("com.velsalor.avb.extra.FILENAME");
                if (key != null)
                {
                    if (key.equals(savingFileName))
                    {
                        // Only a confirmed save clears the changed state, up to the save's start.
                        // CANCELLED and ERROR below leave lastSaveTime untouched, so the next
                        // saveCacheIfChanged saves again.
                        lastSaveTime = savingStartTime;

                        notifySaved(key);

                        // Cleared before the waiting load starts, so a later save of the same key
                        // can go ahead.
                        savingFileName = "";

                        // we have work to do after the current saving is complete?
                        if (pendingKey != null && pendingKey.length() > 0)
                        {
                            loadCache(pendingKey);
                            pendingKey = "";
                        }
                    }
                }
            }
            else if ("com.velsalor.avb.AudioCacheSaver.broadcast.CANCELLED".equals(action))
            {
                String key = intent.getStringExtra("com.velsalor.avb.extra.FILENAME");
                if (key != null)
                {
                    if (key.equals(savingFileName))
                    {
                        // cancelled while processing the current file
                        notifyCancelled(key);

                        savingFileName = "";

                        // we have work to do?
                        if (pendingKey != null && pendingKey.length() > 0)
                        {
                            loadCache(pendingKey);
                            pendingKey = "";
                        }
                    }
                }
            }
            else if ("com.velsalor.avb.AudioCacheSaver.broadcast.ERROR".equals(action))
            {
                String key = intent.getStringExtra("com.velsalor.avb.extra.FILENAME");
                if (key != null)
                {
                    if (key.equals(savingFileName))
                    {
                        // The generic ERROR carries no message and an empty FILE, so the name of
                        // the failed file is not passed on.
                        notifyError();

                        savingFileName = "";

                        // since the saving operation was finished, we can now handle the load request
                        if (pendingKey != null && pendingKey.length() > 0)
                        {
                            loadCache(pendingKey);
                            pendingKey = "";
                        }
                    }
                }
            }
        }
    }

    /**
     * Broadcast receiver for intents sent by AudioCacheLoader
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        /**
         * LOADED has two modes. With MERGE_AND_DELETE, sent by requestMerge, the map registered
         * under the loaded key takes in the current map's entries and replaces it under
         * currentKey, and its own file is deleted and marked not found. Without it, a load of
         * currentKey is adopted through switchCache. A LOADED for any other key changes nothing,
         * loadingFileName included.
         */
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            final String action = intent.getAction();
            if ("com.velsalor.avb.AudioCacheLoader.broadcast.LOADED".equals(action))
            {
                String key = intent.getStringExtra("com.velsalor.avb.extra.FILENAME");
                if (key != null && key.length() > 0)
                {
                    if (intent.getBooleanExtra("com.velsalor.avb.extra.MERGE_AND_DELETE", false))
                    {
                        if (key != null && key.length() > 0 && !key.equals(currentKey))
                        {
                            // The map comes from the static registry; if none is registered under
                            // key, nothing happens and no LOADED is broadcast.
                            AudioCacheMap loadedCache = getCache(key);
                            if (loadedCache != null)
                            {
                                // merge if the current is different (it likely is)
                                if (loadedCache != null)
                                {
                                    // start using delete listener
                                    loadedCache.deleteListener = fileDeleteListener;
                                    loadedCache.statusListener = itemStatusListener;

                                    // only merge when this is not the same instance
                                    if (loadedCache != cache && cache != null)
                                    {
                                        loadedCache.mergeFrom(cache);
                                    }

                                    // For example, with currentKey "a" and a merge of "old", the
                                    // map loaded from "old" now holds the entries of both and is
                                    // registered as the map for "a", and this put drops the
                                    // earlier map for "a" from the registry. With an empty
                                    // currentKey the registration is skipped.
                                    cache = loadedCache;
                                    registerCache(currentKey, cache);
                                }

                                // delete the file
                                File file = getFileStreamPath(key);
                                // getFileStreamPath names a file with this key in the app's
                                // private files folder; the empty callback ignores the result of
                                // deleting it.
                                final String path = file.getAbsolutePath();
                                if (file.exists())
                                {
                                    FileExistenceChecker deleter = new FileExistenceChecker(result -> {
                                    });
                                    deleter.execute(path);
                                }

                                // mark the cache file as not found, so that it will not be merged again
                                markNotFound(AudioCacheService.this, key);
                                // Once the key is removed, the loaded map is reachable only under
                                // currentKey and through the cache field.
                                if (key != null && key.length() > 0 && cacheMaps != null)
                                {
                                    cacheMaps.remove(key);
                                }

                                // Marks the merged map as changed, so the next saveCacheIfChanged
                                // writes it under currentKey.
                                lastChangeTime = System.currentTimeMillis();

                                notifyLoaded(key);
                            }
                        }
                    }
                    else if (key.equals(currentKey))
                    {
                        // Adopts the map registered under key and merges the in-memory entries
                        // into it; when the registered map is already the current one, nothing is
                        // merged.
                        switchCache(key, true);

                        // there is work to do after the loading ends?
                        if (pendingKey != null && key.equals(pendingKey))
                        {
                            pendingKey = "";
                        }

                        // Stamped after the merge, so the loaded entries plus those merged in
                        // count as unsaved.
                        lastChangeTime = System.currentTimeMillis();

                        notifyLoaded(key);

                        // Cleared last, once the loaded map is in place, so a new LOAD_CACHE for
                        // this key can start.
                        loadingFileName = "";
                    }
                }
            }
            else if ("com.velsalor.avb.AudioCacheLoader.broadcast.CANCELLED".equals(action))
            {
                String key = intent.getStringExtra("com.velsalor.avb.extra.FILENAME");
                // cancelled while processing the current file
                if (key != null && key.equals(loadingFileName))
                {
                    notifyCancelled(key);
                    loadingFileName = "";
                }
            }
            else if ("com.velsalor.avb.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
            {
                // In merge mode the missing file is remembered, so requestMerge skips the key from
                // then on. In normal mode a load in flight for the key ends with a generic error,
                // and the map built by switchCache stays in use, empty unless something was merged
                // into it.
                String key = intent.getStringExtra("com.velsalor.avb.extra.FILENAME");
                // loading cancelled because the file does not exist
                if (intent.getBooleanExtra("com.velsalor.avb.extra.MERGE_AND_DELETE", false))
                {
                    // remember that this cache file does not exist
                    markNotFound(AudioCacheService.this, key);
                }
                else if (key != null && key.equals(loadingFileName))
                {
                    notifyError();

                    loadingFileName = "";
                }
            }
            else if ("com.velsalor.avb.AudioCacheLoader.broadcast.ERROR".equals(action))
            {
                String key = intent.getStringExtra("com.velsalor.avb.extra.FILENAME");
                // Errors from a merge load are dropped without a broadcast, and the key is not
                // marked not found, so a later requestMerge tries it again.
                if (!intent.getBooleanExtra("com.velsalor.avb.extra.MERGE_AND_DELETE", false))
                {
                    if (key != null && key.equals(loadingFileName))
                    {
                        notifyError();

                        loadingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Broadcast receiver for intents sent by FileDownloader
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        /**
         * A download counts as this service's own when its AUDIO_CACHE_FILENAME equals currentKey;
         * otherwise it still updates the current map when that map holds the URI. The cache field
         * is non-null while this receiver is registered, between onCreate and onDestroy.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            String key;

            // check if the downloader is associated to this Cache Service
            String associatedCache = intent.getStringExtra("com.velsalor.avb.extra.AUDIO_CACHE_FILENAME");
            boolean isForegroundDownload = associatedCache != null && associatedCache.equals(currentKey);

            if ("com.velsalor.avb.FileDownloader.broadcast.DOWNLOADING".equals(action))
            {
                key = intent.getStringExtra("com.velsalor.avb.extra.FROM_URI");
                // Marked pending here too, and counted, so a running download for a URI in the
                // current map is resolved later like one queued here.
                if (key != null && key.length() > 0 && (isForegroundDownload || cache.contains(key)))
                {
                    String path = intent.getStringExtra("com.velsalor.avb.extra.TO_PATH");
                    cache.setStatus(key, CacheItem.CacheStatus.DOWNLOADING);
                    if (!isPending(key))
                    {
                        // Counted only once per URI: a URI that is already pending was counted
                        // when download queued it or by an earlier DOWNLOADING.
                        ++activeDownloads;
                    }
                    addPending(key);
                    notifyDownloading(key, path);
                }
            }

            if ("com.velsalor.avb.FileDownloader.broadcast.DOWNLOADED".equals(action))
            {
                key = intent.getStringExtra("com.velsalor.avb.extra.FROM_URI");
                if (key != null && key.length() > 0)
                {
                    if (isForegroundDownload || cache.contains(key))
                    {
                        String path = intent.getStringExtra("com.velsalor.avb.extra.TO_PATH");
                        cache.setAvailable(key, true);
                        cache.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);

                        // play once downloaded?
                        if (intent.getBooleanExtra("com.velsalor.avb.extra.AUTOPLAY", false))
                        {
                            // A cancelled PendingIntent is caught and ignored, so a failed
                            // autoplay does not stop the bookkeeping below.
                            PendingIntent playIntent = intent.getParcelableExtra("com.velsalor.avb.extra.AUTOPLAY_INTENT");
                            if (playIntent != null)
                            {
                                try
                                {
                                    playIntent.send();
                                }
                                catch (PendingIntent.CanceledException e)
                                {
                                }
                            }
                        }

                        // Read before the URI leaves the pending set, since isPending would be
                        // false afterwards.
                        boolean fromDownloadQueue = isForegroundDownload || isPending(key);

                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                            {
                                pendingDownloads = null;
                            }
                        }

                        notifyDownloaded(key, path);

                        // For example, with two downloads queued the counter is 2. The first
                        // DOWNLOADED leaves 1 and the notification stays; the second reaches 0, so
                        // changes are saved and stopForeground(true) removes the notification.
                        if (fromDownloadQueue)
                        {
                            --activeDownloads;

                            if (activeDownloads <= 0)
                            {
                                // no more pending downloads, stop the foreground service to dismiss the notification.
                                activeDownloads = 0;

                                // save any pending changes in the background cache before leaving the foreground
                                saveCacheIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                    // A download for another cache file is also recorded in that file by
                    // AudioCacheUpdater, even when the current map held the URI and was updated
                    // above. In that case the pending entry is already gone, so the updater's
                    // SAVED for the URI is not counted again.
                    if (!isForegroundDownload)
                    {
                        String path = intent.getStringExtra("com.velsalor.avb.extra.TO_PATH");

                        if (associatedCache != null &&
                            !associatedCache.isEmpty() &&
                            key != null &&
                            !key.isEmpty() &&
                            path != null &&
                            !path.isEmpty())
                        {
                            // let AudioCacheUpdater record the download in the associated cache file
                            Intent updaterIntent = new Intent("com.velsalor.avb.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(),
                                AudioCacheUpdater.class);

                            if (intent != null)
                            {
                                // The downloader's extras, including AUTOPLAY and its
                                // PendingIntent, are copied first; the cache file, key and path
                                // are then set explicitly.
                                updaterIntent.putExtras(intent.getExtras());
                            }

                            updaterIntent.putExtra("com.velsalor.avb.extra.AUDIO_CACHE_FILENAME", associatedCache);
                            updaterIntent.putExtra("com.velsalor.avb.extra.KEY", key);
                            updaterIntent.putExtra("com.velsalor.avb.extra.PATH", path);

                            // Started as a foreground service, like the saver.
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
                return;
            }

            // Only the notification changes here; the map is not updated. For example, a TO_PATH
            // of /files/audio_cache/song.mp3 shows song.mp3, a path that has only backslashes is
            // cut at the last one, and a path with no separator is shown whole.
            if ("com.velsalor.avb.FileDownloader.broadcast.PROGRESS".equals(action))
            {
                key = intent.getStringExtra("com.velsalor.avb.extra.FROM_URI");
                if (key != null && key.length() > 0)
                {
                    if (isForegroundDownload || cache.contains(key))
                    {
                        // The byte counts are cast to int for the notification, so sizes above
                        // Integer.MAX_VALUE wrap around.
                        long progress = intent.getLongExtra("com.velsalor.avb.extra.PROGRESS_BYTES", 0);
                        long max = intent.getLongExtra("com.velsalor.avb.extra.TOTAL_BYTES", 0);

                        String fileName = "";
                        String path = intent.getStringExtra("com.velsalor.avb.extra.TO_PATH");
                        if (path != null)
                        {
                            fileName = path;
                            int ix = fileName.lastIndexOf('/');
                            if (ix < 0)
                            {
                                ix = fileName.lastIndexOf('\\');
                            }
                            if (ix >= 0)
                            {
                                fileName = fileName.substring(ix + 1);
                            }
                        }

                        // update the notification progress
                        Notification notification = getDownloadNotificationBuilder()
                        .setContentText(fileName)
                        .setProgress((int) max, (int) progress, false)
                        .build();

                        // Posting under the foreground notification's id replaces that
                        // notification in place.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
                return;
            }

            if ("com.velsalor.avb.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                key = intent.getStringExtra("com.velsalor.avb.extra.FROM_URI");
                if (key != null && key.length() > 0)
                {
                    if (isForegroundDownload || cache.contains(key))
                    {
                        // A counted download is then removed from the pending set and the counter,
                        // exactly as after DOWNLOADED.
                        cache.setStatus(key, CacheItem.CacheStatus.CANCELLED);
                        if (isForegroundDownload || isPending(key))
                        {
                            if (pendingDownloads != null)
                            {
                                pendingDownloads.remove(key);
                                if (pendingDownloads.isEmpty())
                                {
                                    pendingDownloads = null;
                                }
                            }

                            --activeDownloads;

                            if (activeDownloads <= 0)
                            {
                                // no more pending downloads, stop the foreground service to dismiss the notification.
                                activeDownloads = 0;
                                // save any pending changes in the background service
                                saveCacheIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
                return;
            }

            if ("com.velsalor.avb.FileDownloader.broadcast.ERROR".equals(action))
            {
                key = intent.getStringExtra("com.velsalor.avb.extra.FROM_URI");
                if (key != null && key.length() > 0)
                {
                    if (isForegroundDownload || cache.contains(key))
                    {
                        cache.setStatus(key, CacheItem.CacheStatus.ERROR);
                        String errorData = intent.getStringExtra("com.velsalor.avb.extra.ERROR_MESSAGE");
                        // A downloader message is sent in the ERROR_MESSAGE extra, with the URI in
                        // FILE. Without one, a generic error with an empty FILE is sent.
                        if (errorData != null && errorData.length() > 0)
                        {
                            Intent broadcast = new Intent();
                            broadcast.setAction("com.velsalor.avb.AudioCache.broadcast.ERROR");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcast.putExtra("com.velsalor.avb.extra.ERROR_MESSAGE", errorData);
                            broadcast.putExtra("com.velsalor.avb.extra.FILE", key);
                            broadcaster.sendBroadcast(broadcast);
                        }
                        else
                        {
                            notifyError();
                        }

                        // Counted downloads end here the same way as in the CANCELLED case.
                        if (isForegroundDownload || isPending(key))
                        {
                            if (pendingDownloads != null)
                            {
                                pendingDownloads.remove(key);
                                if (pendingDownloads.isEmpty())
                                {
                                    pendingDownloads = null;
                                }
                            }

                            --activeDownloads;

                            if (activeDownloads <= 0)
                            {
                                // no more pending downloads, stop the foreground service to dismiss the notification.
                                activeDownloads = 0;
                                // save any pending changes in the background service
                                saveCacheIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Broadcast receiver for intents sent by AudioCacheUpdater
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver
    {
        /**
         * Answers from AudioCacheUpdater name the URI in KEY. Only SAVED reaches clients, as
         * DOWNLOADED, whether or not the URI was pending; CANCELLED and ERROR only settle a
         * pending URI's count. The current map itself is not changed here.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            String key;

            if ("com.velsalor.avb.AudioCacheUpdater.broadcast.SAVED".equals(action))
            {
                key = intent.getStringExtra("com.velsalor.avb.extra.KEY");
                if (key != null && key.length() > 0)
                {
                    String path = intent.getStringExtra("com.velsalor.avb.extra.PATH");

                    // play once downloaded?
                    if (intent.getBooleanExtra("com.velsalor.avb.extra.AUTOPLAY", false))
                    {
                        PendingIntent playIntent = intent.getParcelableExtra("com.velsalor.avb.extra.AUTOPLAY_INTENT");
                        if (playIntent != null)
                        {
                            try
                            {
                                playIntent.send();
                            }
                            catch (PendingIntent.CanceledException e)
                            {
                            }
                        }
                    }

                    // Pending here means this service counted the download and
                    // FileDownloaderReceiver did not resolve it against the current map.
                    boolean fromDownloadQueue = isPending(key);

                    if (fromDownloadQueue)
                    {
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                            {
                                pendingDownloads = null;
                            }
                        }

                        notifyDownloaded(key, path);

                        --activeDownloads;

                        if (activeDownloads <= 0)
                        {
                            // no more pending downloads, stop the foreground service to dismiss the notification.
                            activeDownloads = 0;

                            // save any pending changes in the background cache before leaving the foreground
                            saveCacheIfChanged();
                            stopForeground(true);
                        }
                    }
                    else
                    {
                        // download that is not pending in this service
                        notifyDownloaded(key, path);
                    }
                }
            }
            else if ("com.velsalor.avb.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
            {
                key = intent.getStringExtra("com.velsalor.avb.extra.KEY");
                if (key != null && key.length() > 0)
                {
                    if (isPending(key))
                    {
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                            {
                                pendingDownloads = null;
                            }
                        }

                        --activeDownloads;

                        if (activeDownloads <= 0)
                        {
                            // no more pending downloads, stop the foreground service to dismiss the notification.
                            activeDownloads = 0;
                            // save any pending changes in the background service
                            saveCacheIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            else if ("com.velsalor.avb.AudioCacheUpdater.broadcast.ERROR".equals(action))
            {
                key = intent.getStringExtra("com.velsalor.avb.extra.KEY");
                if (key != null && key.length() > 0)
                {
                    if (isPending(key))
                    {
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                            {
                                pendingDownloads = null;
                            }
                        }

                        --activeDownloads;

                        if (activeDownloads <= 0)
                        {
                            // no more pending downloads, stop the foreground service to dismiss the notification.
                            activeDownloads = 0;
                            // save any pending changes in the background service
                            saveCacheIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }
}
