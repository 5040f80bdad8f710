package com.velsalor.avb;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService that runs LOAD, EXPAND and SAVE one intent at a time on its worker thread. Results
 * go out as local broadcasts. Each status is also written to private preferences, so readStatus
 * can see it from other components.
 */
public class Audioplayer_1615470256_5c85b2cb78_PlaylistManager extends IntentService {
    private static final String TAG = "Audioplayer_1615470256_5c85b2cb78_PlaylistManager";
    private static final String PREFIX = "com.velsalor.avb.Audioplayer_1615470256_5c85b2cb78.PlaylistManager.";
    private static final String EXTRA_PREFIX = "com.velsalor.avb.PlaylistManager.extra.";
    private static final String PREFS_NAME = "com.velsalor.avb.Audioplayer_1615470256_5c85b2cb78.PlaylistManager";

    /** The LOAD action attempts to load a playlist from the given filename.
     * If no filename is provided, an ERROR intent is broadcast. */
    private static final String ACTION_LOAD = PREFIX + "action.LOAD";

    /** Resource IDs of the string arrays used by the EXPAND action. */
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

    /** The EXPAND action expands the current playlist from the given arrays of files, titles,
     * descriptions and track types. */
    private static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
    /** The SAVE action saves the current playlist to the given filename. */
    private static final String ACTION_SAVE = PREFIX + "action.SAVE";
    /** Name of the playlist file to load or save. */
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";

    /** If true and a filename is given, the EXPAND action saves the expanded playlist
     * to that file. */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    /** The LOAD action ignores any playlist file older than this many milliseconds;
     * zero or less accepts any age.
     *
     * Optional extra for the LOAD action.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

    /** This broadcast is triggered on completion of a load without error */
    private static final String ACTION_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
    /** This broadcast is triggered on completion of an expand without error */
    private static final String ACTION_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
    /** This broadcast is triggered on completion of a save without error */
    private static final String ACTION_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
    /** The ERROR intent is broadcast if any action goes wrong
     *  It includes a status string and, where known, the filename or playlist ID. */
    private static final String ACTION_ERROR = PREFIX + "broadcast.ERROR";
    /** This intent is broadcast if no playlist could be loaded.
     *  It includes the filename and a status string but no playlist ID.
     */
    private static final String ACTION_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

    /**
     * CANCEL is acted on in onStartCommand, on the main thread, before the intent is queued. By
     * the time onHandleIntent receives it, there is nothing left to do.
     */
    private static final String ACTION_CANCEL = PREFIX + "action.CANCEL";

    /**
     * The current playlist, shared statically.
     */
    private static Playlist currentPlaylist;

    /** Gets the prefix of this service's actions and broadcasts */
    @SuppressWarnings("unused")
    public static String getPrefix() {
        return PREFIX;
    }

