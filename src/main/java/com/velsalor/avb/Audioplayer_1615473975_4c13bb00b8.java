/*
 * Shows one bundle of tracks through the shared player base, with track info obtained by a
 * StreamMetadataFetcher. fetchTrackInfo starts the fetcher with a FetchCallback bound to the item,
 * and onMetadata passes the metadata to the base answerTrackInfo with three handlers.
 * TrackInfoCallback and ItemInfoRunnable fill the info fields, set showTrackInfo and call
 * showDialog(2), and onPrepareDialog forwards those fields to fillTrackInfo. FailureRunnable
 * removes dialog 3 and shows a toast without touching the fields.
 */
package com.velsalor.avb;

import android.app.Dialog;
import android.os.AsyncTask;
import android.widget.Toast;

/**
 * The player screen of the Audioplayer_1615473975_4c13bb00b8 tracks. Track info: the StreamMetadataFetcher
 * fetches the item's metadata for its FetchCallback, which answers through TrackInfoCallback,
 * ItemInfoRunnable (nothing known) or FailureRunnable (failed), which fill the fields that dialog 2
 * shows.
 */
public class Audioplayer_1615473975_4c13bb00b8 extends AudioplayerActivity {

    /**
     * The order matches the values after the title in onPrepareDialog: year pairs with infoYear,
     * comment with infoComment and location with infoUrl.
     */
    private static final int[] INFO_HEADINGS = {R.string.track_info_artist, R.string.track_info_album, R.string.track_info_year, R.string.track_info_comment, R.string.track_info_location};

    /**
     * Set from onStatus for code -3 or AudioLoader.ERROR. Code -2 and any other code leave it
     * unchanged.
     */
    String metadataError;
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoYear;
    String infoComment;
    /**
     * Holds the item's uri, which is shown under the location heading.
     */
    String infoUrl;
    /** Set once the fields hold info for dialog 2. */
    boolean showTrackInfo;

    public Audioplayer_1615473975_4c13bb00b8() {
        // The second argument comes from getPackagePrefix on the manager class, and the rest are
        // this screen's resource ids.
        super("Audioplayer_1615473975_4c13bb00b8", Audioplayer_1615473975_4c13bb00b8_PlaylistManager.getPackagePrefix(),
                Audioplayer_1615473975_4c13bb00b8_PlaylistManager.class, R.string.Audioplayer_1615473975_4c13bb00b8_activity_title,
                R.layout.audio_list_row_1615473975_4c13bb00b8, R.array.Audioplayer_1615473975_4c13bb00b8_track_files, R.array.Audioplayer_1615473975_4c13bb00b8_track_titles,
                R.array.Audioplayer_1615473975_4c13bb00b8_track_descriptions, R.array.Audioplayer_1615473975_4c13bb00b8_track_types);
    }

