/*
 * Plays one bundle of tracks through the shared player base and shows track info for a selected
 * item, with a date row among the headings. fetchTrackInfo runs an AudioLoader whose FetchCallback
 * keeps the activity and the item, and it passes the load result to the base readTrackInfo with
 * three handlers. TrackInfoCallback and ItemInfoRunnable fill the info fields, raise infoReady and
 * call showDialog(2), and onPrepareDialog then forwards the fields to fillTrackInfo.
 * FailureRunnable shows a toast instead.
 */
package com.velsalor.avb;

import android.app.Dialog;
import android.os.AsyncTask;
import android.widget.Toast;

/**
 * The player screen of the Audioplayer_1615555664_6d52c500d6 tracks. Track info: the AudioLoader resolves the
 * item for its FetchCallback, whose result is read and answered through TrackInfoCallback,
 * ItemInfoRunnable (no metadata) or FailureRunnable (failed), which fill the fields that dialog 2
 * shows.
 */
public class Audioplayer_1615555664_6d52c500d6 extends AudioplayerActivity {

    /**
     * The heading order must match the values after the title in onPrepareDialog. Index 3, the
     * date heading, pairs with infoDate, which every handler sets to an empty string.
     */
    private static final int[] INFO_HEADINGS = {R.string.track_info_artist, R.string.track_info_album, R.string.track_info_genre, R.string.track_info_date, R.string.track_info_description};

    /**
     * Receives the message from FetchCallback.onError only for code -3 or AudioLoader.ERROR.
     */
    String statusMessage;
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoGenre;
    /**
     * Blank on both success paths; no handler fills it from trackInfo.
     */
    String infoDate;
    /**
     * Comes from the item's description, not from trackInfo.
     */
    String infoDescription;
    /** Set once the fields hold info for dialog 2. */
    boolean infoReady;

    public Audioplayer_1615555664_6d52c500d6() {
        // Ties the base player to the manager's action prefix and class, and to this screen's
        // title, row layout and four track arrays.
        super("Audioplayer_1615555664_6d52c500d6", Audioplayer_1615555664_6d52c500d6_PlaylistManager.getActionPrefix(),
                Audioplayer_1615555664_6d52c500d6_PlaylistManager.class, R.string.Audioplayer_1615555664_6d52c500d6_activity_title,
                R.layout.audio_list_row_1615555664_6d52c500d6, R.array.Audioplayer_1615555664_6d52c500d6_track_files, R.array.Audioplayer_1615555664_6d52c500d6_track_titles,
                R.array.Audioplayer_1615555664_6d52c500d6_track_descriptions, R.array.Audioplayer_1615555664_6d52c500d6_track_types);
    }

