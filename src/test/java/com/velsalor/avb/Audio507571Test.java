/*
 * Each test drives the Audio507571 activity through Robolectric's ActivityController, then calls
 * host.run() so the services and their background work finish before views, toasts, preferences
 * and recorded broadcasts are checked. setUp gives every track a one-second duration, registers
 * the recorder and tells Host about the two service intents; tearDown undoes this. Helpers find
 * rows by adapter position, read visible text, open the toolbar and long-press menus, and pick
 * entries by title. Two tests serve a status page from an in-process HTTP server on loopback, so
 * StreamInfoTask runs end to end.
 */
package com.velsalor.avb;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.graphics.Typeface;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Audio507571 as a user meets it: started from its launcher entry, with Host playing Android's
 * part for the player, cache, playlist manager and ringtone services; the media player is
 * Robolectric's, where every track lasts a second.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio507571Test {
    /**
     * Action prefix of the manager's broadcasts; the recorder strips it, so a full PLAYLIST_SAVED
     * action is stored as "PLAYLIST_SAVED".
     */
    private static final String MANAGER = "com.velsalor.avb.Audio507571.PlaylistManager.broadcast.";
    /**
     * The same separator TrackInfoTask puts between metadata lines, so expected dialog text is
     * built the same way.
     */
    private static final String NL = System.getProperty("line.separator");

    private final Application app = RuntimeEnvironment.getApplication();
    /** The playlist manager's broadcasts since the last start, by their last word. */
    private final List<String> broadcasts = new ArrayList<String>();
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the filter's actions arrive, so each one starts with MANAGER and the rest is a
            // bare name.
            broadcasts.add(intent.getAction().substring(MANAGER.length()));
        }
    };
    private Host host;
    private ActivityController<Audio507571> controller;
    private Audio507571 screen;
    private HttpServer server;
    /**
     * statusPageHits counts requests for /7.html, and statusPage is the body served, or 404 while
     * null; both are touched on the server's threads as well as the test's.
     */
    private final AtomicInteger statusPageHits = new AtomicInteger();
    private volatile byte[] statusPage;

    @Before
    public void setUp() throws Exception {
        // Every data source gets a duration of 1000 ms and a preparation delay of 0, so prepared
        // tracks can play at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        IntentFilter filter = new IntentFilter();
        for (String name : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(MANAGER + name);
        }
        // The manager's broadcasts carry the default category, and an intent matches only filters
        // that hold all its categories.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
        // The player is given through an intent with the START action, the cache service by its
        // class alone; Host knows both before any launch.
        host = new Host().bindable(new Intent("com.velsalor.avb.audio.action.START", null, app, AudioService.class))
                .bindable(new Intent(app, AudioCacheService.class));
    }

    /**
     * The local broadcast manager outlives the test: the screen, the services and the recorder
     * leave it.
     */
    @After
    public void tearDown() {
        // Only a live screen is taken down here, since several tests destroy or recreate it
        // themselves.
        if (screen != null && !screen.isDestroyed()) {
            controller.pause().stop().destroy();
        }
        host.close();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
        if (server != null) {
            // stop(0) closes the server at once, without waiting for exchanges in progress.
            server.stop(0);
        }
        // Undoes the descriptor transform that assetInfoShowsItsMetadata sets, so later tests
        // start from DataSource's defaults.
        DataSource.reset();
    }

    /** Starts the screen as its launcher entry does; its services have not run yet. */
    private void launch() {
        // Broadcasts of an earlier start in the same test are dropped, so the list always covers
        // one start.
        broadcasts.clear();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, Audio507571.class);
        // setup() takes the activity through create, start and resume and makes it visible; its
        // services have done nothing yet.
        controller = Robolectric.buildActivity(Audio507571.class, launcher).setup();
        screen = controller.get();
    }

    private void start() throws Exception {
        launch();
        host.run();
    }

    private View row(int position) {
        // findViewByPosition gives null for a position that is not laid out, which titles() and
        // the scroll test rely on.
        return ((RecyclerView) screen.findViewById(R.id.recycler)).getLayoutManager().findViewByPosition(position);
    }

    private String text(View root, int id) {
        TextView view = (TextView) root.findViewById(id);
        // A gone or invisible view reads as null, so assertions can tell a hidden section from an
        // empty one.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    private Menu options() {
        return ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
    }

    private void option(int id) throws Exception {
        // Flag 0 runs the item's action as a tap on it would; host.run() then lets the services
        // answer.
        options().performIdentifierAction(id, 0);
        host.run();
    }

    /** The long-press menu of the row, as the row builds it. */
    private ContextMenuBuilder longPress(int position) {
        // createContextMenu makes the row call its OnCreateContextMenuListener, the adapter's
        // ViewHolder, and through it the screen's ContextMenuListener fills the menu.
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        row(position).createContextMenu(menu);
        return menu;
    }

    private void pick(int position, int titleResId) throws Exception {
        ContextMenuBuilder menu = longPress(position);
        // Entries are matched by their shown title, so the lookup follows the string resources; a
        // missing entry fails the test.
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getTitle().equals(screen.getString(titleResId))) {
                // The chosen entry goes straight to the screen's onContextItemSelected, as a tap
                // on it would.
                screen.onContextItemSelected(menu.getItem(i));
                host.run();
                return;
            }
        }
        throw new AssertionError("no such entry");
    }

    private String preference(String key) {
        // The screen's mode settings live in the preferences file named after AudioActivity; mode
        // 0 is private.
        return app.getSharedPreferences("com.velsalor.avb.AudioActivity", 0).getString(key, null);
    }

    @Test
    public void startShowsTheExpandedListAndTheNextStartLoadsItsFile() throws Exception {
        launch();
        // Before host.run() the list is still empty; then the manager finds no saved file, expands
        // the asset playlist and saves it, in that order.
        assertNull(row(0));
        host.run();
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), broadcasts);
        assertEquals(Arrays.asList("Morning Tone", "Chime", "Bell", "Night Radio", "Evening Piece", "Example Radio"), titles());
        // The app's own loader reads the saved file back, so all six tracks are known to be
        // written.
        Playlist.PlaylistLoader saved = new Playlist.PlaylistLoader();
        saved.open(app, "Audio507571_playlist.json");
        assertEquals(6, saved.read(app).size());

        // host.run() lets the services finish with the old screen before the second start.
        controller.pause().stop().destroy();
        host.run();
        start();
        // the screen saves the loaded list again, with its current modes
        assertEquals(Arrays.asList("PLAYLIST_LOADED", "PLAYLIST_SAVED"), broadcasts);
        assertEquals(6, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
    }

    @Test
    public void tapPlaysTheTrackAndTheOptionsShareSendsItsText() throws Exception {
        start();
        // Pause is hidden until a track plays; after a tap on row 1, play and pause swap and the
        // track title shows.
        assertEquals(View.GONE, screen.findViewById(R.id.pause).getVisibility());
        row(1).performClick();
        host.run();
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals("Chime", text(screen.getWindow().getDecorView(), R.id.track_title));

        option(R.id.share);
        // Share starts an ACTION_SEND activity whose text is "Listening to" followed by the title.
        Intent sent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("Listening to Chime", sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void pausedTimeBlinksUntilTheScreenGoes() throws Exception {
        start();
        row(0).performClick();
        host.run();
        screen.findViewById(R.id.pause).performClick();
        host.run();
        View time = screen.findViewById(R.id.time_current);
        // 500 ms after pausing, the time view is hidden mid-blink; after the screen is destroyed,
        // a further 500 ms leaves it hidden, so no blink runs once the screen is gone.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.INVISIBLE, time.getVisibility());
        controller.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.INVISIBLE, time.getVisibility());
    }

    @Test
    public void indicatorsCycleWithToastsAndAreSaved() throws Exception {
        start();
        View shuffle = screen.findViewById(R.id.indicator_shuffle);
        shuffle.performClick();
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        // Each tap toggles shuffle and saves the new mode at once, before any host.run().
        assertEquals("SHUFFLE", preference("PLAYLIST_MODE"));
        shuffle.performClick();
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
        assertEquals("SEQUENTIAL", preference("PLAYLIST_MODE"));

        View repeat = screen.findViewById(R.id.indicator_repeat);
        // Each tap on repeat moves OFF to ONE_TRACK, then ALL_TRACKS, then back to OFF; the toast,
        // the saved preference and the player service's mode must agree at every step.
        for (String[] step : new String[][]{{"Repeating the current song", "ONE_TRACK"}, {"Repeating all songs", "ALL_TRACKS"}, {"Repeat is off", "OFF"}}) {
            repeat.performClick();
            assertEquals(step[0], ShadowToast.getTextOfLatestToast());
            assertEquals(step[1], preference("REPEAT_MODE"));
            assertEquals(step[1], host.service(AudioService.class).getRepeatMode().name());
        }
    }

    private List<String> titles() {
        List<String> titles = new ArrayList<String>();
        // Reads titles up to the first row not laid out, so it sees only rows on screen; at the
        // default size all six fit.
        for (int i = 0; row(i) != null; i++) {
            titles.add(text(row(i), R.id.title));
        }
        return titles;
    }

    /**
     * With shuffle on, a tap plays the row it is given; a refresh then brings the list in file
     * order, where the playing track stays current.
     */
    @Test
    public void shuffledRowsPlayWhatTheyShowAndARefreshKeepsThePlayingTrack() throws Exception {
        start();
        // files keeps the file order. After shuffle, each row is tapped and must play the title it
        // shows, and moved ends as the last position whose title differs from file order, or 0 if
        // none does.
        List<String> files = titles();
        screen.findViewById(R.id.indicator_shuffle).performClick();
        host.run();
        List<String> shuffled = titles();
        int moved = 0;
        for (int i = 0; i < shuffled.size(); i++) {
            row(i).performClick();
            host.run();
            assertEquals(shuffled.get(i), text(screen.getWindow().getDecorView(), R.id.track_title));
            if (!shuffled.get(i).equals(files.get(i))) {
                moved = i;
            }
        }
        // The moved track plays again, so the refresh has a current track away from its file
        // position to keep.
        row(moved).performClick();
        host.run();

        option(R.id.refresh);
        assertEquals(files, titles());
        assertEquals(shuffled.get(moved), host.service(AudioService.class).getPlaylist().getCurrentItem().title);
        // The row view is itself the TextView; it is found by title in file order, where the
        // adapter draws the current index bold.
        assertEquals(Typeface.BOLD, ((TextView) row(files.indexOf(shuffled.get(moved)))).getTypeface().getStyle());
    }

    /** Go to current track: a toast while the screen has no list, then a scroll to the playing track. */
    @Test
    @Config(qualifiers = "h360dp")
    public void goToCurrentTrackScrollsToThePlayingTrack() throws Exception {
        launch();
        // Asked before host.run(), the screen has no list yet, so it only shows a toast.
        options().performIdentifierAction(R.id.goto_current_track, 0);
        assertEquals("No track is playing", ShadowToast.getTextOfLatestToast());
        host.run();
        RecyclerView list = screen.findViewById(R.id.recycler);
        list.scrollToPosition(5);
        shadowOf(Looper.getMainLooper()).idle();
        row(5).performClick();
        host.run();
        list.scrollToPosition(0);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(row(5));
        // After the scroll back, row 5 is off screen; the option must bring it into view.
        option(R.id.goto_current_track);
        assertNotNull(row(5));
    }

    @Test
    public void refreshExpandsTheListAgainAndEndsItsProgress() throws Exception {
        start();
        MenuItem refresh = options().findItem(R.id.refresh);
        // The refresh item has an action view only while a refresh runs, as its progress
        // indicator.
        assertNull(refresh.getActionView());
        options().performIdentifierAction(R.id.refresh, 0);
        assertNotNull(refresh.getActionView());
        // Cleared after the tap, so only the refresh's own broadcasts are compared: the list is
        // expanded anew and saved, not loaded from file.
        broadcasts.clear();
        host.run();
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), broadcasts);
        assertNull(refresh.getActionView());
    }

    @Test
    public void longPressMenuListsTheTrackEntriesAndSharesTheTrack() throws Exception {
        start();
        ContextMenuBuilder menu = longPress(4);
        // The header is the track's title, and the entries come in this order.
        assertEquals("Evening Piece", menu.getHeaderTitle());
        List<String> entries = new ArrayList<String>();
        for (int i = 0; i < menu.size(); i++) {
            entries.add(menu.getItem(i).getTitle().toString());
        }
        assertEquals(Arrays.asList("Track info", "Set as ringtone", "Set as notification sound", "Set as alarm sound", "Share"), entries);

        pick(4, R.string.audio_context_menu_share);
        // For a track with a URL, the shared text adds its uri after the title.
        assertEquals("Listening to Evening Piece https://files.example.com/avb/evening.mp3",
                shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void recreatedScreenComesBackWithItsStatusText() throws Exception {
        start();
        row(0).performClick();
        host.run();
        List<String> created = new ArrayList<String>();
        // The callbacks record the track title as each new activity finishes onCreate, so the
        // title must be there from creation, not filled in later.
        app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityPostCreated(Activity activity, Bundle state) {
                created.add(text(activity.getWindow().getDecorView(), R.id.track_title));
            }
            public void onActivityCreated(Activity a, Bundle s) {}
            public void onActivityStarted(Activity a) {}
            public void onActivityResumed(Activity a) {}
            public void onActivityPaused(Activity a) {}
            public void onActivityStopped(Activity a) {}
            public void onActivitySaveInstanceState(Activity a, Bundle s) {}
            public void onActivityDestroyed(Activity a) {}
        });
        // recreate() destroys the screen and builds a new one from its saved state.
        controller.recreate();
        host.run();
        screen = controller.get();
        assertEquals(Arrays.asList("Morning Tone"), created);
        assertEquals("Morning Tone", text(screen.getWindow().getDecorView(), R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());

        // an asset's info asked for just before a rotation: the progress dialog that Android
        // brings back before the list is there again ends with a toast
        screen.onContextItemSelected(longPress(0).getItem(0));
        // The first entry, Track info, is chosen and the screen recreated before host.run(), so
        // the answer reaches a screen whose list is not back yet.
        controller.recreate();
        screen = controller.get();
        screen.showDialog(3);
        host.run();
        // Without the list, the selected item cannot be found, and the could-not-get-selected-item
        // toast appears.
        assertEquals(screen.getString(R.string.error_could_not_get_selected_item), ShadowToast.getTextOfLatestToast());
    }

    /** A track that the launching intent asks for plays once: stopped, it stays so after a rotation. */
    @Test
    public void autoPlayTrackPlaysOnceAndNotAgainAfterARotation() throws Exception {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, Audio507571.class);
        // AutoPlayTrack 1 asks for the second track, Chime.
        controller = Robolectric.buildActivity(Audio507571.class, launcher.putExtra("AutoPlayTrack", 1)).setup();
        screen = controller.get();
        host.run();
        assertEquals("Chime", text(screen.getWindow().getDecorView(), R.id.track_title));
        option(R.id.stop);
        // The recreated screen gets the same launching intent, extra included, so the Stopped
        // state checked below shows the extra was not acted on again.
        controller.recreate();
        host.run();
        screen = controller.get();
        assertEquals(AudioService.State.Stopped, host.service(AudioService.class).getState());
    }

    /**
     * Starts a status-page server on loopback and the screen with a saved playlist, made by the
     * app's own expander and loader, whose second track is a live stream on that server.
     */
    private void startWithLoopbackStream() throws Exception {
        // Port 0 lets the system pick a free port, read back through getAddress() for the track
        // uri; only loopback is bound.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/7.html", exchange -> {
            statusPageHits.incrementAndGet();
            byte[] body = statusPage;
            // A null statusPage answers 404 with no body (length -1), which makes StreamInfoTask
            // fall back to none().
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                if (body != null) {
                    out.write(body);
                }
            }
        });
        server.start();
        // The app's expander builds two tracks from parallel arrays of uris, titles, descriptions
        // and types; saved where the manager loads from, they make the start below broadcast
        // PLAYLIST_LOADED first.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
        expander.name = "Audio507571/playlist_5";
        expander.addTracks(new String[]{"morning.wav", "http://127.0.0.1:" + server.getAddress().getPort() + "/live"},
                new String[]{"Morning Tone", "Loop Radio"}, new String[]{"", "On the loop."}, new String[]{"asset", "live_stream"});
        new Playlist.PlaylistLoader(expander.build()).save(app, "Audio507571_playlist.json");
        start();
        assertEquals("PLAYLIST_LOADED", broadcasts.get(0));
    }

    @Test
    public void liveStreamInfoFillsTheStreamSectionFromItsStatusPage() throws Exception {
        // This body parses to 12 current listeners, status 1, peak 30, maximum 100, 9 unique, 128
        // kbps, and a title holding a comma.
        statusPage = "<html><body>12,1,30,100,9,128,Band, The - Song</body></html>".getBytes("UTF-8");
        startWithLoopbackStream();
        pick(1, R.string.audio_context_menu_track_info);
        View info = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        // The dialog title is the playlist title, a blank line, then the stream title.
        assertEquals("Loop Radio" + NL + NL + "Band, The - Song", text(info, R.id.title_text));
        assertEquals(String.join(NL, "Stream is online", "Listeners: 12 (9 unique)", "Peak listeners: 30", "Maximum listeners: 100",
                "Bitrate: 128 kbps"), text(info, R.id.shoutcast_text));
        assertEquals("On the loop.", text(info, R.id.description_text));
    }

    @Test
    public void liveStreamWithoutStatusPageShowsTheTitleAloneAndIsNotAskedAgain() throws Exception {
        // statusPage stays null, so every request gets 404; the count stays at 1 over two
        // openings, so the empty result is kept and not asked for again.
        startWithLoopbackStream();
        for (int i = 0; i < 2; i++) {
            pick(1, R.string.audio_context_menu_track_info);
            Dialog info = ShadowDialog.getLatestDialog();
            assertEquals("Loop Radio", text(info.getWindow().getDecorView(), R.id.title_text));
            assertNull(text(info.getWindow().getDecorView(), R.id.shoutcast_text));
            info.cancel();
            assertEquals(1, statusPageHits.get());
        }
    }

    @Test
    public void assetInfoShowsItsMetadata() throws Exception {
        // An asset's descriptor is opened anew for each use: it is known by its place in the
        // package.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset at " + offset);
        DataSource source;
        try (AssetFileDescriptor afd = app.getAssets().openFd("Audio507571/morning.wav")) {
            source = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        }
        // Only title and year are given, so the info text has those two lines and no artist or
        // album.
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Morning");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2020");
        start();
        pick(0, R.string.audio_context_menu_track_info);
        View info = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertEquals("Morning Tone" + NL + NL + "Morning" + NL + "2020", text(info, R.id.title_text));
        assertEquals("A one-second A, as an asset.", text(info, R.id.description_text));
    }

    @Test
    public void alarmSoundIsSetAndALiveStreamIsRefused() throws Exception {
        // Robolectric lets the app write settings already.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        start();
        pick(0, R.string.audio_context_menu_alarm_sound);
        byte[] asset;
        try (InputStream in = app.getAssets().open("Audio507571/morning.wav")) {
            asset = in.readAllBytes();
        }
        // The default alarm uri must open to exactly the asset's bytes, so the copy went through
        // the media store whole.
        try (InputStream in = app.getContentResolver().openInputStream(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM))) {
            assertArrayEquals(asset, in.readAllBytes());
        }

        // Row 5, Example Radio, is a live stream; the screen refuses it with a toast and starts no
        // service.
        pick(5, R.string.audio_context_menu_alarm_sound);
        assertEquals("A live stream cannot be set as the alarm sound", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).peekNextStartedService());
    }
}