    @Override
    protected Playlist getManagerPlaylist() {
        // Read through the manager class's static getter, the counterpart of setManagerPlaylist
        // below.
        return Audioplayer_1615473975_4c13bb00b8_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    protected void setManagerPlaylist(Playlist playlist) {
        Audioplayer_1615473975_4c13bb00b8_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    protected AsyncTask<?, ?, ?> fetchTrackInfo(AudioItem item) {
        // The fetcher gets the activity, the playlist folder and a per-item callback, and it is
        // executed with the same item.
        return new StreamMetadataFetcher(this, playlist.folder, new FetchCallback(this, item)).execute(item);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // This runs on every showDialog(2). fillTrackInfo is called only after a handler has set
        // showTrackInfo, which this class never resets.
        if (id == 2 && showTrackInfo) {
            fillTrackInfo(infoTitle, INFO_HEADINGS, infoArtist, infoAlbum, infoYear, infoComment, infoUrl);
        }
    }

    /**
     * Keeps the item the fetch was started for and hands the metadata to the outer player together
     * with that item.
     */
    static final class FetchCallback
        implements StreamMetadataFetcher.Callback
    {
        @Override
        public final void onMetadata(StreamMetadata streamMetadata)
        {
            // answerTrackInfo in the base picks the handler. Each handler is built fresh with this
            // callback's outer and item.
            outer.answerTrackInfo(streamMetadata, new TrackInfoCallback(outer, item), new ItemInfoRunnable(outer, item), new FailureRunnable(outer));
        }

        @Override
        public final void onStatus(String message, int code)
        {
            // only the messages for codes -3 and -1 are kept
            switch (code)
            {
            // -2 is grouped with default, so its message is dropped like any unknown code.
            case -2: 
            default:
                break;

            case -3: 
            case AudioLoader.ERROR: 
                // Each kept message overwrites the previous one.
                outer.metadataError = message;
                break;
            }
        }
        final Audioplayer_1615473975_4c13bb00b8 outer;
        final AudioItem item;

        FetchCallback(final Audioplayer_1615473975_4c13bb00b8 outer, final AudioItem item)
        {
            this.outer = outer;
            this.item = item;
        }

    }

    /**
     * Fills the info fields from the fetched track info and then shows dialog 2. Dialog 3 is removed
     * first.
     */
    static final class TrackInfoCallback
        implements MetadataCallback
    {
        @Override
        public final void onTrackInfo(TrackInfo trackInfo)
        {
            outer.removeDialog(3);
            outer.infoTask = null;
            // Title and location always come from the item; only artist, album and year are taken
            // from trackInfo.
            outer.infoTitle = item.title;
            if (trackInfo != null)
            {
                outer.infoArtist = trackInfo.artist;
                outer.infoAlbum = trackInfo.album;
                outer.infoYear = trackInfo.year;
            } else
            {
                // The fields persist on the outer player, so they are blanked here to keep the
                // previous track's values from showing.
                outer.infoArtist = "";
                outer.infoAlbum = "";
                outer.infoYear = "";
            }
            // The comment is blanked on every path, whatever trackInfo holds.
            outer.infoComment = "";
            outer.infoUrl = item.uri;
            outer.resetTrackInfoScroll();
            // The flag is set after every field is written and before showDialog(2), which
            // triggers onPrepareDialog to read them.
            outer.showTrackInfo = true;
            outer.infoItem = null;
            outer.showDialog(2);
        }

        final Audioplayer_1615473975_4c13bb00b8 outer;
        final AudioItem item;

        TrackInfoCallback(final Audioplayer_1615473975_4c13bb00b8 outer, final AudioItem item)
        {
            this.outer = outer;
            this.item = item;
        }
    }

    /**
     * Uses the same values as a null track info, but infoItem is cleared here before the fields are
     * filled rather than after.
     */
    static final class ItemInfoRunnable
        implements Runnable
    {
        @Override
        public final void run()
        {
            outer.removeDialog(3);
            outer.infoTask = null;
            outer.infoItem = null;
            outer.infoTitle = item.title;
            // Artist, album, year and comment are blanked so that no earlier item's values reach
            // the dialog.
            outer.infoArtist = "";
            outer.infoAlbum = "";
            outer.infoYear = "";
            outer.infoComment = "";
            outer.infoUrl = item.uri;
            outer.resetTrackInfoScroll();
            outer.showTrackInfo = true;
            outer.showDialog(2);
        }

        final Audioplayer_1615473975_4c13bb00b8 outer;
        final AudioItem item;

        ItemInfoRunnable(final Audioplayer_1615473975_4c13bb00b8 outer, final AudioItem item)
        {
            this.outer = outer;
            this.item = item;
        }
    }

    static final class FailureRunnable
        implements Runnable
    {
        @Override
        public final void run()
        {
            // Neither showTrackInfo nor any info field changes, and infoTask and infoItem are not
            // cleared on this path.
            outer.removeDialog(3);
            // Dialog 3 is removed before the toast appears.
            Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }

        final Audioplayer_1615473975_4c13bb00b8 outer;

        FailureRunnable(final Audioplayer_1615473975_4c13bb00b8 outer)
        {
            this.outer = outer;
        }
    }
}
