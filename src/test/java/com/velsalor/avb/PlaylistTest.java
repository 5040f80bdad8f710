/*
 * Unit checks of Playlist: moving next and previous under each repeat mode, shuffling, and
 * expanding a playlist-file entry read from the app's string arrays. tracks builds an in-memory
 * list of asset tracks whose titles are their file names, with no descriptions or types, and sets
 * its repeat mode. The expansion test reads the real resources of the Audio507571 screen.
 */
package com.velsalor.avb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * With count 3 the files and titles are t0.wav, t1.wav and t2.wav, and the list starts at
     * index 0.
     */
    private static Playlist tracks(int count, Playlist.RepeatMode repeatMode) {
        String[] files = new String[count];
        for (int i = 0; i < count; i++) {
            files[i] = "t" + i + ".wav";
        }
        Playlist playlist = new Playlist.PlaylistExpander("p", "Audio507571/p").addTracks(files, files, new String[0], new String[0]).build();
        playlist.repeatMode = repeatMode;
        return playlist;
    }

    @Test
    public void nextAndPreviousFollowTheRepeatMode() {
        // OFF: previous fails at index 0, both reasons advance 0 to 1 to 2, and at the last track
        // both fail and leave the index at 2.
        Playlist off = tracks(3, Playlist.RepeatMode.OFF);
        assertFalse(off.movePrevious());
        assertTrue(off.moveNext(Playlist.AdvanceReason.COMPLETED));
        assertTrue(off.moveNext(Playlist.AdvanceReason.MANUAL));
        assertFalse(off.moveNext(Playlist.AdvanceReason.COMPLETED));
        assertFalse(off.moveNext(Playlist.AdvanceReason.MANUAL));
        assertEquals(2, off.getCurrentIndex());

        // ONE_TRACK: a completed track repeats in place (0 stays 0) while MANUAL still moves on,
        // and the ends do not wrap either way.
        Playlist one = tracks(3, Playlist.RepeatMode.ONE_TRACK);
        assertTrue(one.moveNext(Playlist.AdvanceReason.COMPLETED));
        assertEquals(0, one.getCurrentIndex());
        assertTrue(one.moveNext(Playlist.AdvanceReason.MANUAL));
        assertEquals(1, one.getCurrentIndex());
        assertTrue(one.movePrevious());
        assertFalse(one.movePrevious());
        one.setCurrentIndex(2);
        assertFalse(one.moveNext(Playlist.AdvanceReason.MANUAL));

        // ALL_TRACKS wraps both ways: previous from 0 goes to 2, completing 2 goes to 0.
        Playlist all = tracks(3, Playlist.RepeatMode.ALL_TRACKS);
        assertTrue(all.movePrevious());
        assertEquals(2, all.getCurrentIndex());
        assertTrue(all.moveNext(Playlist.AdvanceReason.COMPLETED));
        assertEquals(0, all.getCurrentIndex());
    }

    /**
     * URIs in index order; a changed order shows a shuffle.
     */
    private static List<String> order(Playlist playlist) {
        List<String> uris = new ArrayList<String>();
        for (int i = 0; i < playlist.size(); i++) {
            uris.add(playlist.getUri(i));
        }
        return uris;
    }

    @Test
    public void shuffleKeepsEveryTrackOnceAndTheCurrentOne() {
        Playlist playlist = tracks(20, Playlist.RepeatMode.ALL_TRACKS);
        List<String> sequential = order(playlist);
        // The current track is set to the last one, so keeping it current after the shuffle is not
        // trivial.
        playlist.setCurrentIndex(19);
        AudioItem current = playlist.getCurrentItem();
        playlist.shuffle();
        List<String> shuffled = order(playlist);
        assertSame(current, playlist.getCurrentItem());
        // With 20 tracks the chance that a shuffle keeps the order is negligible, so this check
        // can be made.
        assertNotEquals(sequential, shuffled);
        assertEquals(20, shuffled.size());
        assertEquals(new HashSet<String>(sequential), new HashSet<String>(shuffled));
        // at the end of the list a shuffled playlist starts again, in a new order
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.setCurrentIndex(19);
        assertTrue(playlist.moveNext(Playlist.AdvanceReason.COMPLETED));
        assertEquals(0, playlist.getCurrentIndex());
        assertNotEquals(shuffled, order(playlist));
        assertEquals(new HashSet<String>(sequential), new HashSet<String>(order(playlist)));
    }

    @Test
    public void aPlaylistFileEntryIsExpandedIntoItsTracks() {
        // Audio507571's types mark an entry that expands into its tracks; the lessons screen's
        // arrays hold none.
        assertTrue(Playlist.isExpandable(context, R.array.Audio507571_track_types, R.array.Audio507571_track_files));
        assertFalse(Playlist.isExpandable(context, R.array.Audioplayer_1615472250_2bc919cce0_track_types,
                R.array.Audioplayer_1615472250_2bc919cce0_track_files));

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(context);
        expander.name = "Audio507571/playlist_5";
        // fromResources reads the four arrays; the playlist-file entry is replaced in place by its
        // tracks, giving six items in file order.
        Playlist playlist = expander.fromResources(context, R.array.Audio507571_track_files, R.array.Audio507571_track_titles,
                R.array.Audio507571_track_descriptions, R.array.Audio507571_track_types).build();
        assertEquals("Audio507571", playlist.folder);
        String[] uris = {"morning.wav", "chime.wav", "bell.wav", "http://night.example.com:8000/stream",
                "https://files.example.com/avb/evening.mp3", "http://radio.example.com:8000/live"};
        AudioItem.TrackType[] types = {AudioItem.TrackType.ASSET, AudioItem.TrackType.ASSET, AudioItem.TrackType.ASSET,
                AudioItem.TrackType.LIVE_STREAM, AudioItem.TrackType.URL, AudioItem.TrackType.LIVE_STREAM};
        assertEquals(uris.length, playlist.size());
        for (int i = 0; i < uris.length; i++) {
            assertEquals(uris[i], playlist.getUri(i));
            assertEquals(types[i], playlist.get(i).type);
        }
        // This title comes from the expanded entry, not from the resource titles.
        assertEquals("Night Radio", playlist.get(3).title);
        // the types read the same in a Turkish locale, where "i" is upper-cased to a dotted capital
        Locale locale = Locale.getDefault();
        Locale.setDefault(new Locale("tr"));
        try {
            // parse takes the type text and the track's URI.
            assertEquals(AudioItem.TrackType.LIVE_STREAM, AudioItem.TrackType.parse("live_stream", uris[5]));
        } finally {
            // The default locale is put back even if the check fails, so later tests run in the
            // usual locale.
            Locale.setDefault(locale);
        }

        // a playlist file that cannot be read gives no playlist
        assertNull(new Playlist.PlaylistExpander("p", "Audio507571/p")
                .addTracks(new String[]{"missing.m3u"}, new String[0], new String[0], new String[0]).build());
    }
}
