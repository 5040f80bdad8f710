/*
 * Ties the base player screen to its own name, resource arrays, row layout and playlist manager,
 * whose static current playlist backs getManagerPlaylist and setManagerPlaylist.
 */
package com.velsalor.avb;

import android.os.AsyncTask;
import android.view.ContextMenu;

/**
 * The player screen of the Audioplayer_1615470256_5c85b2cb78 tracks. It has no track-info callbacks, so its
 * long press offers nothing.
 */
public class Audioplayer_1615470256_5c85b2cb78 extends AudioplayerActivity {

    public Audioplayer_1615470256_5c85b2cb78() {
        super("Audioplayer_1615470256_5c85b2cb78", Audioplayer_1615470256_5c85b2cb78_PlaylistManager.getPrefix(),
                Audioplayer_1615470256_5c85b2cb78_PlaylistManager.class, R.string.Audioplayer_1615470256_5c85b2cb78_activity_title,
                R.layout.audio_list_row_1615470256_5c85b2cb78, R.array.Audioplayer_1615470256_5c85b2cb78_track_files, R.array.Audioplayer_1615470256_5c85b2cb78_track_titles,
                R.array.Audioplayer_1615470256_5c85b2cb78_track_descriptions, R.array.Audioplayer_1615470256_5c85b2cb78_track_types);
    }

    @Override
    protected Playlist getManagerPlaylist() {
        return Audioplayer_1615470256_5c85b2cb78_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    protected void setManagerPlaylist(Playlist playlist) {
        Audioplayer_1615470256_5c85b2cb78_PlaylistManager.setCurrentPlaylist(playlist);
    }

    /**
     * An empty menu adds no group 6 item, so onContextItemSelected never shows dialog 3 for this
     * screen.
     */
    @Override
    public void buildContextMenu(ContextMenu menu, int position) {
    }

    @Override
    protected AsyncTask<?, ?, ?> fetchTrackInfo(AudioItem item) {
        // Only dialog 3's preparation calls this, and this screen's menu never leads to dialog 3.
        return null;
    }
}
