package com.velsalor.avb;

import android.app.Dialog;
import android.os.AsyncTask;

/**
 * The player screen of the Audioplayer_1615472250_2bc919cce0 tracks. Track info: the AudioLoader resolves the
 * item for $16, whose result access$3300 reads, answering through $17, $18 (no metadata) or
 * $19 (failed), which fill the fields that dialog 2 shows.
 */
public class Audioplayer_1615472250_2bc919cce0 extends AudioplayerActivity {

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
        return new AudioLoader(this, playlist.folder, new Audioplayer_1615472250_2bc919cce0$16(this, item)).execute(item);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2 && trackInfoUpdated) {
            fillTrackInfo(trackTitle, INFO_HEADINGS, trackArtist, trackAlbum, trackGenre, trackComment, trackDescription);
        }
    }

    static void access$3300(Audioplayer_1615472250_2bc919cce0 screen, AudioItem item, LoadResult result) {
        screen.readTrackInfo(result, new Audioplayer_1615472250_2bc919cce0$17(screen, item), new Audioplayer_1615472250_2bc919cce0$18(screen, item), new Audioplayer_1615472250_2bc919cce0$19(screen));
    }

    /** The fetch is over: no task is left to cancel. */
    static void access$5300(Audioplayer_1615472250_2bc919cce0 screen) {
        screen.infoTask = null;
    }

    /** New info: dialog 2 goes back to its top. */
    static void access$5100(Audioplayer_1615472250_2bc919cce0 screen) {
        screen.resetTrackInfoScroll();
    }

    /** The item asked for is answered. */
    static void access$5500(Audioplayer_1615472250_2bc919cce0 screen) {
        screen.infoItem = null;
    }
}
