/*
 * Shows one bundle of tracks through the shared player base and answers track-info requests for a
 * chosen item. fetchTrackInfo starts an AudioLoader whose FetchCallback is tied to that item and
 * hands the load result to the base readTrackInfo along with three handlers. TrackInfoCallback and
 * ItemInfoRunnable write the activity's info fields, set infoDialogPending and call showDialog(2),
 * after which onPrepareDialog passes the fields to fillTrackInfo. FailureRunnable only removes
 * dialog 3 and shows a toast.
 */
package com.velsalor.avb;

import android.app.Dialog;
import android.os.AsyncTask;
import android.widget.Toast;

/**
 * The player screen of the Audioplayer_1615473228_e6a8542974 tracks. Track info: the AudioLoader resolves the
 * item for its FetchCallback, whose result is read and answered through TrackInfoCallback,
 * ItemInfoRunnable (no metadata) or FailureRunnable (failed), which fill the fields that dialog 2
 * shows.
 */
public class Audioplayer_1615473228_e6a8542974 extends AudioplayerActivity {

    /**
     * The headings pair by position with the five values after the title in onPrepareDialog. For
     * example, index 0 goes with infoArtist and index 3 with infoComment, so reordering one list
     * without the other mislabels the rows.
     */
    private static final int[] INFO_HEADINGS = {R.string.track_info_artist, R.string.track_info_album, R.string.track_info_genre, R.string.track_info_comment, R.string.track_info_description};

    /**
     * Written only by FetchCallback.onError, and only for code -3 or AudioLoader.ERROR.
     */
    String errorMessage;
    /**
     * The info fields are shared by the handlers and read by onPrepareDialog. Each success handler
     * rewrites all of them, using empty strings where no value exists.
     */
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoGenre;
    String infoComment;
    String infoDescription;
    /** Set once the fields hold info for dialog 2. */
    boolean infoDialogPending;

    public Audioplayer_1615473228_e6a8542974() {
        super("Audioplayer_1615473228_e6a8542974", Audioplayer_1615473228_e6a8542974_PlaylistManager.getActionPrefix(),
                Audioplayer_1615473228_e6a8542974_PlaylistManager.class, R.string.Audioplayer_1615473228_e6a8542974_activity_title,
                R.layout.audio_list_row_1615473228_e6a8542974, R.array.Audioplayer_1615473228_e6a8542974_track_files, R.array.Audioplayer_1615473228_e6a8542974_track_titles,
                R.array.Audioplayer_1615473228_e6a8542974_track_descriptions, R.array.Audioplayer_1615473228_e6a8542974_track_types);
    }

    @Override
    protected Playlist getManagerPlaylist() {
        // The playlist is kept through static methods of the manager class, not on this activity
        // instance.
        return Audioplayer_1615473228_e6a8542974_PlaylistManager.getLoadedPlaylist();
    }

    @Override
    protected void setManagerPlaylist(Playlist playlist) {
        Audioplayer_1615473228_e6a8542974_PlaylistManager.setLoadedPlaylist(playlist);
    }

    @Override
    protected AsyncTask<?, ?, ?> fetchTrackInfo(AudioItem item) {
        // Each request gets a new loader and a callback bound to the given item, and the playlist
        // folder is read at call time.
        return new AudioLoader(this, playlist.folder, new FetchCallback(this, item)).execute(item);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Android calls onPrepareDialog every time a managed dialog is shown, so fields written
        // before showDialog(2) reach fillTrackInfo. Until a handler sets the flag, nothing is
        // filled, and the flag is never cleared in this class.
        if (id == 2 && infoDialogPending) {
            fillTrackInfo(infoTitle, INFO_HEADINGS, infoArtist, infoAlbum, infoGenre, infoComment, infoDescription);
        }
    }

    /**
     * Bound to one AudioItem, this forwards load results for it to the activity.
     */
    static final class FetchCallback implements AudioLoader.Callback {
        final Audioplayer_1615473228_e6a8542974 outer;
        final AudioItem item;