    /** Reads the status of the last playlist operation from the preferences. */
    static PlaylistStatus readStatus(ContextWrapper context) {
        // Falls back to UNKNOWN when no status has been stored yet, for example before any action
        // has run.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences myPrefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (myPrefs != null && myPrefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(myPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * These checks read the persisted status, so they see the last value written by setStatus even
     * after the service instance is gone.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Volatile because the worker thread creates the loader, while onStartCommand and onDestroy
     * read it on the main thread.
     */
    private volatile Playlist.PlaylistLoader loader;

    /**
     * Loads the given playlist file synchronously.
     *
     * @param filename Name of the playlist filename to load
     * @param maxAge The maximum age in milliseconds for a playlist to be accepted;
     *               zero or less accepts any age.
     *
     * @return playlist The loaded playlist, or null if none could be loaded.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;

        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            try {
                // The time is taken before open, so time spent opening the file does not add to
                // the playlist's age.
                long now = System.currentTimeMillis();
                loader.open(this, filename);
                // If open was cancelled or failed, no status is set here. The status stays LOADING
                // and null is returned.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long age = now - loader.timestamp;
                    // A negative age means the timestamp is in the future, and it counts as stale.
                    // With the default maxAge of 86,400,000 ms, a file 90,000,000 ms old becomes
                    // STALE and is not read.
                    if (maxAge > 0 && (age < 0 || age > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told about the playlist before onHandleIntent sends the
                        // LOADED broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                status = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                status = PlaylistStatus.ERROR_LOADING;
            }
            // Only the exception paths set the local status. The fresh and stale paths have
            // already stored theirs and must not be overwritten.
            if (status != PlaylistStatus.UNKNOWN) {
                setStatus(status);
            }
        }

        return playlist;
    }

    /** Saves the given playlist to the specified filename.
     * If successful, a SAVED broadcast is sent.
     * If not, an ERROR broadcast is sent.
     *
     * @param playlist The playlist to save.
     * @param filename Name of the file to save to.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, or a null or empty filename, goes straight to ERROR_SAVING.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                    // Returning skips the error path below. An IOException falls through to it
                    // instead.
                    return;

                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Keeps the in-memory field used for broadcast extras in step with the persisted value used by
     * readStatus.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        saveStatus("STATUS", newStatus);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /** Save an enum to shared preferences */
    private void saveStatus(String key, PlaylistStatus newValue) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(key, newValue.name());
                // commit writes synchronously, so readStatus sees the new value as soon as this
                // returns.
                prefsEditor.commit();
            }
        }
    }

    /** Broadcast error appropriate for the current status */
    private void broadcastError(String filename, String id) {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Mandatory extras
        intent.putExtra(EXTRA_STATUS, status.name());
        // Strictly optional extras
        if (filename != null) intent.putExtra(EXTRA_FILENAME, filename);
        // broadcastError reports whatever status is current, so every caller calls setStatus
        // first.
        if (id != null) intent.putExtra(EXTRA_PLAYLIST_ID, id);
        broadcastManager.sendBroadcast(intent);
    }

    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    public Audioplayer_1615470256_5c85b2cb78_PlaylistManager() {
        // The name given to IntentService names its worker thread.
        super(TAG);
    }

    @Override public void onCreate() {
        super.onCreate();
        // Every broadcast in this class goes through this manager, so none leave the app process.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override public void onDestroy() {
        // A save in progress is left to finish. Loads are marked cancelled and expansions are
        // cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isPending() || loader.isRunning()) {
                    loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCELLED;
                }
            }
        }
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    /**
     * Set by CANCEL and never cleared. Every later LOAD or EXPAND on this instance reports
     * cancelled.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistExpander expander;

    // onHandleIntent runs on a worker thread, so state shared with other callbacks is volatile.
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Ignore playlists older than one day by default
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000L * 60L * 60L * 24L);
                // A missing or empty filename gives ERROR_LOADING without creating a loader.
                if ( filename == null || "".equals(filename) ) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // Checked after loading returns, so a cancel wins even if a playlist was read.
                    if (cancelled || loader != null && loader.isCancelled() || expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent playlistIntent = new Intent();
                            playlistIntent.setAction(ACTION_PLAYLIST_LOADED);
                            playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The static field is replaced before the broadcast, so receivers
                            // calling getCurrentPlaylist get the new playlist.
                            currentPlaylist = playlist;
                            playlistIntent.putExtra(EXTRA_FILENAME, filename);
                            playlistIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(playlistIntent);
                        }
                    } else {
                        // The status extra here is STALE, NOT_FOUND or ERROR_LOADING. It stays
                        // LOADING if the loader stopped without an exception.
                        Intent playlistIntent = new Intent();
                        playlistIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                        playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        playlistIntent.putExtra(EXTRA_STATUS, status.name());
                        playlistIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(playlistIntent);
                    }
                }

            } else if (ACTION_EXPAND.equals(action)) {
                // Expand the current playlist using the specified resources
                setStatus(PlaylistStatus.EXPANDING);
                // Read once into a local so the expansion works on one playlist even if the static
                // field changes.
                Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    String playlistId = playlist.id;

                    Playlist newPlaylist = null;

                    int files = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titles = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptions = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    boolean saveAfterExpand = false;
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    if (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) {
                        saveAfterExpand = true;
                    }

                    // A cancel received before expanding is reported with the old playlist's id.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // The expander gets the old id and name, and below, its shuffle
                            // and repeat modes, so they carry over.
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                            if (expander != null) {
                                String[] filesList = res.getStringArray(files);
                                String[] titlesList = res.getStringArray(titles);
                                String[] descriptionsList = res.getStringArray(descriptions);
                                String[] trackTypesList = res.getStringArray(trackTypes);

                                expander.shuffleMode = playlist.shuffleMode;
                                expander.repeatMode = playlist.repeatMode;

                                // We build the new playlist...
                                newPlaylist = expander.addTracks(filesList, titlesList, descriptionsList, trackTypesList).build();
                            }
                        }
                    }

                    // Checked after expand returns, so a cancel during expansion wins over any
                    // result.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (newPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);
                        if (newPlaylist != null) {
                            Intent playlistIntent = new Intent();
                            playlistIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                            playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Swapped before the broadcast so receivers see the expanded playlist.
                            currentPlaylist = newPlaylist;
                            playlistIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                            broadcastManager.sendBroadcast(playlistIntent);
                        }
                        // The save runs after the EXPANDED broadcast. A failed save then sends an
                        // ERROR_SAVING broadcast after that success.
                        if (saveAfterExpand) {
                            savePlaylist(newPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }

                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }

            } else if (ACTION_SAVE.equals(action)) {
                // Save the current playlist to the named file
                setStatus(PlaylistStatus.SAVING);
                // If there is no current playlist, savePlaylist reports ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Do nothing as this is just a flag that's set by onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so CANCEL reaches the work already
     * running instead of waiting behind it.
     */
    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // Stopping the service also leads to onDestroy, which repeats the cancel on any
            // pending or running loader or expander.
            stopSelf();
        }
        // The CANCEL intent is still queued; onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

    /**
     * Stores a max age of zero so any age is accepted. The one-day default in onHandleIntent
     * applies only when the extra is absent.
     */
    static Intent createLoadIntent(Context c, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, c, Audioplayer_1615470256_5c85b2cb78_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A maximum age of zero accepts playlists of any age.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }
}
