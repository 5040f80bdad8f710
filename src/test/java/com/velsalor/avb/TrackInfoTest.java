/*
 * Robolectric tests for the track-info tasks and SetRingtoneService, with HTTP served by a
 * loopback server that answers from the pages map. Each test fills pages before it fetches, and
 * the server is created before each test and stopped after it. fetch runs a task to completion and
 * then drains the main looper so the listener's result arrives. setSound listens for the service's
 * local broadcasts, calls onHandleIntent directly, and returns the actions received in order.
 */
package com.velsalor.avb;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /** Path to body; other paths answer 404. */
    private final Map<String, byte[]> pages = new HashMap<>();
    /**
     * Recreated for every test, so each test gets a fresh port and pages holds only what that test
     * put in.
     */
    private HttpServer server;
    private String base;

    @Before
    public void startServer() throws Exception {
        // Port 0 makes the system pick a free port, and a backlog of 0 takes the system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = pages.get(exchange.getRequestURI().getPath());
            // A length of -1 tells HttpExchange that no body follows, while 0 would mean a chunked
            // body of unknown size, so empty pages map to -1.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null || body.length == 0 ? -1 : body.length);
            // Closing the response stream ends the exchange, and this runs even for 404 answers.
            try (OutputStream out = exchange.getResponseBody()) {
                if (body != null) {
                    out.write(body);
                }
            }
        });
        server.start();
        // Read back from the server because the port was chosen by the system.
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    /** Runs the task as Audio507571 does and returns what it reported on the main thread. */
    @SuppressWarnings("unchecked")
    private StreamMetadata fetch(Function<TrackInfoTask.Listener, TrackInfoTask> kind, Object[] params) throws Exception {
        StreamMetadata[] reported = new StreamMetadata[1];
        // get() waits for the background work, but the listener call is posted to the paused main
        // looper, so the next line expects nothing reported yet.
        kind.apply(info -> reported[0] = info).execute(params).get();
        assertNull("reported before the main thread ran", reported[0]);
        // Running the posted callbacks is what fills reported[0].
        shadowOf(Looper.getMainLooper()).idle();
        return reported[0];
    }

    @Test
    public void statusPageThatGivesNothingReportsNone() throws Exception {
        // Covers a 404, an empty body and an HTML body without status data, with pages stored
        // under /7.html rather than the /live URL the task receives; each case must return the
        // shared none() instance, checked by identity.
        assertSame(StreamMetadata.none(), fetch(StreamInfoTask::new, new String[]{base + "/live"}));
        pages.put("/7.html", new byte[0]);
        assertSame(StreamMetadata.none(), fetch(StreamInfoTask::new, new String[]{base + "/live"}));
        pages.put("/7.html", "<html><body>Not a status page</body></html>".getBytes("UTF-8"));
        assertSame(StreamMetadata.none(), fetch(StreamInfoTask::new, new String[]{base + "/live"}));
    }

    @Test
    public void assetMetadataComesAsTheStreamTitleAndNoneWithoutAny() throws Exception {
        AssetFileDescriptor tagged = descriptor();
        // The DataSource is built from the same descriptor, offset and length the task sees, so
        // the shadow retriever finds this metadata.
        DataSource source = DataSource.toDataSource(tagged.getFileDescriptor(), tagged.getStartOffset(), tagged.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Morning");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Days");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2020");

        // Expected title is title, album and year joined by the platform line separator, in that
        // order.
        String nl = System.getProperty("line.separator");
        assertEquals("Morning" + nl + "Days" + nl + "2020", fetch(AssetInfoTask::new, new AssetFileDescriptor[]{tagged}).getStreamTitle());
        // A new descriptor has a different file descriptor with no metadata registered, so the
        // result is none().
        assertSame(StreamMetadata.none(), fetch(AssetInfoTask::new, new AssetFileDescriptor[]{descriptor()}));
    }

    private AssetFileDescriptor descriptor() throws Exception {
        // The three-byte temp file matches the declared length of 3, so the descriptor covers the
        // whole file.
        File file = File.createTempFile("track", ".mp3");
        Files.write(file.toPath(), new byte[]{1, 2, 3});
        return new AssetFileDescriptor(ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, 3);
    }

    private List<String> setSound(AudioItem item, String folder, int type) {
        List<String> actions = new ArrayList<>();
        IntentFilter filter = new IntentFilter(SetRingtoneService.RINGTONE_SET);
        filter.addAction(SetRingtoneService.ERROR);
        // An intent matches a filter only when the filter holds all of its categories, so this
        // admits broadcasts that carry the default category.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                actions.add(intent.getAction());
            }
        }, filter);
        Intent intent = new Intent(context, SetRingtoneService.class);
        intent.putExtra("com.velsalor.avb.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.velsalor.avb.SetRingtoneService.AUDIO_FOLDER", folder);
        intent.putExtra("com.velsalor.avb.SetRingtoneService.RINGTONE_TYPE", type);
        // onHandleIntent runs synchronously on the test thread, and the idle call that follows
        // delivers the queued local broadcasts.
        Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
        return actions;
    }

    @Test
    public void remoteTrackBecomesTheAlarmSound() throws Exception {
        byte[] sound = {9, 8, 7, 6};
        pages.put("/tones/bell.mp3", sound);

        // The URL track type makes the service download the sound from the test server.
        List<String> actions = setSound(new AudioItem(base + "/tones/bell.mp3", "Bell", "", AudioItem.TrackType.URL), "sounds", RingtoneManager.TYPE_ALARM);

        assertEquals(List.of(SetRingtoneService.RINGTONE_SET), actions);
        List<ShadowContentResolver.InsertStatement> inserts = shadowOf(context.getContentResolver()).getInsertStatements();
        assertEquals(1, inserts.size());
        // One insert must land under the Alarms relative path and be flagged as an alarm, matching
        // TYPE_ALARM.
        assertEquals("Alarms", inserts.get(0).getContentValues().getAsString("relative_path"));
        assertTrue(inserts.get(0).getContentValues().getAsBoolean("is_alarm"));
        Uri alarm = RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_ALARM);
        // Reading through the new default alarm URI shows the downloaded bytes were written to the
        // inserted entry.
        try (InputStream in = context.getContentResolver().openInputStream(alarm)) {
            assertArrayEquals(sound, in.readAllBytes());
        }
        // Only the requested sound type changes, so the ringtone default stays unset.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE));
    }

    @Test
    public void missingAssetBroadcastsErrorAndSetsNothing() {
        List<String> actions = setSound(new AudioItem("missing.mp3", "Missing", "", AudioItem.TrackType.ASSET), "sounds", RingtoneManager.TYPE_ALARM);

        assertEquals(List.of(SetRingtoneService.ERROR), actions);
        // After the error no alarm default has been set.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_ALARM));
    }
}