        FetchCallback(Audioplayer_1615473228_e6a8542974 activity, AudioItem item) {
            this.outer = activity;
            this.item = item;
        }

        @Override
        public final void onError(String message, int code) {
            // only codes -3 and -1 keep their message
            if(code == -3 || code == AudioLoader.ERROR) {
                this.outer.errorMessage = message;
            }

        }

        @Override
        public final void onResult(LoadResult result) {
            // The result is passed on together with the item this callback was created for.
            this.outer.readTrackInfo(result, new TrackInfoCallback(this.outer, this.item), new ItemInfoRunnable(this.outer, this.item), new FailureRunnable(this.outer));
        }
    }

    static final class TrackInfoCallback implements MetadataCallback {
        final Audioplayer_1615473228_e6a8542974 outer;
        final AudioItem item;

        TrackInfoCallback(Audioplayer_1615473228_e6a8542974 activity, AudioItem item) {
            this.outer = activity;
            this.item = item;
        }

        /**
         * Dialog 3 is removed before dialog 2 is shown, so both never appear together.
         */
        @Override
        public final void onTrackInfo(TrackInfo info) {
            this.outer.removeDialog(3);
            // The success paths clear infoTask and infoItem on the activity, while FailureRunnable
            // leaves both untouched.
            this.outer.infoTask = null;
            // The title always comes from the item, even when info is present.
            this.outer.infoTitle = this.item.title;
            if(info != null) {
                this.outer.infoArtist = info.artist;
                this.outer.infoAlbum = info.album;
                this.outer.infoGenre = info.genre;
            } else {
                this.outer.infoArtist = "";
                this.outer.infoAlbum = "";
                this.outer.infoGenre = "";
            }

            // The comment field is always cleared because TrackInfo does not supply it.
            this.outer.infoComment = "";
            this.outer.infoDescription = this.item.description;
            this.outer.resetTrackInfoScroll();
            // The pending flag is set before showDialog so the dialog setup can see it.
            this.outer.infoDialogPending = true;
            this.outer.infoItem = null;
            this.outer.showDialog(2);
        }
    }

    /**
     * This is the fallback when no metadata is fetched. It fills the same fields as the metadata
     * callback, using only the item's title and description.
     */
    static final class ItemInfoRunnable implements Runnable {
        final Audioplayer_1615473228_e6a8542974 outer;
        final AudioItem item;

        ItemInfoRunnable(Audioplayer_1615473228_e6a8542974 activity, AudioItem item) {
            this.outer = activity;
            this.item = item;
        }

        @Override
        public final void run() {
            // This reaches the same end state as TrackInfoCallback with a null info; only the
            // point where infoItem is cleared differs.
            this.outer.removeDialog(3);
            this.outer.infoTask = null;
            this.outer.infoItem = null;
            this.outer.infoTitle = this.item.title;
            this.outer.infoArtist = "";
            this.outer.infoAlbum = "";
            this.outer.infoGenre = "";
            this.outer.infoComment = "";
            this.outer.infoDescription = this.item.description;
            this.outer.resetTrackInfoScroll();
            // All fields are assigned before the flag, so onPrepareDialog never reads a mix of
            // this item and an earlier one.
            this.outer.infoDialogPending = true;
            this.outer.showDialog(2);
        }
    }

    /**
     * This runs when track info cannot be fetched. It closes dialog 3 and shows a toast instead of the
     * info dialog.
     */
    static final class FailureRunnable implements Runnable {
        final Audioplayer_1615473228_e6a8542974 outer;

        FailureRunnable(Audioplayer_1615473228_e6a8542974 activity) {
            this.outer = activity;
        }

        @Override
        public final void run() {
            // No info field and not infoDialogPending changes here, so dialog 2's data stays as it
            // was last set.
            this.outer.removeDialog(3);
            Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
