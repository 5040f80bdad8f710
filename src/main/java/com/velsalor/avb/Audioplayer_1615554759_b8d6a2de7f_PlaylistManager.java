package com.velsalor.avb;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for loading, expanding and saving playlists in a background
 * thread. The task to start the load, save or expand is specified by intents sent to this service.
 * Info about completion of each task is sent as a broadcast.
 */
public class Audioplayer_1615554759_b8d6a2de7f_PlaylistManager extends IntentService {

    /**
     * Every action and broadcast name is built from this prefix and getActionPrefix() hands it
     * out, so senders and receivers must use the same value.
     */
    private static final String ACTION_PREFIX =
            "com.velsalor.avb.Audioplayer_1615554759_b8d6a2de7f.PlaylistManager.";
    /** Pref name for use with getSharedPrefs() so that saved prefs for this service are unique. */
    private static final String PREFS_NAME =
            "com.velsalor.avb.Audioplayer_1615554759_b8d6a2de7f.PlaylistManager";
    // Intent actions that this service will recognize.
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    // Intent actions broadcast by this service.
    private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
            BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
    // Keys for parameters included in the service's intents (to specify the details of the task)
    // or in intents broadcast (to provide info about the task completed).
    private static final String EXTRA_PREFIX = "com.velsalor.avb.PlaylistManager.extra.";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    /**
     * The status is stored as its enum name() under this one key, so renaming a PlaylistStatus
     * constant makes an older stored value fail in readStatus().
     */
    private static final String KEY_STATUS = "STATUS";
    // Status of the last task (load, expand, save, etc.) performed or in progress.
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    // Most recently loaded or expanded playlist, if any.
    private static Playlist loadedPlaylist = null;
    // Used to send local broadcasts indicating result of load, expand, save, etc. operations.
    private LocalBroadcastManager broadcastManager;
    // Will save here so can be interrupted.
    private volatile Playlist.PlaylistLoader loader;
    // Will save here so can be interrupted.
    private volatile Playlist.PlaylistExpander expander;

    /** Flag set to true if servicing a cancel command on the main thread. */
    private volatile boolean cancelled = false;

