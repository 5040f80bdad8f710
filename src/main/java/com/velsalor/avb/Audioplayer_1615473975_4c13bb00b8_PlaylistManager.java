/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * keeping the working playlist in a static field that expand and save read and that load and
 * expand replace. Each request moves a PlaylistStatus through states that are written to private
 * SharedPreferences, so the static isLoading, isExpanding and isSaving checks can read progress
 * from any context, and results go out as local broadcasts. A cancel intent is handled in
 * onStartCommand, outside the worker thread: it sets a volatile flag and flags the active loader
 * or expander, and the worker checks these after loading and around expanding.
 */
package com.velsalor.avb;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import com.velsalor.avb.Playlist.PlaylistExpander;
import com.velsalor.avb.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads, expands and saves the current playlist in the background.
 * <pre>Usage:
 *     To load a saved playlist, post an intent to this service:
 *         action: action.LOAD
 *         filename: filename and/or path to file
 *         max_age_millisecs: optional, default is one day, 0L accepts a playlist of any age
 *     When loading completes (or fails), this service broadcasts a message:
 *         action: PLAYLIST_LOADED
 *         filename: name of file loaded
 *         playlist_id: id of the loaded playlist
 *     or:
 *         action: PLAYLIST_NOT_LOADED
 *         status: name of the current status
 *         filename: name of file to load
 *     Other failures are broadcast as ERROR with the current status.
 * </pre>
 */

public class Audioplayer_1615473975_4c13bb00b8_PlaylistManager extends IntentService {

    /**
     * Shared playlist, static so it outlives service instances: EXPAND and SAVE read it, and a
     * successful LOAD or EXPAND replaces it.
     */
    private static Playlist currentPlaylist;

    /**
     * Set in onCreate; every broadcast goes through it, so results reach only receivers inside
     * this app.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Prefix for the action strings compared in onHandleIntent and onStartCommand; extras use a
     * different key prefix.
     */
    private static final String PKG = "com.velsalor.avb.Audioplayer_1615473975_4c13bb00b8.PlaylistManager.";
    /**
     * Volatile because the worker thread assigns it while onStartCommand and onDestroy read it on
     * another thread to cancel it.
     */
    private volatile PlaylistLoader loader;
    private volatile PlaylistExpander expander;
    /**
     * In-memory copy of the status; setStatus also persists it, and broadcastError and the
     * not-loaded broadcast read this copy.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set once by a cancel intent and never reset, so it affects every later LOAD and EXPAND
     * handled by this instance.
     */
    private volatile boolean cancelled;

    public Audioplayer_1615473975_4c13bb00b8_PlaylistManager() {
        super("Audioplayer_1615473975_4c13bb00b8_PlaylistManager");
    }

    /**
     * Builds a LOAD intent whose action equals PKG + "action.LOAD", so onHandleIntent takes the
     * load branch.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent("com.velsalor.avb.Audioplayer_1615473975_4c13bb00b8.PlaylistManager.action.LOAD", null, context, Audioplayer_1615473975_4c13bb00b8_PlaylistManager.class);
        intent.putExtra("com.velsalor.avb.PlaylistManager.extra.FILENAME", filename);
        // A max age of 0 overrides the one-day default read in onHandleIntent, so playlists from
        // this intent load whatever their age.
        intent.putExtra("com.velsalor.avb.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns the playlist only when the file opens and is fresh enough; returns null when stale,
     * missing, unreadable, cancelled or failed, with the status telling which.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        this.loader = new PlaylistLoader();
        Playlist playlist = null;
        if (this.loader != null) {
            try {
                // The time is taken before open, so the age is measured from the start of the
                // request, not from after the file is opened.
                long currentTimeMillis = System.currentTimeMillis();
                this.loader.open(this, filename);
                // A cancelled or failed open returns null without changing the status, so it stays
                // LOADING unless the caller sets another.
                if (this.loader.isCancelled() || this.loader.hasFailed()) {
                    return null;
                }
                // A max age of 0 or less accepts a playlist of any age
                long age = currentTimeMillis - this.loader.timestamp;
                // Example: maxAge is one day and the timestamp is one hour old, so the age is
                // 3600000 ms and the playlist is read. A timestamp in the future gives a negative
                // age and counts as stale unless maxAge is 0 or less.
                if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
                    playlist = this.loader.read(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is notified here, before onHandleIntent checks for cancellation
                    // and stores the result in currentPlaylist.
                    AudioService.onPlaylistLoaded(playlist);
                } else {
                    // A stale file returns null, so the caller broadcasts PLAYLIST_NOT_LOADED with
                    // status STALE.
                    setStatus(PlaylistStatus.STALE);
                }
            } catch (FileNotFoundException unused) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the persisted status from the same preferences file saveStatus writes to, so it works
     * from any context, not only this service.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.velsalor.avb.Audioplayer_1615473975_4c13bb00b8.PlaylistManager", MODE_PRIVATE);
        if (sharedPreferences == null || !sharedPreferences.contains("STATUS")) {
            return PlaylistStatus.UNKNOWN;
        }
        // valueOf needs an exact PlaylistStatus name; saveStatus writes only names().
        return PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }

    /**
     * Returns the same text as PKG, so callers can build action strings that onHandleIntent and
     * onStartCommand recognize.
     */
    public static String getPackagePrefix() {
        return "com.velsalor.avb.Audioplayer_1615473975_4c13bb00b8.PlaylistManager.";
    }

