/*
 * Runs playlist load, expand and save requests one at a time on the worker thread of an
 * IntentService, and reports each outcome through LocalBroadcastManager broadcasts. A load reads a
 * file through Playlist.PlaylistLoader and checks its age. If it passes, the result goes into the
 * process-wide currentPlaylist. An expand builds a new playlist from currentPlaylist plus
 * string-array resources and may save it, and a save writes currentPlaylist to a file. Every
 * status change is kept both in a field and in SharedPreferences, so the static is* helpers can
 * query progress from any context. A cancel intent is acted on in onStartCommand on the main
 * thread, which is why the loader, expander and flags are volatile.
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

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1615555664_6d52c500d6_PlaylistManager extends IntentService {
    // -- Constants used to facilitate intent construction
    private static final String ACTION_LOAD = "com.velsalor.avb.Audioplayer_1615555664_6d52c500d6.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = "com.velsalor.avb.Audioplayer_1615555664_6d52c500d6.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.velsalor.avb.Audioplayer_1615555664_6d52c500d6.PlaylistManager.action.CANCEL";
    private static final String ACTION_EXPAND = "com.velsalor.avb.Audioplayer_1615555664_6d52c500d6.PlaylistManager.action.EXPAND";
    private static final String BROADCAST_PLAYLIST_LOADED = "com.velsalor.avb.Audioplayer_1615555664_6d52c500d6.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.velsalor.avb.Audioplayer_1615555664_6d52c500d6.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.velsalor.avb.Audioplayer_1615555664_6d52c500d6.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.velsalor.avb.Audioplayer_1615555664_6d52c500d6.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.velsalor.avb.Audioplayer_1615555664_6d52c500d6.PlaylistManager.broadcast.ERROR";
    /**
     * The extra keys use a shorter prefix than the action and broadcast names, so receivers must
     * read extras with these exact strings.
     */
    private static final String EXTRA_FILENAME = "com.velsalor.avb.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = "com.velsalor.avb.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.velsalor.avb.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.velsalor.avb.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.velsalor.avb.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * A value of zero or less turns off the age check in loadPlaylist; when the extra is absent,
     * onHandleIntent uses one day.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.velsalor.avb.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.velsalor.avb.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID = "com.velsalor.avb.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "com.velsalor.avb.PlaylistManager.extra.STATUS";
    private LocalBroadcastManager broadcastManager;
    /**
     * Assigned by loadPlaylist and savePlaylist on the worker thread and read by onStartCommand
     * and onDestroy on the main thread, hence volatile; it keeps the last loader after its work
     * ends.
     */
    private volatile Playlist.PlaylistLoader playlistStore;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Only a cancel intent assigns this, and only to true, so once set it stays set for the rest
     * of this service instance.
     */
    private volatile boolean cancelled;
    /**
     * Mirrors the last value setStatus wrote; broadcastError and the not-loaded broadcast read it,
     * so status must be set before broadcasting.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so it outlives this service instance and is shared with every caller in the process;
     * load and expand replace it, and save reads it.
     */
    private static Playlist currentPlaylist;

    public Audioplayer_1615555664_6d52c500d6_PlaylistManager() {
        super("Audioplayer_1615555664_6d52c500d6_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Lets other code supply the playlist that later expand and save requests work on.
     */
    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Audioplayer_1615555664_6d52c500d6_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    /**
     * Matches the start of every ACTION_ and BROADCAST_ name above, so a receiver can filter on
     * it; the EXTRA_ keys do not share it.
     */
    public static String getActionPrefix() {
        return "com.velsalor.avb.Audioplayer_1615555664_6d52c500d6.PlaylistManager.";
    }

    /**
     * Builds an explicit intent for this service; the max age of 0 turns off the staleness check,
     * so the file is accepted however old its timestamp is.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(Audioplayer_1615555664_6d52c500d6_PlaylistManager.ACTION_LOAD,
                null,
                context,
                Audioplayer_1615555664_6d52c500d6_PlaylistManager.class);
        intent.putExtra(Audioplayer_1615555664_6d52c500d6_PlaylistManager.EXTRA_FILENAME,
                filename);
        intent.putExtra(Audioplayer_1615555664_6d52c500d6_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Reads the same preferences file and key that writeStatus uses, so it reflects the last
     * setStatus call even from another component; with no stored key it returns UNKNOWN. The
     * stored string must be a PlaylistStatus constant name, as valueOf throws
     * IllegalArgumentException otherwise.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences =
                context.getSharedPreferences(
                        "com.velsalor.avb.Audioplayer_1615555664_6d52c500d6.PlaylistManager",
                        Context.MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
            String statusStr = sharedPreferences.getString("STATUS",
                            PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusStr);
        }
        return status;
    }

    /**
     * EXPANDING counts as loading here and as saving in isSaving; an expand may end in
     * savePlaylist.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return(status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return(status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return(status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns a playlist only when the file opens without the loader being cancelled or failing,
     * and then passes the age test. Otherwise it returns null: with status STALE, NOT_FOUND or
     * ERROR_LOADING, or with status unchanged when the loader was cancelled or failed.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        PlaylistStatus errorStatus;
        playlistStore = new Playlist.PlaylistLoader();
        if (playlistStore != null) {
            try {
                // Captured before open, so the time spent opening the file does not add to the
                // computed age.
                long now = System.currentTimeMillis();
                playlistStore.open(this, filename);
                if (!playlistStore.isCancelled()
                        && ! playlistStore.hasFailed()) {
                    // only allow loading the playlist if the file contents is newer than
                    // the maximum allowed age (ie, the date/time stamp of the file must be
                    // greater than 'now' - 'maxAge' for us to pass the test
                    long age = now - playlistStore.timestamp;
                    // Example: with maxAgeMillis of one day (86,400,000) and a file two hours old,
                    // age is 7,200,000, so the playlist is read and marked FRESH. A timestamp in
                    // the future gives a negative age and STALE.
                    if (maxAgeMillis <= 0L
                            || (age >= 0
                            && age <= maxAgeMillis)) {
                        playlist = playlistStore.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        // ensure the audio service has this list as well
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException fnf) {
                // This catch must stay ahead of the IOException one, FileNotFoundException being
                // its subclass, so a missing file reports NOT_FOUND rather than ERROR_LOADING.
                errorStatus = PlaylistStatus.NOT_FOUND;
                setStatus(errorStatus);
            } catch (IOException io) {
                io.printStackTrace();
                errorStatus = PlaylistStatus.ERROR_LOADING;
                setStatus(errorStatus);
            }
        }
        return playlist;
    }

    /**
     * A null playlist or a null or empty filename reports ERROR_SAVING before any loader is made.
     * On success it broadcasts PLAYLIST_SAVED with the filename; an IOException reports
     * ERROR_SAVING through broadcastError.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // -- Sanity check
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            // Set before the write starts, so onDestroy sees SAVING and leaves the store running
            // instead of cancelling it mid-save.
            setStatus(PlaylistStatus.SAVING);
            // -- Create and persist new playlist
            playlistStore = new Playlist.PlaylistLoader(playlist);
            if (playlistStore != null) {
                try {
                    playlistStore.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                } catch (IOException io) {
                    io.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * Updates the field first so later broadcasts carry the new value, then persists it for the
     * static helpers.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        writeStatus("STATUS", status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Stores the enum name under the given key; commit writes synchronously on the calling worker
     * thread, so readStatus sees the value as soon as this returns.
     */
    private void writeStatus(String field, PlaylistStatus status) {
        SharedPreferences sharedPreferences =
                this.getSharedPreferences(
                        "com.velsalor.avb.Audioplayer_1615555664_6d52c500d6.PlaylistManager",
                        Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(field, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Always carries the current status name; filename and playlist id are added only when
     * non-null, so receivers must allow either to be absent.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created before any intent is handled, since every broadcast method sends through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistStore != null) {
                    playlistStore.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // Stopping leads to onDestroy, which cancels any loader or expander still running
                // or pending.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                Playlist playlist = null;
                setStatus(PlaylistStatus.LOADING);
                // -- Extract the action parameters from the intent (max age defaults to one day)
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra the age limit is one day; createLoadIntent passes 0 to accept
                // any age.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                // -- Validate parameters
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    // -- Try to load the playlist
                    playlist = loadPlaylist(filename, maxAge);
                    // -- Can we process the playlist?
                    if (cancelled
                            || (playlistStore != null && playlistStore.isCancelled())
                            || (playlistExpander != null && playlistExpander.isCancelled())) {
                        // Cancellation wins over a loaded playlist: it is reported as
                        // CANCELLED_LOADING even if the file was read.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        // -- Inform interested parties that we have a loaded, fresh playlist
                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The loaded playlist becomes the source for later expand and save
                            // requests.
                            currentPlaylist = playlist;
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                    } else {
                        // -- Inform interested parties we didn't have a playlist
                        Intent broadcast = new Intent();
                        // Reached when the file was stale, missing or unreadable, or when the
                        // loader failed. EXTRA_STATUS carries whatever status loadPlaylist left,
                        // which is still LOADING if the loader failed without throwing.
                        broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra(EXTRA_STATUS, status.name());
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Read once into a local, so the expansion works on one source even if
                // currentPlaylist is replaced meanwhile.
                final Playlist sourcePlaylist = currentPlaylist;
                // -- Check we have a playlist
                if (sourcePlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    Playlist playlist = null;
                    String playlistId = sourcePlaylist.id;
                    // -- Extract the action parameters from the intent
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving is skipped for an empty filename. A missing filename still honours
                    // the flag, and savePlaylist then reports ERROR_SAVING.
                    boolean saveAfterExpand = ("".equals(filename)) ? false
                            : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // Checked before building, so a cancel received earlier skips the resource
                    // reads; the early return leaves currentPlaylist unchanged.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.id);
                        return;
                    } else {
                        // -- Expand the playlist
                        Resources resources = this.getResources();
                        if (resources != null) {
                            // The expander keeps the source id and name, and the fields copied
                            // below carry over description, artwork, author and category, so only
                            // the tracks come from the intent's resources.
                            playlistExpander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);
                            if (playlistExpander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // -- Keep the same values as we started with
                                playlistExpander.description = sourcePlaylist.description;
                                playlistExpander.artwork = sourcePlaylist.artwork;
                                playlistExpander.author = sourcePlaylist.author;
                                playlistExpander.category = sourcePlaylist.category;
                                // -- Expand the file arrays and create the new playlist
                                playlist = playlistExpander.addTracks(files,
                                        titles,
                                        descriptions,
                                        trackTypes).build();
                            }
                        }
                    }
                    // -- Can we process the playlist?
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        // A cancel that reached the expander during addTracks or build wins over
                        // any playlist it returned.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        // The audio service is handed the source playlist, not the expanded one,
                        // and this happens before currentPlaylist is replaced.
                        setStatus(PlaylistStatus.EXPANDED);
                        // -- Inform the audio service about the source playlist
                        AudioService.onPlaylistExpanded(sourcePlaylist);
                        // -- Inform interested parties that we have an expanded playlist
                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the source as currentPlaylist, so a
                            // later ACTION_SAVE writes the expanded version.
                            currentPlaylist = playlist;
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                        // -- Should we save the expanded playlist
                        if (saveAfterExpand) {
                            // Runs after the expanded broadcast, so receivers learn of the
                            // expansion before the save result; status then moves on to SAVED or
                            // ERROR_SAVING.
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // -- Extract the action parameters from the intent
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever currentPlaylist holds when this intent reaches the worker, which
                // may come from a load or expand queued earlier.
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public void onDestroy() {
        // A store doing a save is left alone so the file write is not cut off; a running or
        // pending load, and any running or pending expansion, are cancelled.
        if (status != PlaylistStatus.SAVING
                && playlistStore != null
                && (playlistStore.isRunning() || playlistStore.isPending())) {
            playlistStore.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCELLED;
        }
        if (playlistExpander != null
                && (playlistExpander.isRunning() || playlistExpander.isPending())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }
}
