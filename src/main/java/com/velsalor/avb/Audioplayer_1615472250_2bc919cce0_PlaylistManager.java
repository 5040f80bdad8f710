/*
 * An IntentService that loads, expands and saves one shared playlist on its worker thread.
 * onHandleIntent chooses the work by action. Load reads a file through a PlaylistLoader and checks
 * its age. Expand rebuilds the current playlist from four string-array resources through a
 * PlaylistExpander, then can save it. Save writes the current playlist. Results go out as local
 * broadcasts, and each status change is also written to private SharedPreferences so the static
 * helpers can report it without a service instance. The static currentPlaylist is shared by all
 * actions and by callers. Cancel intents are caught in onStartCommand on the main thread, which
 * sets flags that the worker checks after its long steps.
 */
package com.velsalor.avb;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1615472250_2bc919cce0_PlaylistManager extends IntentService {

    private static final String PKG = "com.velsalor.avb.Audioplayer_1615472250_2bc919cce0";
    private static final String KEY_PREFIX = PKG + ".PlaylistManager.";
    /**
     * Extras use a shorter prefix than actions and broadcasts, so senders and receivers must use
     * these constants rather than rebuilding the keys.
     */
    private static final String EXTRA_PREFIX = "com.velsalor.avb.PlaylistManager.";
    private static final String ACTION_PREFIX = KEY_PREFIX;
    private static final String BROADCAST_PREFIX = KEY_PREFIX + "broadcast.";

    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL= ACTION_PREFIX + "action.CANCEL";

    private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";

    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    private static final String STATUS_PREF_NAME = PKG + ".PlaylistManager";
    private static final String STATUS_PREF_KEY_STATUS = "STATUS";

    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms, one day. The int product fits below 2^31 before it is
     * widened to long.
     */
    private static final long MAX_TIME_MILLISECS_DEFAULT = 24 * 60 * 60 * 1000;

    /**
     * Static, so the playlist outlives each service instance; the instance is destroyed once its
     * queue drains.
     */
    private static Playlist currentPlaylist = null;

    /**
     * The three fields below are volatile because the worker thread writes them in onHandleIntent
     * while the main thread reads them in onStartCommand and onDestroy.
     */
    private volatile Playlist.PlaylistLoader loader = null;
    private volatile Playlist.PlaylistExpander builder = null;
    private volatile boolean cancelled = false;

    /**
     * In-memory copy of the persisted status; broadcasts read their EXTRA_STATUS from this field.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private LocalBroadcastManager localBroadcastManager;


    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, which applies only when the
     * limit is above 0. Intents that lack the extra get the one-day default instead.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Audioplayer_1615472250_2bc919cce0_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    public Audioplayer_1615472250_2bc919cce0_PlaylistManager() {
        super("Audioplayer_1615472250_2bc919cce0_PlaylistManager");
    }

    /**
     * Returns UNKNOWN when nothing has been stored. A stored name that matches no enum constant
     * makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences statusPrefs = context.getSharedPreferences(STATUS_PREF_NAME,
                Context.MODE_PRIVATE);
        if ((statusPrefs != null) && statusPrefs.contains(STATUS_PREF_KEY_STATUS)) {
            String statusName = statusPrefs.getString(STATUS_PREF_KEY_STATUS,
                    PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusName);
        }
        return status;
    }

    public static String getActionPrefix()
    {
        return ACTION_PREFIX;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Returns null unless the file opens cleanly and is fresh enough. Missing file, IOException
     * (from open or read) and stale data each set their own status. A cancelled or failed open
     * sets none, so the caller's LOADING remains.
     */
    private Playlist loadPlaylist(String filename, long maxTimeMillisecs) {
        Playlist playlist = null;
        long startTimeMillisecs = 0;

        // Stored in the field before open so that a cancel arriving on the main thread can reach
        // this loader.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                startTimeMillisecs = System.currentTimeMillis();
                loader.open(this, filename);
                if (loader.isCancelled() || loader.hasFailed()) {
                    //playlist not loaded
                } else {
                    // Worked example: with a limit of 86,400,000 and a file timestamp 100,000,000
                    // ms before start, the age exceeds the limit and the status becomes STALE. A
                    // timestamp in the future gives a negative age and is also stale.
                    long ageMillisecs = startTimeMillisecs - loader.timestamp;
                    if ((maxTimeMillisecs > 0) &&
                            ((ageMillisecs < 0) || (ageMillisecs > maxTimeMillisecs))) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // FRESH is set only after read succeeds; an IOException from read lands in
                        // ERROR_LOADING instead.
                        playlist = loader.read(this);
                        setStatus(PlaylistStatus.FRESH);

                        // AudioService hears of the playlist here, before onHandleIntent publishes
                        // it as currentPlaylist.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch(IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * A null playlist, null filename or empty filename skips the save and falls through to
     * ERROR_SAVING with an error broadcast, just as an IOException does.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
            setStatus(PlaylistStatus.SAVING);

            // Kept in the loader field while SAVING, so onDestroy leaves this loader running
            // rather than cancelling it.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            } else {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                    return;
                } catch(IOException e) {
                    e.printStackTrace();
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Sets both copies. Other components see only the preference, via readStatus.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatusPref(STATUS_PREF_KEY_STATUS, status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void putStatusPref(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(STATUS_PREF_NAME,
                Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(key, status.name());
                // commit writes synchronously, so the new status is readable before the next step
                // or broadcast.
                prefsEditor.commit();
            }
        }
    }

    /**
     * Carries the current status name, so receivers can tell which failure occurred. Filename and
     * id are added only when they are non-null.
     */
    private void broadcastError(String filename, String id) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (id != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, id);
        }
        localBroadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These helpers read the persisted status, not the field, because their callers hold only a
     * context.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A running or pending loader is cancelled unless a save is in progress. An active
        // expander is cancelled in every case.
        if ((status != PlaylistStatus.SAVING) && (loader != null) &&
                (loader.isRunning() || loader.isPending())) {
            loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCELLED;
        }
        if ((builder != null) && (builder.isRunning() || builder.isPending())) {
            builder.cancel();
        }
        super.onDestroy();
    }
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is set before the filename is validated, so pollers see the load as
                // started.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                long maxAgeMillisecs =
                        intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MAX_TIME_MILLISECS_DEFAULT);
                if ((filename == null) || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // The load counts as cancelled if the service-wide flag is set or either
                    // worker object reports cancellation.
                    if (cancelled || (loader != null && loader.isCancelled()) ||
                            (builder != null && builder.isCancelled())) {
                        //load cancelled
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    } else if (playlist == null) {
                        //no playlist loaded
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        localBroadcastManager.sendBroadcast(broadcastIntent);
                        return;
                    }

                    if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Replaced before the broadcast goes out, so receivers calling
                        // getCurrentPlaylist get the new playlist.
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        localBroadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Expansion works from a snapshot of the current playlist; with none, it fails
                // with ERROR_EXPANDING and no id.
                Playlist pl = null, oldPl = currentPlaylist;
                setStatus(PlaylistStatus.EXPANDING);
                if (oldPl != null) {
                    String origId = oldPl.id;

                    // A missing extra gives id 0, and Resources.getStringArray throws
                    // Resources.NotFoundException for an id it cannot find.
                    int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename disables saving. A null filename does not, and
                    // savePlaylist then rejects it with ERROR_SAVING.
                    boolean saveAfterExpanding =
                            ("".equals(filename)) ? false :
                                    intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // Checked before any resource loading, so a cancel that arrived earlier skips
                    // the build.
                    if (cancelled) {
                        //expand cancelled
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPl.id);
                        return;
                    } else if (oldPl != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // The new expander keeps the old playlist's id and name, and the lines
                            // below copy its metadata.
                            builder = new Playlist.PlaylistExpander(oldPl.id, oldPl.name);
                            if (builder != null) {
                                String[] filesArray = res.getStringArray(filesResID);
                                String[] titlesArray = res.getStringArray(titlesResID);
                                String[] descriptionsArray = res.getStringArray(descriptionsResID);
                                String[] trackTypesArray =
                                        res.getStringArray(trackTypesResID);
                                builder.author = oldPl.author;
                                builder.artwork = oldPl.artwork;
                                builder.description = oldPl.description;
                                builder.category = oldPl.category;
                                pl = builder.addTracks(filesArray, titlesArray,
                                        descriptionsArray, trackTypesArray).build();
                            }
                        }
                    }

                    // Catches a cancel delivered through onStartCommand or onDestroy while the
                    // tracks were being built.
                    if ((builder != null) && (builder.isCancelled())) {
                        //expand cancelled
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, origId);
                        return;
                    }

                    if (pl != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // AudioService receives the old playlist, before currentPlaylist is
                        // switched to the expanded one.
                        AudioService.onPlaylistExpanded(oldPl);

                        if (pl != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaced before broadcasting, as in the load path.
                            currentPlaylist = pl;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, pl.id);
                            localBroadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, origId);
                        return;
                    }

                    // Saving happens after the expanded broadcast, so the status runs EXPANDED,
                    // SAVING, then SAVED or ERROR_SAVING.
                    if (saveAfterExpanding) {
                        savePlaylist(pl, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }

            } else if (ACTION_SAVE.equals(action)) {
                // SAVING is set here, and savePlaylist sets it again once its inputs pass
                // validation.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = currentPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so a cancel takes
        // effect while the worker is still handling an earlier intent. The cancelled flag is set
        // only here and is never reset, so it stays true for this instance.
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCELLED;
            }
            if (builder != null) {
                builder.cancel();
            }

            // Stopping the service leads to onDestroy, which cancels any work still running.
            stopSelf();
        }
        // The superclass still queues the cancel intent; onHandleIntent then treats it as a no-op.
        return super.onStartCommand(intent, flags, startId);
    }
}
