/*
 * Runs the same four scenarios against every screen's playlist manager, with the screen's name and
 * the track count its resources expand to as parameters. Before each test a local receiver is
 * registered for the manager's five result broadcasts and the service is created. handle calls
 * onHandleIntent directly for each intent, idles the looper so local broadcasts are delivered, and
 * turns them into short strings. The manager's current playlist is reached through its static
 * getter and setter, and a template must be set before an EXPAND. Saved lists go to the app's
 * private file area.
 */
package com.velsalor.avb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Scanner;

/**
 * Each of the seven playlist managers, driven with the intents its screen sends: the intent is
 * handled as the IntentService's worker does, a CANCEL goes through onStartCommand.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagersTest {
    /**
     * Extras share one prefix for all managers, while actions and broadcasts carry the screen's
     * name in theirs.
     */
    private static final String EXTRA = "com.velsalor.avb.PlaylistManager.extra.";

    /**
     * The name pattern puts the screen name in each test's name.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        // the screen and its track count once its .m3u entry is expanded
        return Arrays.asList(new Object[][]{{"Audio507571", 6}, {"Audioplayer_1615470256_5c85b2cb78", 4},
                {"Audioplayer_1615472250_2bc919cce0", 4}, {"Audioplayer_1615473228_e6a8542974", 4},
                {"Audioplayer_1615473975_4c13bb00b8", 4}, {"Audioplayer_1615554759_b8d6a2de7f", 4},
                {"Audioplayer_1615555664_6d52c500d6", 4}});
    }

    private final Context context = RuntimeEnvironment.getApplication();
    private final String screen;
    private final int trackCount;
    /**
     * Actions are prefix + "action." + name and broadcasts are prefix + "broadcast." + name, so
     * each manager answers only its own screen's intents.
     */
    private final String prefix;
    /**
     * Filled by the receiver on the main looper and cleared at the start of each handle call.
     */
    private final List<Intent> received = new ArrayList<Intent>();
    private ServiceController<? extends IntentService> manager;

    public PlaylistManagersTest(String screen, int trackCount) {
        this.screen = screen;
        this.trackCount = trackCount;
        prefix = "com.velsalor.avb." + screen + ".PlaylistManager.";
    }

    @Before
    @SuppressWarnings("unchecked")
    public void startManager() throws Exception {
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String name : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(prefix + "broadcast." + name);
        }
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                received.add(intent);
            }
        }, filter);
        // create runs only onCreate; nothing is started, so intents reach the manager through
        // handle or startCommand alone.
        manager = Robolectric.buildService((Class<? extends IntentService>) Class.forName("com.velsalor.avb." + screen + "_PlaylistManager")).create();
    }

    /**
     * Handles the intents and returns the broadcasts they gave, as "SUFFIX" or "SUFFIX:STATUS".
     */
    private List<String> handle(Intent... intents) throws Exception {
        received.clear();
        // getDeclaredMethod looks only at the manager's own class, so each manager must declare
        // onHandleIntent itself.
        Method onHandleIntent = manager.get().getClass().getDeclaredMethod("onHandleIntent", Intent.class);
        onHandleIntent.setAccessible(true);
        for (Intent intent : intents) {
            onHandleIntent.invoke(manager.get(), intent);
        }
        // LocalBroadcastManager delivers through the main looper, so without this idle received
        // would still be empty.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> names = new ArrayList<String>();
        for (Intent intent : received) {
            String status = intent.getStringExtra(EXTRA + "STATUS");
            // Cuts the prefix and "broadcast." from the action: a PLAYLIST_NOT_LOADED broadcast
            // with STATUS "STALE" becomes "PLAYLIST_NOT_LOADED:STALE".
            names.add(intent.getAction().substring(prefix.length() + "broadcast.".length()) + (status != null ? ":" + status : ""));
        }
        return names;
    }

    /**
     * The manager's static setter or getter of its current playlist (their names differ).
     */
    private Playlist currentPlaylist(Playlist template) throws Exception {
        // With a template it takes a static one-argument method named set…Playlist, without one a
        // static no-argument get…Playlist; the first match in declaration order is used.
        for (Method m : manager.get().getClass().getDeclaredMethods()) {
            if (Modifier.isStatic(m.getModifiers()) && m.getName().endsWith("Playlist")
                    && m.getParameterCount() == (template != null ? 1 : 0) && m.getName().startsWith(template != null ? "set" : "get")) {
                m.setAccessible(true);
                // A setter that returns nothing gives null here, which setTemplate ignores.
                return (Playlist) m.invoke(null, template != null ? new Object[]{template} : new Object[0]);
            }
        }
        throw new AssertionError("no current playlist accessor");
    }

    /**
     * Hands over the template that the screen builds before an EXPAND.
     */
    private void setTemplate() throws Exception {
        Playlist.PlaylistExpander template = new Playlist.PlaylistExpander(context);
        // The part before the slash becomes the playlist's folder, which the first test checks
        // against the screen name.
        template.name = screen + "/playlist";
        currentPlaylist(template.build());
    }

    private Intent action(String name, String filename) {
        return new Intent(prefix + "action." + name).putExtra(EXTRA + "FILENAME", filename);
    }

    private Intent expand(String filename, boolean save) {
        // The four arrays are found by name, such as "<screen>_track_files"; types go under
        // TRACK_TYPES_RES_ID, the rest under their upper-cased name, such as FILES_RES_ID.
        Intent intent = action("EXPAND", filename).putExtra(EXTRA + "SAVE_AFTER_EXPANDING", save);
        for (String array : new String[]{"files", "titles", "descriptions", "types"}) {
            intent.putExtra(EXTRA + (array.equals("types") ? "TRACK_TYPES" : array.toUpperCase()) + "_RES_ID",
                    context.getResources().getIdentifier(screen + "_track_" + array, "array", context.getPackageName()));
        }
        return intent;
    }

    @Test
    public void expandSavesAndTheNextStartLoadsTheFile() throws Exception {
        setTemplate();
        // One EXPAND with SAVE_AFTER_EXPANDING gives both broadcasts, in this order.
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), handle(expand("list.json", true)));
        Playlist expanded = currentPlaylist(null);
        assertEquals(trackCount, expanded.size());
        assertEquals(screen, expanded.folder);

        // A LOAD without MAX_AGE_MILLISECS takes the fresh file just saved.
        assertEquals(Arrays.asList("PLAYLIST_LOADED"), handle(action("LOAD", "list.json")));
        // The id is kept in the file, so the loaded list keeps the expanded one's id.
        assertEquals(expanded.id, received.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        Playlist loaded = currentPlaylist(null);
        // The load builds a new instance with the same tracks.
        assertNotSame(expanded, loaded);
        assertTrue(loaded.hasSameTracks(expanded));
    }

    @Test
    public void loadJudgesTheFileAndItsAge() throws Exception {
        setTemplate();
        handle(expand("list.json", true));
        // the file as saved two days ago
        JSONObject json;
        try (InputStream in = context.openFileInput("list.json")) {
            // The "\A" delimiter makes the whole file one token.
            json = new JSONObject(new Scanner(in).useDelimiter("\\A").next());
        }
        try (OutputStream out = context.openFileOutput("list.json", Context.MODE_PRIVATE)) {
            // 86400000 ms is one day, so savedTime goes back two days, which the default max age
            // rejects, as the first LOAD shows.
            out.write(json.put("savedTime", System.currentTimeMillis() - 2 * 86400000L).toString().getBytes("UTF-8"));
        }
        // Old file gives STALE, a file that does not exist gives NOT_FOUND, and an empty name
        // gives an error rather than a not-loaded status.
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED:STALE", "PLAYLIST_NOT_LOADED:NOT_FOUND", "ERROR:ERROR_LOADING"),
                handle(action("LOAD", "list.json"), action("LOAD", "other.json"), action("LOAD", "")));
        // a max age of 0 (the screens' load intent) takes a file of any age
        assertEquals(Arrays.asList("PLAYLIST_LOADED"), handle(action("LOAD", "list.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", 0L)));
    }

    @Test
    public void expandThenSaveWritesTheExpandedList() throws Exception {
        setTemplate();
        // An empty filename with SAVE_AFTER_EXPANDING adds neither a saved nor an error broadcast;
        // the SAVE then writes the expanded list and gives PLAYLIST_SAVED.
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), handle(expand("", true), action("SAVE", "saved.json")));
        assertEquals(Arrays.asList("PLAYLIST_LOADED"), handle(action("LOAD", "saved.json")));
        assertEquals(trackCount, currentPlaylist(null).size());
        // An empty name on SAVE gives ERROR_SAVING rather than a write.
        assertEquals(Arrays.asList("ERROR:ERROR_SAVING"), handle(action("SAVE", "")));
    }

    @Test
    public void cancelStopsTheLoadsAndExpansionsThatFollow() throws Exception {
        setTemplate();
        // CANCEL goes through onStartCommand, flags 0 and start id 1, and is never handed to
        // onHandleIntent; the LOAD and EXPAND handled after it both report cancelled.
        manager.withIntent(action("CANCEL", null)).startCommand(0, 1);
        assertEquals(Arrays.asList("ERROR:CANCELLED_LOADING", "ERROR:CANCELLED_EXPANDING"),
                handle(action("LOAD", "list.json"), expand("list.json", true)));
    }
}
