/*
 * Plays one bundle of tracks through the shared player base and builds a track-info dialog for a
 * selected item. fetchTrackInfo runs an AudioLoader with a FetchCallback holding the player and
 * the item, and onResult gives the result to the base readTrackInfo with three handlers. The two
 * success handlers write the info fields, including the item's uri as infoPath, then set
 * showTrackInfo and call showDialog(2) so onPrepareDialog can pass them to fillTrackInfo.
 * FailureRunnable only removes dialog 3 and shows a toast.
 */
package com.velsalor.avb;

import android.app.Dialog;
import android.os.AsyncTask;
import android.widget.Toast;

/**
 * The player screen of the Audioplayer_1615554759_b8d6a2de7f tracks. Track info: the AudioLoader resolves the
 * item for its FetchCallback, whose result is read and answered through TrackInfoCallback,
 * ItemInfoRunnable (no metadata) or FailureRunnable (failed), which fill the fields that dialog 2
 * shows.
 */
public class Audioplayer_1615554759_b8d6a2de7f extends AudioplayerActivity {

    /**
     * Five headings are matched by index to the values after the title in onPrepareDialog. The
     * last one, location, pairs with infoPath.
     */
    private static final int[] INFO_HEADINGS = {R.string.track_info_artist, R.string.track_info_album, R.string.track_info_genre, R.string.track_info_comment, R.string.track_info_location};

    /**
     * Written in FetchCallback.onError when code is -3 or AudioLoader.ERROR; other codes keep the
     * earlier value.
     */
    String errorMessage;
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoGenre;
    String infoComment;
    /**
     * Set from the item's uri on both success paths, never from track metadata.
     */
    String infoPath;
    /** Set once the fields hold info for dialog 2. */
    boolean showTrackInfo;

    public Audioplayer_1615554759_b8d6a2de7f() {
        // Passes the manager's action prefix and class, plus this screen's title, row layout and
        // track arrays, to the base.
        super("Audioplayer_1615554759_b8d6a2de7f", Audioplayer_1615554759_b8d6a2de7f_PlaylistManager.getActionPrefix(),
                Audioplayer_1615554759_b8d6a2de7f_PlaylistManager.class, R.string.Audioplayer_1615554759_b8d6a2de7f_activity_title,
                R.layout.audio_list_row_1615554759_b8d6a2de7f, R.array.Audioplayer_1615554759_b8d6a2de7f_track_files, R.array.Audioplayer_1615554759_b8d6a2de7f_track_titles,
                R.array.Audioplayer_1615554759_b8d6a2de7f_track_descriptions, R.array.Audioplayer_1615554759_b8d6a2de7f_track_types);
    }

    @Override
    protected Playlist getManagerPlaylist() {
        // The playlist is read and written only through the manager class's static methods.
        return Audioplayer_1615554759_b8d6a2de7f_PlaylistManager.getLoadedPlaylist();
    }

    @Override
    protected void setManagerPlaylist(Playlist playlist) {
        Audioplayer_1615554759_b8d6a2de7f_PlaylistManager.setLoadedPlaylist(playlist);
    }

    @Override
    protected AsyncTask<?, ?, ?> fetchTrackInfo(AudioItem item) {
        // A new loader is made for each request. The task is returned to the base caller, and the
        // handlers later clear infoTask.
        return new AudioLoader(this, playlist.folder, new FetchCallback(this, item)).execute(item);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // onPrepareDialog runs before each showing of a managed dialog. showTrackInfo keeps
        // fillTrackInfo from running before any info has been stored.
        if (id == 2 && showTrackInfo) {
            fillTrackInfo(infoTitle, INFO_HEADINGS, infoArtist, infoAlbum, infoGenre, infoComment, infoPath);
        }
    }

    /**
     * Bound to one player and one item, so a result that arrives late is still handed back with the
     * item it was requested for.
     */
    static final class FetchCallback implements AudioLoader.Callback {
        final Audioplayer_1615554759_b8d6a2de7f player;
        final AudioItem item;

        FetchCallback(Audioplayer_1615554759_b8d6a2de7f player, AudioItem item) {
            this.player = player;
            this.item = item;
        }

        @Override
        public final void onResult(LoadResult loadResult) {
            // The three handlers are created for each result, and readTrackInfo in the base
            // decides which one runs.
            this.player.readTrackInfo(loadResult, new TrackInfoCallback(this.player, this.item), new ItemInfoRunnable(this.player, this.item), new FailureRunnable(this.player));
        }

        @Override
        public final void onError(String message, int code) {
            // Only error codes keep the message
            if (code == -3 || code == AudioLoader.ERROR) {
                // A kept message overwrites any earlier one; for other codes, nothing is stored.
                this.player.errorMessage = message;
            }
        }
    }

    /**
     * Title and path always come from the item, not the metadata. A null trackInfo leaves artist,
     * album and genre as empty strings. The comment is always cleared.
     */
    static final class TrackInfoCallback implements MetadataCallback {
        final Audioplayer_1615554759_b8d6a2de7f player;
        final AudioItem item;

        TrackInfoCallback(Audioplayer_1615554759_b8d6a2de7f player, AudioItem item) {
            this.player = player;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(TrackInfo trackInfo) {
            // Dialog 3 is removed before dialog 2 is shown at the end.
            this.player.removeDialog(3);
            // infoTask is cleared first, while infoItem is cleared only just before showDialog(2).
            this.player.infoTask = null;
            this.player.infoTitle = this.item.title;
            if (trackInfo != null) {
                this.player.infoArtist = trackInfo.artist;
                this.player.infoAlbum = trackInfo.album;
                this.player.infoGenre = trackInfo.genre;
            } else {
                this.player.infoArtist = "";
                this.player.infoAlbum = "";
                this.player.infoGenre = "";
            }
            this.player.infoComment = "";
            this.player.infoPath = this.item.uri;
            this.player.resetTrackInfoScroll();
            // The flag is raised after every field is written, so onPrepareDialog reads a complete
            // set.
            this.player.showTrackInfo = true;
            this.player.infoItem = null;
            this.player.showDialog(2);
        }
    }

    /**
     * Fills the info fields from the item alone, with artist, album, genre and comment left empty.
     * infoItem is cleared before the fields are set here, not after as in the metadata callback.
     */
    static final class ItemInfoRunnable implements Runnable {
        final Audioplayer_1615554759_b8d6a2de7f player;
        final AudioItem item;

        ItemInfoRunnable(Audioplayer_1615554759_b8d6a2de7f player, AudioItem item) {
            this.player = player;
            this.item = item;
        }

        @Override
        public final void run() {
            this.player.removeDialog(3);
            this.player.infoTask = null;
            // For example, an item titled "Intro" with no metadata shows "Intro", four blank rows
            // and its uri as the location.
            this.player.infoItem = null;
            this.player.infoTitle = this.item.title;
            this.player.infoArtist = "";
            this.player.infoAlbum = "";
            this.player.infoGenre = "";
            this.player.infoComment = "";
            this.player.infoPath = this.item.uri;
            this.player.resetTrackInfoScroll();
            this.player.showTrackInfo = true;
            this.player.showDialog(2);
        }
    }

    static final class FailureRunnable implements Runnable {
        final Audioplayer_1615554759_b8d6a2de7f player;

        FailureRunnable(Audioplayer_1615554759_b8d6a2de7f player) {
            this.player = player;
        }

        @Override
        public final void run() {
            // infoTask, infoItem, the info fields and showTrackInfo all keep their previous
            // values.
            this.player.removeDialog(3);
            // No info fields are set and no dialog is shown after dialog 3 is removed.
            Toast.makeText(this.player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