    /**
     * Lets code outside the service set the playlist that a later SAVE or EXPAND intent works on.
     */
    static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist or a null or empty filename fails at once with ERROR_SAVING and an error
        // broadcast; no file is written.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // The loader is stored in the field, so onDestroy sees this save in progress; its SAVING
        // status keeps onDestroy from cancelling it.
        this.loader = new PlaylistLoader(playlist);
        if (this.loader != null) {
            try {
                this.loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * Every status change goes through here, so the field and the persisted value stay in step.
     */
    private void setStatus(PlaylistStatus playlistStatus) {
        this.status = playlistStatus;
        saveStatus("STATUS", playlistStatus);
    }

    /**
     * Reports a successful save; failures go out as ERROR instead.
     */
    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.velsalor.avb.Audioplayer_1615473975_4c13bb00b8.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.velsalor.avb.PlaylistManager.extra.FILENAME", filename);
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * commit writes synchronously, so a getStatus call made after this returns already sees the
     * new status.
     */
    private void saveStatus(String key, PlaylistStatus playlistStatus) {
        SharedPreferences sharedPreferences = getSharedPreferences("com.velsalor.avb.Audioplayer_1615473975_4c13bb00b8.PlaylistManager", MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(key, playlistStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * The status extra comes from this.status, so callers set the failure status first, as every
     * call here does.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.velsalor.avb.Audioplayer_1615473975_4c13bb00b8.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.velsalor.avb.PlaylistManager.extra.STATUS", this.status.name());
        if (filename != null) {
            intent.putExtra("com.velsalor.avb.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.velsalor.avb.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * May be null until a load or expand succeeds or setCurrentPlaylist is called.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * Counts EXPANDING as loading too.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Counts EXPANDING as saving too, since an expand may end in a save.
     */
    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created before any intent is handled, because onCreate runs before onStartCommand and
        // the worker thread.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Flags a loader that is pending or running as cancelled, except while a save is in
        // progress, which is left to finish.
        if (!(this.status == PlaylistStatus.SAVING || this.loader == null || (!this.loader.isPending() && !this.loader.isRunning()))) {
            this.loader.cancelMode = PlaylistLoader.CancelMode.CANCELLED;
        }
        // An expander that is still running or pending is cancelled so the worker does not go on
        // after the service is destroyed.
        if (this.expander != null && (this.expander.isRunning() || this.expander.isPending())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Resources resources;
        Playlist playlist;
        if (intent != null) {
            String action = intent.getAction();
            if ((PKG + "action.LOAD").equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.velsalor.avb.PlaylistManager.extra.FILENAME");
                // Without the extra the limit is one day; createLoadIntent always passes 0,
                // meaning any age.
                long maxAge = intent.getLongExtra("com.velsalor.avb.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
                // A null or empty filename fails before any file access, with ERROR_LOADING and an
                // error broadcast.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist loaded = loadPlaylist(filename, maxAge);
                    // A cancel that arrived during the load wins over its result: the playlist is
                    // dropped and CANCELLED_LOADING is broadcast.
                    if (!this.cancelled && ((this.loader == null || !this.loader.isCancelled()) && (this.expander == null || !this.expander.isCancelled()))) {
                        if (loaded != null) {
                            Intent loadedIntent = new Intent();
                            loadedIntent.setAction("com.velsalor.avb.Audioplayer_1615473975_4c13bb00b8.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is replaced only here, after the cancel check, so a
                            // cancelled load leaves the previous playlist in place.
                            currentPlaylist = loaded;
                            loadedIntent.putExtra("com.velsalor.avb.PlaylistManager.extra.FILENAME", filename);
                            loadedIntent.putExtra("com.velsalor.avb.PlaylistManager.extra.PLAYLIST_ID", loaded.id);
                            this.broadcastManager.sendBroadcast(loadedIntent);
                        } else {
                            Intent notLoadedIntent = new Intent();
                            notLoadedIntent.setAction("com.velsalor.avb.Audioplayer_1615473975_4c13bb00b8.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status tells receivers why nothing loaded, such as STALE,
                            // NOT_FOUND, ERROR_LOADING, or LOADING after a failed open.
                            notLoadedIntent.putExtra("com.velsalor.avb.PlaylistManager.extra.STATUS", this.status.name());
                            notLoadedIntent.putExtra("com.velsalor.avb.PlaylistManager.extra.FILENAME", filename);
                            this.broadcastManager.sendBroadcast(notLoadedIntent);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }
            } else if ((PKG + "action.EXPAND").equals(action)) {
                // Expansion builds a new playlist from the current one plus tracks taken from four
                // string-array resources named in the intent.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist source = currentPlaylist;
                if (source != null) {
                    String playlistId = source.id;
                    // Each resource id defaults to 0 when its extra is missing, so callers must
                    // supply all four ids for getStringArray to find them.
                    int filesResId = intent.getIntExtra("com.velsalor.avb.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.velsalor.avb.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.velsalor.avb.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.velsalor.avb.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.velsalor.avb.PlaylistManager.extra.FILENAME");
                    // A null filename passes this check; savePlaylist then rejects it with
                    // ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.velsalor.avb.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    // A cancel received before expansion starts stops here without building
                    // anything.
                    if (this.cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, source.id);
                        return;
                    } else if (source == null || (resources = getResources()) == null) {
                        playlist = null;
                    } else {
                        // The new expander copies the source's id and name, and the metadata
                        // copied below, so the expanded playlist keeps the source's identity.
                        this.expander = new PlaylistExpander(source.id, source.name);
                        if (this.expander != null) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            this.expander.description = source.description;
                            this.expander.artwork = source.artwork;
                            this.expander.author = source.author;
                            this.expander.category = source.category;
                            // The four arrays are passed in the same order they were read.
                            playlist = this.expander.addTracks(files, titles, descriptions, trackTypes).build();
                        } else {
                            playlist = null;
                        }
                    }
                    // The expander's cancel flag is checked after building, so a cancel during
                    // expansion discards the result even if build returned a playlist.
                    if (this.expander != null && this.expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService gets the source playlist before currentPlaylist is replaced
                        // with the expanded one below.
                        AudioService.onPlaylistExpanded(source);
                        if (playlist != null) {
                            Intent expandedIntent = new Intent();
                            expandedIntent.setAction("com.velsalor.avb.Audioplayer_1615473975_4c13bb00b8.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist becomes the shared one, so a following SAVE or
                            // the optional save below writes the expanded version.
                            currentPlaylist = playlist;
                            expandedIntent.putExtra("com.velsalor.avb.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            this.broadcastManager.sendBroadcast(expandedIntent);
                        }
                        // Saving runs only after the EXPANDED broadcast, so receivers learn of the
                        // expansion before any PLAYLIST_SAVED or save error.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ((PKG + "action.SAVE").equals(action)) {
                // The SAVING status is persisted before savePlaylist, which sets SAVING again
                // unless its input is invalid.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra("com.velsalor.avb.PlaylistManager.extra.FILENAME"));
            } else {
                // Cancelling is handled in onStartCommand
                (PKG + "action.CANCEL").equals(action);
            }
        }
    }

    /**
     * Runs outside the worker thread, so a cancel takes effect at once instead of waiting behind
     * the queued requests.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && (PKG + "action.CANCEL").equals(intent.getAction())) {
            // Set before the loader and expander are flagged, so the worker's later checks see it
            // even if neither object exists yet.
            this.cancelled = true;
            PlaylistLoader playlistLoader = this.loader;
            if (playlistLoader != null) {
                playlistLoader.cancelMode = PlaylistLoader.CancelMode.CANCELLED;
            }
            PlaylistExpander playlistExpander = this.expander;
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            // Asks the service to stop; onDestroy then flags any loader or expander still running.
            stopSelf();
        }
        // The superclass still queues every intent, including CANCEL, which onHandleIntent
        // ignores.
        return super.onStartCommand(intent, flags, startId);
    }
}
