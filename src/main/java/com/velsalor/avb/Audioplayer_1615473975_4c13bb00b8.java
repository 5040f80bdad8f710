package com.velsalor.avb;

import android.app.Dialog;
import android.os.AsyncTask;

/**
 * The player screen of the Audioplayer_1615473975_4c13bb00b8 tracks. Track info: the StreamMetadataFetcher
 * fetches the item's metadata for $16, which access$3300 answers through $17, $18 (nothing
 * known) or $19 (failed), which fill the fields that dialog 2 shows.
 */
public class Audioplayer_1615473975_4c13bb00b8 extends AudioplayerActivity {

    private static final int[] INFO_HEADINGS = {R.string.track_info_artist, R.string.track_info_album, R.string.track_info_year, R.string.track_info_comment, R.string.track_info_location};

    String metadataError;
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoYear;
    String infoComment;
    String infoUrl;
    /** Set once the fields hold info for dialog 2. */
    boolean showTrackInfo;

    public Audioplayer_1615473975_4c13bb00b8() {
        super("Audioplayer_1615473975_4c13bb00b8", Audioplayer_1615473975_4c13bb00b8_PlaylistManager.getPackagePrefix(),
                Audioplayer_1615473975_4c13bb00b8_PlaylistManager.class, R.string.Audioplayer_1615473975_4c13bb00b8_activity_title,
                R.layout.audio_list_row_1615473975_4c13bb00b8, R.array.Audioplayer_1615473975_4c13bb00b8_track_files, R.array.Audioplayer_1615473975_4c13bb00b8_track_titles,
                R.array.Audioplayer_1615473975_4c13bb00b8_track_descriptions, R.array.Audioplayer_1615473975_4c13bb00b8_track_types);
    }

    @Override
    protected Playlist getManagerPlaylist() {
        return Audioplayer_1615473975_4c13bb00b8_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    protected void setManagerPlaylist(Playlist playlist) {
        Audioplayer_1615473975_4c13bb00b8_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    protected AsyncTask<?, ?, ?> fetchTrackInfo(AudioItem item) {
        return new StreamMetadataFetcher(this, playlist.folder, new Audioplayer_1615473975_4c13bb00b8$16(this, item)).execute(item);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2 && showTrackInfo) {
            fillTrackInfo(infoTitle, INFO_HEADINGS, infoArtist, infoAlbum, infoYear, infoComment, infoUrl);
        }
    }

    static void access$3300(Audioplayer_1615473975_4c13bb00b8 screen, AudioItem item, StreamMetadata metadata) {
        screen.answerTrackInfo(metadata, new Audioplayer_1615473975_4c13bb00b8$17(screen, item), new Audioplayer_1615473975_4c13bb00b8$18(screen, item), new Audioplayer_1615473975_4c13bb00b8$19(screen));
    }

    /** The fetch is over: no task is left to cancel. */
    static void access$5300(Audioplayer_1615473975_4c13bb00b8 screen) {
        screen.infoTask = null;
    }

    /** New info: dialog 2 goes back to its top. */
    static void access$5100(Audioplayer_1615473975_4c13bb00b8 screen) {
        screen.resetTrackInfoScroll();
    }

    /** The item asked for is answered. */
    static void access$5500(Audioplayer_1615473975_4c13bb00b8 screen) {
        screen.infoItem = null;
    }
}
