/*
 * Starts each Audioplayer screen from its launcher entry under Robolectric and checks its list,
 * its track-info dialog and the intents it sends to AudioService. start registers the app's two
 * services with a fresh Host, builds the screen through the full lifecycle and runs the host, so
 * service work and main-looper tasks settle before anything is read. check builds on start.
 * assertPlaying reads the controls after host.run has delivered the player's state. tearDown uses
 * both the controller and the host, so every test must reach start.
 */
package com.velsalor.avb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Typeface;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;

/**
 * The six Audioplayer_<id> screens, each started from its launcher entry: its tracks, a tap that
 * plays one through AudioService, and the track info of its first track.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioplayerScreensTest {

    /**
     * The application context used to query launcher entries, to build the service intents and to
     * read the queue of started services.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Made anew in each start, so one test never sees another test's service instances; closed in
     * tearDown.
     */
    private Host host;
    /**
     * Kept so tearDown can destroy the screen and the rotation test can recreate it.
     */
    private ActivityController<? extends Activity> controller;

    /**
     * Returns the created, started and resumed screen once the host has handled everything it
     * started; fails first if the class is not one of the package's launcher activities.
     */
    private Activity start(Class<? extends Activity> type) throws Exception {
        // Limited to the app's package so the query lists only this app's entries; the same intent
        // is later pointed at the screen and used to start it.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        List<String> entries = new ArrayList<>();
        for (ResolveInfo info : app.getPackageManager().queryIntentActivities(launcher, 0)) {
            entries.add(info.activityInfo.name);
        }
        assertTrue(entries.contains(type.getName()));
        // The binders are registered before the screen is built, so a bind made while setup runs
        // the lifecycle gets a real service. Host matches these intents by FilterComparison, so
        // the action on the AudioService intent must be the one the screen binds with.
        host = new Host()
                .bindable(new Intent("com.velsalor.avb.audio.action.START", null, app, AudioService.class))
                .bindable(new Intent(app, AudioCacheService.class));
        // setClass changes the launcher intent itself, so the screen gets an explicit intent that
        // still carries ACTION_MAIN and the launcher category.
        controller = Robolectric.buildActivity(type, launcher.setClass(app, type)).setup();
        // Delivers the starts that the lifecycle queued and idles the looper, so the list is
        // filled before check reads it.
        host.run();
        return controller.get();
    }

    /** The screen's receiver and the services' go, as LocalBroadcastManager outlives the test. */
    @After
    public void tearDown() {
        controller.destroy();
        host.close();
    }

    /**
     * Walks the tree depth first in child order and adds the text of each visible TextView; a view
     * that is not visible is skipped together with its children, and any other view adds nothing.
     * Returns the list it was given, so calls can be nested.
     */
    private static List<String> texts(View view, List<String> into) {
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
            into.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup && view.getVisibility() == View.VISIBLE) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), into);
            }
        }
        return into;
    }

    /**
     * Starts the screen, checks its tracks, picks track info on the first one's long-press menu
     * and returns what dialog 2 then shows (null when no menu is offered or no dialog 2 shows);
     * next is then pressed while the player holds another list, which sends nothing, and the first
     * track tapped, which asks AudioService to play it.
     */
    private List<String> check(Class<? extends Activity> type, String... tracks) throws Exception {
        Activity screen = start(type);
        RecyclerView list = screen.findViewById(R.id.recycler);
        // The match is exact and in order, so any extra visible TextView in a row, such as a shown
        // description, would add an entry and fail the check.
        assertEquals(List.of(tracks), texts(list, new ArrayList<>()));

        // The row fills a ContextMenuBuilder through its registered listener, without a long
        // press; an empty menu means the screen offers no track info, and shown stays null.
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        list.getChildAt(0).createContextMenu(menu);
        List<String> shown = null;
        if (menu.size() > 0) {
            // The first item is taken as the track-info entry and handed to the screen as if the
            // user had picked it.
            screen.onContextItemSelected(menu.getItem(0));
            // Runs the work the selection posted, so a dialog shown after the info is read is
            // there before it is looked up.
            shadowOf(Looper.getMainLooper()).idle();
            // Dialog 3 is gone (Robolectric's removeDialog forgets it without dismissing).
            assertNull(shadowOf(screen).getDialogById(3));
            Dialog dialog = shadowOf(screen).getDialogById(2);
            // A dialog 2 that is missing or not showing gives null; otherwise the texts come only
            // from its scroll view, in the order title, then label and value pairs.
            shown = dialog != null && dialog.isShowing() ? texts(dialog.findViewById(R.id.scrollview), new ArrayList<>()) : null;
        }

        // next is not sent while the player holds another screen's list
        host.service(AudioService.class).setPlaylist(new Playlist.PlaylistExpander("other", "Audio507571/other").build());
        screen.findViewById(R.id.next).performClick();
        list.getChildAt(0).performClick();
        // Nothing has run the host since start, so the queue is read directly; the tap must have
        // started exactly one service intent before any other.
        Intent play = shadowOf(app).getNextStartedService();
        assertEquals("com.velsalor.avb.audio.action.PLAY", play.getAction());
        // The first row must ask for index 0; -1 is the result when the extra is missing.
        assertEquals(0, play.getIntExtra("com.velsalor.avb.extra.TRACK_INDEX", -1));
        return shown;
    }

    /** Every asset's descriptor reads as the one DataSource "asset", tagged here. */
    private static void tagAssets() {
        // The transform maps every descriptor and offset to the same key, so the metadata added
        // below answers for whichever asset file the screen opens.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        DataSource asset = DataSource.toDataSource("asset");
        // The screens show different subsets of these keys: lessons, day and travel show genre,
        // weather shows year and colors shows none of them.
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Songs");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_GENRE, "Ambient");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_YEAR, "2021");
    }

    @Test
    public void talkOffersNoTrackInfo() throws Exception {
        // This screen's rows offer no menu, so check returns null.
        assertNull(check(Audioplayer_1615470256_5c85b2cb78.class, "Low Tone", "High Tone", "Talk", "Talk Radio"));
    }

    @Test
    public void lessons() throws Exception {
        tagAssets();
        // Title first, then label and value pairs from the tagged metadata and from the track's
        // description resource.
        assertEquals(List.of("First Tone", "Artist", "Band", "Album", "Songs", "Genre", "Ambient", "Description", "A G tone."),
                check(Audioplayer_1615472250_2bc919cce0.class, "First Tone", "Second Tone", "Lesson", "Lesson Radio"));
    }

    @Test
    public void day() throws Exception {
        tagAssets();
        assertEquals(List.of("Dawn", "Artist", "Band", "Album", "Songs", "Genre", "Ambient", "Description", "The tones listed in day.m3u."),
                check(Audioplayer_1615473228_e6a8542974.class, "Dawn", "Dusk", "Noon", "Day Radio"));
    }

    @Test
    public void weather() throws Exception {
        tagAssets();
        // The last pair is the asset's file name, shown as Location.
        assertEquals(List.of("Rain", "Artist", "Band", "Album", "Songs", "Year", "2021", "Location", "rain.wav"),
                check(Audioplayer_1615473975_4c13bb00b8.class, "Rain", "Wind", "Storm", "Weather Radio"));
    }

    @Test
    public void travel() throws Exception {
        tagAssets();
        assertEquals(List.of("North", "Artist", "Band", "Album", "Songs", "Genre", "Ambient", "Location", "north.wav"),
                check(Audioplayer_1615554759_b8d6a2de7f.class, "North", "South", "Map", "Travel Radio"));
    }

    @Test
    public void colorsWithoutMetadataShowTheItemAlone() throws Exception {
        // No metadata is tagged here, so the dialog holds only the title and the description.
        assertEquals(List.of("Red", "Description", "An A-flat tone."),
                check(Audioplayer_1615555664_6d52c500d6.class, "Red", "Blue", "Colors", "Art Radio"));
    }

    /**
     * Only rows that are currently children of the list are checked; a null typeface counts as not
     * bold.
     */
    private static void assertPlaying(Activity screen, String title, int row) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        assertEquals(title, ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        for (int i = 0; i < list.getChildCount(); i++) {
            Typeface typeface = ((TextView) list.getChildAt(i).findViewById(R.id.title)).getTypeface();
            assertEquals(i == row, typeface != null && typeface.getStyle() == Typeface.BOLD);
        }
    }

    /**
     * A tap, then Next: the now-playing title, the bold row and pause follow the player, also
     * once the screen is made again (a rotation), where dialog 2 brought back without info goes.
     */
    @Test
    public void controlsFollowThePlayerAlsoAfterARotation() throws Exception {
        // Gives every data source a 1000 ms duration and no preparation delay, so the shadow
        // player can prepare whichever track the service sets.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        Activity screen = start(Audioplayer_1615555664_6d52c500d6.class);
        ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(0).performClick();
        host.run();
        assertPlaying(screen, "Red", 0);
        screen.findViewById(R.id.next).performClick();
        host.run();
        assertPlaying(screen, "Blue", 1);

        // recreate destroys the instance and builds a new one, so the old screen reference is
        // dropped; the services live on in the Host, so the player keeps "Blue".
        screen = controller.recreate().get();
        host.run();
        assertPlaying(screen, "Blue", 1);
        screen.findViewById(R.id.next).performClick();
        host.run();
        assertPlaying(screen, "Colors", 2);
        // This new instance has read no track info, and the screen is expected to drop dialog 2
        // rather than show it empty.
        screen.showDialog(2);
        host.run();
        assertNull(shadowOf(screen).getDialogById(2));
    }

    /** A saved list is loaded on the next start; an asset missing from it fails with a toast. */
    @Test
    public void missingAssetFailsWithAToast() throws Exception {
        // The expander's name gives the folder of this screen, and the file name is the one that
        // screen loads on start; the saved list has a single track whose asset does not exist.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
        expander.name = "Audioplayer_1615554759_b8d6a2de7f/playlist";
        new Playlist.PlaylistLoader(expander.addTracks(new String[]{"gone.wav"}, new String[]{"Gone"}, new String[0], new String[0]).build())
                .save(app, "Audioplayer_1615554759_b8d6a2de7f_playlist.json");

        // The screen lists only the saved track, and reading its info fails, so no dialog 2 is
        // shown and check returns null.
        assertNull(check(Audioplayer_1615554759_b8d6a2de7f.class, "Gone"));
        assertEquals(app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }
}
