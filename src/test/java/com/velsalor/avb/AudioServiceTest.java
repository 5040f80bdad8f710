/*
 * Drives AudioService through the intents the screens send, with Robolectric's media player made
 * to report every source as 1000 ms long and ready at once. Each broadcast is flattened into a
 * string in events: "track N" for a track change, the state or now-playing text as sent, or
 * "error" and its message. send starts the service with an action and then advances the main
 * looper clock, which is what moves the shadow media player through preparing, playing and
 * completion. The tests compare these sequences with the expected order for repeat modes, pause
 * and resume, next and previous, and playing a playlist that must first be loaded.
 */
package com.velsalor.avb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The player, started with the intents the screens send; the media player is Robolectric's, where
 * every track lasts a second.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private static final String EXTRA = "com.velsalor.avb.extra.";

    private final Context context = RuntimeEnvironment.getApplication();
    private final List<String> events = new ArrayList<String>();
    private ServiceController<AudioService> controller;
    private AudioService service;

    @Before
    public void bind() {
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                // MediaInfo takes a duration of 1000 ms and a preparation delay of 0, so each
                // track starts playing without advancing the clock and ends 1000 ms later.
                return new ShadowMediaPlayer.MediaInfo(1000, 0);
            }
        });
        IntentFilter filter = new IntentFilter();
        for (String name : new String[]{"STATE_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "TRACK_CHANGED", "ERROR"}) {
            filter.addAction("com.velsalor.avb.broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                String name = intent.getAction().substring("com.velsalor.avb.broadcast.".length());
                if (name.equals("TRACK_CHANGED")) {
                    // -1 stands for a missing index, so a broadcast without one shows up as "track
                    // -1".
                    events.add("track " + intent.getIntExtra(EXTRA + "TRACK_INDEX", -1));
                } else if (name.equals("STATE_CHANGED")) {
                    events.add(intent.getStringExtra(EXTRA + "STATE"));
                } else if (name.equals("NOW_PLAYING_TEXT_CHANGED")) {
                    events.add(intent.getStringExtra(EXTRA + "NOW_PLAYING_TEXT"));
                } else {
                    events.add("error " + intent.getStringExtra(EXTRA + "ERROR_MESSAGE"));
                }
            }
        }, filter);
        controller = Robolectric.buildService(AudioService.class,
                new Intent("com.velsalor.avb.audio.action.START").putExtra(EXTRA + "PLAYER_TYPE", 0)).create();
        LocalBinder binder = (LocalBinder) controller.get().onBind(controller.getIntent());
        service = (AudioService) binder.serviceReference.get();
    }

    @After
    public void destroy() {
        controller.destroy();
    }

    /**
     * Starts the service with an action of its own, then lets the media player run for a while.
     */
    private void send(String action, Intent extras, long millis) {
        controller.withIntent(new Intent(action).putExtras(extras)).startCommand(0, 1);
        // Advancing the looper clock by millis plays that much of the current track; 0 only
        // delivers what is already posted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static Intent track(int index) {
        return new Intent().putExtra(EXTRA + "TRACK_INDEX", index);
    }

    /**
     * The chime and the bell of Audio507571's folder.
     */
    private static Playlist twoTracks(String name) {
        // Two asset tracks with titles Chime and Bell and an empty third array; the title is what
        // the now-playing text shows.
        return new Playlist.PlaylistExpander(null, name).addTracks(new String[]{"chime.wav", "bell.wav"},
                new String[]{"Chime", "Bell"}, new String[0], new String[]{"asset", "asset"}).build();
    }

    /**
     * Plays the two tracks from the first for two and a half seconds under the repeat mode, then
     * stops; returns the broadcasts until the stop.
     */
    private List<String> play(Playlist.RepeatMode mode) {
        Playlist playlist = twoTracks("Audio507571/two");
        playlist.repeatMode = mode;
        service.setPlaylist(playlist);
        events.clear();
        // Over 2500 ms a 1000 ms track changes at 0, 1000 and 2000 ms, so at most three track
        // broadcasts appear before the stop.
        send(service.getPlayAction(), track(0), 2500);
        // The copy is taken before the stop action, so the returned list holds only what playing
        // produced.
        List<String> played = new ArrayList<String>(events);
        send(service.getStopAction(), new Intent(), 0);
        return played;
    }

    private List<String> tracks(List<String> broadcasts) {
        List<String> tracks = new ArrayList<String>();
        for (String broadcast : broadcasts) {
            if (broadcast.startsWith("track ")) {
                tracks.add(broadcast);
            }
        }
        return tracks;
    }

    @Test
    public void playsTwoTracksByTheRepeatMode() {
        // With repeat off, track 1 ends at 2000 ms with no next track and the player stops by
        // itself, which is why Stopped comes before the stop action.
        assertEquals(Arrays.asList("track 0", "Chime", "Preparing", "Playing", "track 1", "Bell", "Preparing", "Playing", "Stopped"),
                play(Playlist.RepeatMode.OFF));
        assertEquals(Arrays.asList("track 0", "track 0", "track 0"), tracks(play(Playlist.RepeatMode.ONE_TRACK)));
        assertEquals(Arrays.asList("track 0", "track 1", "track 0"), tracks(play(Playlist.RepeatMode.ALL_TRACKS)));
        // events still holds the broadcasts of the last stop action, which always ends with
        // Stopped.
        assertEquals("Stopped", events.get(events.size() - 1));
    }

    @Test
    public void pauseResumesWhereItWasAndNextAndPreviousMove() {
        service.setPlaylist(twoTracks("Audio507571/two"));
        send(service.getPlayAction(), track(0), 500);
        send(service.getPauseAction(), new Intent(), 2000);
        // Pausing at 500 ms freezes the position there even though the clock moves on by 2000 ms.
        assertEquals(500, service.getCurrentPosition());
        assertEquals(1000, service.getDuration());
        // Playing the same track again resumes it: only Playing is broadcast, with no new track,
        // text or Preparing, and 499 ms leaves it at 999 ms of 1000.
        send(service.getPlayAction(), track(0), 499);
        assertEquals(Arrays.asList("track 0", "Chime", "Preparing", "Playing", "Paused", "Playing"), events);
        // the resumed track ends after its last half second; with repeat off, the second track
        // has no next one
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2));
        assertEquals("Bell", service.getNowPlayingText());
        send(service.getNextAction(), new Intent(), 0);
        send(service.getPreviousAction(), new Intent(), 0);
        // Next from the last track gives no track broadcast, so the only change is previous going
        // back to track 0.
        assertEquals(Arrays.asList("track 0", "track 1", "track 0"), tracks(events));
    }

    @Test
    public void playOfAnotherPlaylistLoadsItFirst() throws Exception {
        Playlist saved = twoTracks("Audio507571/playlist_5");
        new Playlist.PlaylistLoader(saved).save(context, "Audio507571_playlist.json");
        Intent load = Audio507571_PlaylistManager.createLoadIntent(context, "Audio507571_playlist.json");
        service.setPlaylist(twoTracks("Audio507571/other"));
        // The requested id belongs to the saved playlist, not the one that is set, so the service
        // has to send the pending load intent before it can play.
        send(service.getPlayAction(), track(1).putExtra(EXTRA + "PLAYLIST_ID", saved.id)
                .putExtra(EXTRA + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, 1, load, PendingIntent.FLAG_IMMUTABLE)), 0);
        // Nothing is broadcast until the playlist has been loaded.
        assertEquals(Arrays.asList(), events);

        Intent sent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // The load intent is handled by hand, since Robolectric does not run started services;
        // idling then delivers the loaded playlist, and track 1 of it plays.
        Robolectric.buildService(Audio507571_PlaylistManager.class).create().get().onHandleIntent(sent);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("track 1", "Bell", "Preparing", "Playing"), events);
        assertTrue(service.getPlaylist().isSamePlaylist(saved));
    }
}