    @Override
    protected Playlist getManagerPlaylist() {
        // Both accessors go through the manager class's static methods, so the playlist is not
        // stored on this instance.
        return Audioplayer_1615555664_6d52c500d6_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    protected void setManagerPlaylist(Playlist playlist) {
        Audioplayer_1615555664_6d52c500d6_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    protected AsyncTask<?, ?, ?> fetchTrackInfo(AudioItem item) {
        // Every call creates a loader and a callback bound to the item, and the folder is taken
        // from the current playlist at call time.
        return new AudioLoader(this, playlist.folder, new FetchCallback(this, item)).execute(item);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Android invokes onPrepareDialog before each display of a managed dialog, so this check
        // runs on every showDialog(2). Before any handler raises infoReady, fillTrackInfo is
        // skipped, and nothing here resets infoReady.
        if (id == 2 && infoReady) {
            fillTrackInfo(infoTitle, INFO_HEADINGS, infoArtist, infoAlbum, infoGenre, infoDate, infoDescription);
        }
    }

    /**
     * Receives the result of loading a single audio item for the player activity.
     */
    static final class FetchCallback implements AudioLoader.Callback {

        /**
         * Used by onResult to build the handlers and by onError to store the message.
         */
        final Audioplayer_1615555664_6d52c500d6 activity;

        /** Item to load. */
        final AudioItem audioItem;

        FetchCallback(Audioplayer_1615555664_6d52c500d6 activity, AudioItem audioItem) {
            this.activity = activity;
            this.audioItem = audioItem;
        }

        @Override
        public final void onResult(LoadResult loadResult) {
            // Passes along the item captured at construction, so each result is reported against the item
            // this callback was made for.
            activity.readTrackInfo(loadResult, new TrackInfoCallback(activity, audioItem), new ItemInfoRunnable(activity, audioItem), new FailureRunnable(activity));
        }

        @Override
        public final void onError(String message, int code) {
            // Keep the message only for statuses -3 and -1.
            if (code == -3 || code == AudioLoader.ERROR) {
                // Each kept message replaces the previous value of statusMessage.
                activity.statusMessage = message;
            }
        }
    }

    /**
     * Fills in the activity's info values from the track info received, then shows the info dialog.
     */
    static final class TrackInfoCallback implements MetadataCallback {

        final Audioplayer_1615555664_6d52c500d6 activity;

        /** Item to load. */
        final AudioItem audioItem;

        TrackInfoCallback(Audioplayer_1615555664_6d52c500d6 activity, AudioItem audioItem) {
            this.activity = activity;
            this.audioItem = audioItem;
        }

        @Override
        public final void onTrackInfo(TrackInfo trackInfo) {
            // Dialog 3 is removed before the info fields change and dialog 2 is shown.
            activity.removeDialog(3);
            // infoTask is cleared immediately, and infoItem only just before showDialog(2).
            activity.infoTask = null;
            // Display the item's own values even if no track info retrieved.
            activity.infoTitle = audioItem.title;
            // With no track info, artist, album and genre become empty strings, so nothing from an earlier
            // item carries over.
            if (trackInfo != null) {
                activity.infoArtist = trackInfo.artist;
                activity.infoAlbum = trackInfo.album;
                activity.infoGenre = trackInfo.genre;
            } else {
                activity.infoArtist = "";
                activity.infoAlbum = "";
                activity.infoGenre= "";
            }
            // The date row is blanked on every success path, even when trackInfo is present.
            activity.infoDate = "";
            activity.infoDescription = audioItem.description;
            activity.resetTrackInfoScroll();
            // infoReady is set only after every info field is assigned, and before showDialog(2).
            activity.infoReady = true;
            activity.infoItem = null;
            activity.showDialog(2);
        }
    }

    /**
     * Fills in the activity's info values from the audio item alone, then shows the info dialog.
     * Runs on UI thread.
     */
    static final class ItemInfoRunnable implements Runnable {

        final Audioplayer_1615555664_6d52c500d6 activity;

        final AudioItem audioItem;

        ItemInfoRunnable(Audioplayer_1615555664_6d52c500d6 activity, AudioItem audioItem) {
            this.activity = activity;
            this.audioItem = audioItem;
        }

        @Override
        public final void run() {
            activity.removeDialog(3);
            activity.infoTask = null;
            // Here infoItem is cleared before the fields, unlike in TrackInfoCallback, which
            // clears it after raising infoReady.
            activity.infoItem = null;
            // No track info available. Display the item's own values.
            activity.infoTitle = audioItem.title;
            // Empty strings replace any values left from an earlier item.
            activity.infoArtist = "";
            activity.infoAlbum = "";
            activity.infoGenre = "";
            activity.infoDate = "";
            // For example, title "Intro" with description "Live" yields a dialog showing those two
            // values and four blank rows.
            activity.infoDescription = audioItem.description;
            activity.resetTrackInfoScroll();
            // infoReady is set only after every info field is assigned, and before showDialog(2).
            activity.infoReady = true;
            activity.showDialog(2);
        }
    }

    /**
     * Report track info load failure. Runs on UI thread.
     */
    static final class FailureRunnable implements Runnable {

        final Audioplayer_1615555664_6d52c500d6 activity;

        FailureRunnable(Audioplayer_1615555664_6d52c500d6 activity) {
            this.activity = activity;
        }

        @Override
        public final void run() {
            // The info fields and infoReady are left unchanged. Only dialog 3 is removed and the failure
            // is shown.
            activity.removeDialog(3);
            // The toast uses the activity as its context, and infoTask and infoItem are left as
            // they were.
            Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
