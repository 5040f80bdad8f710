/*
 * A player screen whose long press fetches track info. fetchTrackInfo starts an AudioLoader for
 * the item in the playlist's folder, and FetchCallback hands its result to readTrackInfo together
 * with three answer objects. The metadata and item answers store the title and the values in this
 * screen's fields, clear the pending item and task, set trackInfoUpdated and call showDialog(2).
 * onPrepareDialog then copies those fields into dialog 2 through fillTrackInfo; the failure answer
 * shows a toast instead.
 */
package com.velsalor.avb;

import android.app.Dialog;
import android.os.AsyncTask;
import android.widget.Toast;

/**
 * The player screen of the Audioplayer_1615472250_2bc919cce0 tracks. Track info: the AudioLoader resolves the
 * item for its FetchCallback, whose result is read and answered through TrackInfoCallback,
 * ItemInfoRunnable (no metadata) or FailureRunnable (failed), which fill the fields that dialog 2
 * shows.
 */
public class Audioplayer_1615472250_2bc919cce0 extends AudioplayerActivity {

    /**
     * In the order of the base screen's five rows, so genre and comment sit in the rows whose ids
     * are year and shoutcast.
     */
    private static final int[] INFO_HEADINGS = {R.string.track_info_artist, R.string.track_info_album, R.string.track_info_genre, R.string.track_info_comment, R.string.track_info_description};

    String errorMessage;
    String trackTitle;
    String trackArtist;
    String trackAlbum;
    String trackGenre;
    String trackComment;
    String trackDescription;
    /** Set once the fields hold info for dialog 2. */
    boolean trackInfoUpdated;

    public Audioplayer_1615472250_2bc919cce0() {
        super("Audioplayer_1615472250_2bc919cce0", Audioplayer_1615472250_2bc919cce0_PlaylistManager.getActionPrefix(),
                Audioplayer_1615472250_2bc919cce0_PlaylistManager.class, R.string.Audioplayer_1615472250_2bc919cce0_activity_title,
                R.layout.audio_list_row_1615472250_2bc919cce0, R.array.Audioplayer_1615472250_2bc919cce0_track_files, R.array.Audioplayer_1615472250_2bc919cce0_track_titles,
                R.array.Audioplayer_1615472250_2bc919cce0_track_descriptions, R.array.Audioplayer_1615472250_2bc919cce0_track_types);
    }

    @Override
    protected Playlist getManagerPlaylist() {
        return Audioplayer_1615472250_2bc919cce0_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    protected void setManagerPlaylist(Playlist playlist) {
        Audioplayer_1615472250_2bc919cce0_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    protected AsyncTask<?, ?, ?> fetchTrackInfo(AudioItem item) {
        // A list is present here, because the base screen adds the menu item, and so reaches this
        // call, only while a list is held.
        return new AudioLoader(this, playlist.folder, new FetchCallback(this, item)).execute(item);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Until the first answer sets trackInfoUpdated, dialog 2 keeps its layout's text, and the
        // base class's posted check removes it.
        if (id == 2 && trackInfoUpdated) {
            // Values are passed in INFO_HEADINGS order, one per row.
            fillTrackInfo(trackTitle, INFO_HEADINGS, trackArtist, trackAlbum, trackGenre, trackComment, trackDescription);
        }
    }

    /**
     * AudioLoader callback bound to one audioItem of outer.
     */
    static final class FetchCallback implements AudioLoader.Callback {
        final Audioplayer_1615472250_2bc919cce0 outer;
        final AudioItem audioItem;

        FetchCallback(final Audioplayer_1615472250_2bc919cce0 outer, final AudioItem audioItem) {
            this.outer = outer;
            this.audioItem = audioItem;
        }

        @Override public final void onResult(LoadResult result) {
            // Hands the item and its result on to be read.
            this.outer.readTrackInfo(result, new TrackInfoCallback(this.outer, this.audioItem), new ItemInfoRunnable(this.outer, this.audioItem), new FailureRunnable(this.outer));
        }

        @Override public final void onError(String errMsg, int errorCode) {
            // Only codes -3 and -1 store the message. Other codes are ignored.
            if (errorCode == -3) {
                outer.errorMessage = errMsg;
            } else if (errorCode == AudioLoader.ERROR){
                outer.errorMessage = errMsg;
            }
        }
    }

    static final class TrackInfoCallback implements MetadataCallback {
        final Audioplayer_1615472250_2bc919cce0 outer;
        final AudioItem audioItem;

        TrackInfoCallback(final Audioplayer_1615472250_2bc919cce0 outer, final AudioItem audioItem) {
            this.outer = outer;
            this.audioItem = audioItem;
        }

        /**
         * Title and description always come from audioItem, and the comment is always cleared. Artist,
         * album and genre become empty strings when track is null. Dialog 3 is removed before dialog 2
         * is shown.
         */
        @Override public final void onTrackInfo(final TrackInfo track) {
            outer.removeDialog(3);
            // The fetch is finished, so onDestroy or a later cancel has nothing to stop.
            outer.infoTask = null;
            outer.trackTitle = audioItem.title;
            if (track != null) {
                outer.trackArtist = track.artist;
                outer.trackAlbum = track.album;
                outer.trackGenre = track.genre;
            } else {
                outer.trackArtist = "";
                outer.trackAlbum = "";
                outer.trackGenre = "";
            }
            outer.trackComment = "";
            outer.trackDescription = audioItem.description;
            // Scrolled back before showDialog, so a reopened dialog starts at its top.
            outer.resetTrackInfoScroll();
            // Must be set before showDialog(2), because showDialog runs onPrepareDialog, which
            // fills the dialog only when this is true.
            outer.trackInfoUpdated = true;
            outer.infoItem = null;
            outer.showDialog(2);
        }
    }

    static final class ItemInfoRunnable implements Runnable {
        final Audioplayer_1615472250_2bc919cce0 outer;
        final AudioItem audioItem;

        ItemInfoRunnable(final Audioplayer_1615472250_2bc919cce0 outer, final AudioItem audioItem) {
            this.outer = outer;
            this.audioItem = audioItem;
        }

        /**
         * Same result as a null track in TrackInfoCallback, without metadata. Here infoItem is cleared
         * before the fields are set and before trackInfoUpdated, not after.
         */
        @Override public final void run() {
            outer.removeDialog(3);
            outer.infoTask = null;
            outer.infoItem = null;
            outer.trackTitle = audioItem.title;
            outer.trackArtist = "";
            outer.trackAlbum = "";
            outer.trackGenre = "";
            outer.trackComment = "";
            outer.trackDescription = audioItem.description;
            outer.resetTrackInfoScroll();
            // Set before showDialog(2) for the same reason as in TrackInfoCallback.
            outer.trackInfoUpdated = true;
            outer.showDialog(2);
        }
    }

    static final class FailureRunnable implements Runnable {
        final Audioplayer_1615472250_2bc919cce0 outer;

        FailureRunnable(final Audioplayer_1615472250_2bc919cce0 outer) {
            this.outer = outer;
        }

        /**
         * The failure path removes dialog 3 and shows a long toast instead of dialog 2.
         */
        @Override public final void run() {
            // Dialog 2 is not shown, so the fields keep any info from an earlier answer.
            outer.removeDialog(3);
            Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