    /**
     * Makes intent to start a load task with its parameters.
     * @param context Context
     * @param filename name of the file to read the playlist from
     * @return The intent.
     */
    static Intent buildLoadIntent(Context context, String filename) {
        // Explicit intent for this service. The action chooses the branch in onHandleIntent().
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Audioplayer_1615554759_b8d6a2de7f_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);  // 0 disables the age check
        return intent;
    }

    public Audioplayer_1615554759_b8d6a2de7f_PlaylistManager() {
        super("Audioplayer_1615554759_b8d6a2de7f_PlaylistManager");
    }

    /**
     * Returns a playlist only when the read finishes uncancelled and unstopped and passes the age
     * check. Otherwise it returns null with status NOT_FOUND, ERROR_LOADING or STALE, or leaves
     * status unchanged when the loader was cancelled or stopped.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
        Playlist playlist = null;
        // Save so can interrupt. This is assigned on the intent thread.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before the read, so a playlist created during the read gets a
                // negative age and is discarded when the age check is on.
                long now = System.currentTimeMillis();
                loader.open(this, filename);
                if (loader.isCancelled() || loader.hasFailed()) {
                    // Cancelled or stopped before finishing; return no playlist.
                } else {
                    // Example: with maxAgeMilliSecs 86400000 and a timestamp 90000000 ms before
                    // now, age is 90000000, which is over the limit, so the result is STALE.
                    long age = now - loader.timestamp;
                    // If playlist created since call was made for this one, or too old, discard it.
                    if (maxAgeMilliSecs > 0 && (age < 0 || age > maxAgeMilliSecs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told before onHandleIntent() stores the playlist and
                        // broadcasts.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                // This catch must stay ahead of IOException, its superclass, or it becomes
                // unreachable and will not compile.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /** Can be called on the main thread. Returns PlaylistStatus.UNKNOWN if not set yet. */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        // The status is stored under a single key in this service's shared preferences.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // Reads the persisted copy, so it works without a service instance and sees the last
        // committed setStatus().
        SharedPreferences prefs =
                contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(KEY_STATUS)) {
            String defaultValue = PlaylistStatus.UNKNOWN.name();
            String name = prefs.getString(KEY_STATUS, defaultValue);
            // valueOf() throws IllegalArgumentException if the stored name is not a current
            // constant.
            status = PlaylistStatus.valueOf(name);
        }
        return status;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Static, so the playlist is shared by every instance of this service in the process and
     * outlives any one instance.
     */
    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist or a null or empty filename writes nothing. It ends as ERROR_SAVING with
        // an error broadcast.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // The loader field also holds the writer during a save. onDestroy() checks for SAVING so
        // it does not cancel this.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) {
            return;
        }
        try {
            // Status is committed before the broadcast, so receivers calling readStatus() see
            // SAVED.
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Keeps the field and the shared-preferences copy in step. Callers in other components read
     * only the persisted copy.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        writeStatus(KEY_STATUS, status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        // Send local broadcast to let everybody know the save is complete.
        broadcastManager.sendBroadcast(intent);
    }

    private void writeStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor e = prefs.edit();
            if (e != null) {
                e.putString(key, status.name());
                // commit() writes synchronously, so the status is stored before any broadcast sent
                // after setStatus() returns.
                e.commit();
            }
        }
    }

    /**
     * Reports the current status, so callers must call setStatus() first.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        // Send local broadcast to let everybody know the task failed.
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * These helpers go by the persisted status alone. A task that never set a later status still
     * reads as in progress.
     */
    static boolean isExpanding(ContextWrapper ctx) {
        return readStatus(ctx) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A load is cancelled on destroy only when not saving, because during a save the loader
        // field holds the writer.
        if (status != PlaylistStatus.SAVING && loader != null
                && (loader.isPending() || loader.isRunning())) {
            // Interrupt a load still in progress.
            loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCELLED;
        }
        if (expander != null
                && (expander.isPending() || expander.isRunning()) ) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            // LOADING is persisted before validation, so isLoadingOrExpanding() is true while the
            // request is handled.
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Without the extra the limit is 86400000 ms, which is 24 hours. buildLoadIntent()
            // passes 0 to turn the check off.
            long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                    DateUtils.DAY_IN_MILLIS);
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);  // Pass null playlist ID
                return;
            }
            Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
            // loadPlaylist does not update cancelled flag.
            if (cancelled || (loader != null && loader.isCancelled())
                    || (this.expander != null && expander.isCancelled())) {
                // Cancellation is checked after the load returns, so a cancelled load reports
                // CANCELLED_LOADING even if a playlist was read.
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            } else if (playlist == null) {
                // The status sent here is STALE, NOT_FOUND or ERROR_LOADING, or LOADING if the
                // loader stopped early without cancelling.
                Intent broadcast = new Intent();
                broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra(EXTRA_STATUS, status.name());
                broadcast.putExtra(EXTRA_FILENAME, filename);
                // Send local broadcast to let everybody know the load is complete.
                broadcastManager.sendBroadcast(broadcast);
            } else if (playlist != null) {
                Intent broadcast = new Intent();
                broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                // Stored before the broadcast, so receivers calling getLoadedPlaylist() get this
                // playlist.
                setLoadedPlaylist(playlist);
                broadcast.putExtra(EXTRA_FILENAME, filename);
                broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                // Send local broadcast to let everybody know the load is complete.
                broadcastManager.sendBroadcast(broadcast);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // Expansion works on the static loadedPlaylist, so a load or an earlier expand must
            // already have succeeded in this process.
            Playlist source = getLoadedPlaylist();
            if (source == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            String sourceId = source.id;
            // All four resource IDs must be supplied. The default of 0 is not a valid resource,
            // and getStringArray() throws for it.
            int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // A null filename passes this test. savePlaylist() then ends with ERROR_SAVING.
            boolean saveAfterExpanding = !"".equals(filename)
                    && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            Playlist newPlaylist = null;
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, source.id);
                return;
            } else {
                Resources res = getResources();
                if (res != null) {
                    expander = new Playlist.PlaylistExpander(source.id, source.name);
                    if (expander != null) {
                        String[] files = res.getStringArray(filesResId);
                        String[] titles = res.getStringArray(titlesResId);
                        String[] descriptions = res.getStringArray(descriptionsResId);
                        String[] trackTypes = res.getStringArray(trackTypesResId);
                        // The expanded playlist keeps the source's id, name, description,
                        // author, artwork and category.
                        expander.description = source.description;
                        expander.author = source.author;
                        expander.artwork = source.artwork;
                        expander.category = source.category;
                        newPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                    }
                }
            }
            // A cancel during expansion wins over a playlist that was built.
            if (this.expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, sourceId);
                return;
            } else if (newPlaylist != null) {
                // EXPANDED is set before any save. The save then moves status on to SAVING, then
                // SAVED or ERROR_SAVING.
                setStatus(PlaylistStatus.EXPANDED);
                // Let the audio service know the source playlist was expanded.
                AudioService.onPlaylistExpanded(source);
                if (newPlaylist != null) {
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // Replaces the source as the loaded playlist before receivers are told.
                    setLoadedPlaylist(newPlaylist);
                    broadcast.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                    // Send local broadcast to let everybody know the expansion is complete.
                    broadcastManager.sendBroadcast(broadcast);
                }
                // Saving happens after the expanded broadcast, so receivers get EXPANDED first,
                // then SAVED or an error.
                if (saveAfterExpanding ) {
                    savePlaylist(newPlaylist, filename);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, sourceId);
            }
        } else if (ACTION_SAVE.equals(action)) {
            // savePlaylist() sets SAVING again, or overwrites it with ERROR_SAVING when there is
            // nothing to save.
            setStatus(PlaylistStatus.SAVING);
            // Note that savePlaylist() checks for null loadedPlaylist.
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(getLoadedPlaylist(), filename);
        } else if (ACTION_CANCEL.equals(action)) {
            // Handled in onStartCommand().
        }
    }

    // Cancel is handled here on the main thread so it can interrupt the task in onHandleIntent().
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread while onHandleIntent() may be busy on the worker thread.
        // Setting these flags is what lets a running task see the cancel.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
          cancelled = true;
          if (loader != null) {
            loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCELLED;
          }
          if (expander != null) {
            expander.cancel();
          }
            // The cancel intent is still passed to super below and queued. onHandleIntent() does
            // nothing with it.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

}
