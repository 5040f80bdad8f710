/*
 * Drives AudioCacheService the way the player screen does, against a loopback HttpServer that
 * serves a whole song, an HTML page, and a slow song that stops after 1000 bytes until the test
 * releases it. Each test starts the service with action intents or calls it directly through its
 * binder. Every cache broadcast is collected in order, and the tests check the last one of each
 * kind. Helper services the cache service starts are not run by Robolectric, so runStartedServices
 * runs them one after another on the test thread, idling the main looper between them so their
 * results are delivered.
 */
package com.velsalor.avb;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/** The audio cache as the player screen uses it, against an HTTP server on loopback. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    private static final String PREFIX = "com.velsalor.avb.AudioCache.";
    private static final String FROM_URI = "com.velsalor.avb.extra.FROM_URI";
    private static final String CACHE_FILE = "Audio507571_cache.dat";
    private static final String INDEX_FILE = "audio_cache.dat";

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> broadcasts = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };
    /**
     * 50000 bytes filled with (byte) i repeat the pattern 0..127, -128..-1, so a truncated,
     * shifted or padded copy fails assertArrayEquals.
     */
    private final byte[] song = new byte[50000];
    /**
     * Counted down once the slow handler has flushed its first 1000 bytes, so the cancel test
     * knows the download is under way.
     */
    private final CountDownLatch slowStarted = new CountDownLatch(1);
    /**
     * Holds back the rest of the slow body for up to 10 seconds; tearDown counts it down, so a
     * handler still waiting never delays server.stop.
     */
    private final CountDownLatch slowRelease = new CountDownLatch(1);
    /**
     * A cached pool gives each exchange its own thread, so a blocked slow handler does not stop
     * other requests from being answered.
     */
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private HttpServer server;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;

    @Before
    public void setUp() throws IOException {
        for (int i = 0; i < song.length; ++i) song[i] = (byte) i;
        // Port 0 lets the system choose a free port; url() reads it back from the server address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/song.mp3", exchange -> answer(exchange, "audio/mpeg", song));
        server.createContext("/page", exchange -> answer(exchange, "text/html; charset=utf-8", "<html></html>".getBytes()));
        server.createContext("/slow.mp3", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            // The full length is declared although only 1000 bytes follow at first, so the client
            // sees an unfinished body rather than its end.
            exchange.sendResponseHeaders(200, song.length);
            OutputStream out = exchange.getResponseBody();
            out.write(song, 0, 1000);
            out.flush();
            slowStarted.countDown();
            try {
                slowRelease.await(10, TimeUnit.SECONDS);
                out.write(song, 1000, song.length - 1000);
            } catch (InterruptedException | IOException e) {
                // the client went away
            }
            exchange.close();
        });
        server.setExecutor(executor);
        server.start();

        // the deleting task runs at once, its result comes on the main looper
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        IntentFilter filter = new IntentFilter();
        for (String what : new String[] {"DOWNLOADED", "ERROR", "DELETED", "SAVED", "LOADED", "STATUS_CHANGE", "ALREADY_IN_CACHE"}) {
            filter.addAction(PREFIX + "broadcast." + what);
        }
        // An intent matches a filter only if every category it carries is in the filter, so this
        // keeps broadcasts that carry the default category matching.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        bindService();
    }

    @After
    public void tearDown() {
        // The service is destroyed before the receiver goes, so broadcasts sent while it shuts
        // down are still received. The static registerCache calls then reset both file names for
        // the next test.
        controller.destroy();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        AudioCacheService.registerCache(CACHE_FILE, null);
        AudioCacheService.registerCache(INDEX_FILE, null);
        // Releasing the slow handler before stop(0) lets its thread finish at once instead of
        // waiting out its 10 seconds.
        slowRelease.countDown();
        server.stop(0);
        executor.shutdownNow();
    }

    private static void answer(HttpExchange exchange, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** A new service, bound as the player screen binds it (the last one is destroyed first). */
    private void bindService() {
        if (controller != null) controller.destroy();
        controller = Robolectric.buildService(AudioCacheService.class).create();
        // The test reaches the service instance through the LocalBinder it returns from onBind, as
        // the screen does, rather than through the controller.
        LocalBinder binder = (LocalBinder) controller.get().onBind(new Intent(app, AudioCacheService.class));
        service = (AudioCacheService) binder.serviceReference.get();
    }

    private void startService(String action, String uri) {
        // startCommand(0, 1) passes no flags and start id 1. The helpers it starts run at once, so
        // each startService call returns after the whole action has finished.
        controller.withIntent(new Intent(PREFIX + "action." + action).putExtra(FROM_URI, uri)).startCommand(0, 1);
        runStartedServices();
    }

    /** Runs every helper service the cache service started, until it starts no more. */
    private void runStartedServices() {
        // Delivers work already posted to the main looper first, since that work can start the
        // first helper.
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            try {
                Class<? extends IntentService> type =
                    Class.forName(intent.getComponent().getClassName()).asSubclass(IntentService.class);
                Robolectric.buildIntentService(type, intent).create().handleIntent().destroy();
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
            // Handling one helper can post replies that start further helpers, so the looper is
            // idled after each one. The loop ends only when an idle leaves no new started service.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Returns the most recent broadcast with this action, or null if there is none; tests clear
     * the list first to limit it to one step.
     */
    private Intent last(String what) {
        Intent found = null;
        for (Intent intent : broadcasts) {
            if ((PREFIX + "broadcast." + what).equals(intent.getAction())) found = intent;
        }
        return found;
    }

    @Test
    public void downloadEndsDownloadedWithTheFileInTheCacheFolderAndTheMapSaved() throws Exception {
        service.selectCache(CACHE_FILE);
        // Lets the cache-loading helper finish before the download starts, so the download is
        // recorded in the selected map.
        runStartedServices();
        String uri = url("/song.mp3");
        startService("DOWNLOAD", uri);

        String path = service.getPath(uri);
        assertEquals(path, last("DOWNLOADED").getStringExtra("com.velsalor.avb.extra.TO_PATH"));
        assertEquals(service.getCacheDirectory(), new File(path).getParent());
        assertArrayEquals(song, Files.readAllBytes(new File(path).toPath()));
        assertTrue(service.isCached(uri));
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, service.getItem(uri).status);
        assertEquals(CACHE_FILE, last("SAVED").getStringExtra("com.velsalor.avb.extra.FILENAME"));
        // Reads the saved file back on its own, which proves the DOWNLOADED record reached disk
        // and not only memory.
        assertTrue(AudioCacheMap.load(app, CACHE_FILE).isCached(uri));

        // a cached track is not fetched again, and leaves no download open: the next one saves
        broadcasts.clear();
        startService("DOWNLOAD", uri);
        assertEquals(path, last("ALREADY_IN_CACHE").getStringExtra("com.velsalor.avb.extra.TO_PATH"));
        // The query string makes a different URI that the same context still serves. Its SAVED
        // broadcast shows the ALREADY_IN_CACHE answer left no download holding back the save.
        startService("DOWNLOAD", url("/song.mp3?again"));
        assertEquals(CACHE_FILE, last("SAVED").getStringExtra("com.velsalor.avb.extra.FILENAME"));
    }

    @Test
    public void aDownloadThatEndsAfterASwitchOfCacheFileIsRecordedInItsOwnFile() throws Exception {
        service.selectCache(INDEX_FILE);
        String uri = url("/song.mp3");
        // Only the start command runs here, so the download is queued while INDEX_FILE is selected
        // and only completes after the switch to CACHE_FILE.
        controller.withIntent(new Intent(PREFIX + "action.DOWNLOAD").putExtra(FROM_URI, uri)).startCommand(0, 1);
        service.selectCache(CACHE_FILE);
        runStartedServices();

        assertEquals(uri, last("DOWNLOADED").getStringExtra(FROM_URI));
        // The finished download goes to the map that was selected when it was queued, never into
        // the newly selected one.
        assertFalse(service.hasItem(uri));
        AudioCacheMap recorded = AudioCacheMap.load(app, INDEX_FILE);
        assertTrue(recorded.isCached(uri));
        assertArrayEquals(song, Files.readAllBytes(new File(recorded.getPath(uri)).toPath()));
    }

    @Test
    public void anHtmlPageOrAnHttpErrorIsRefusedWithError() {
        // No context matches /missing.mp3, so the server answers 404. The HTML page is refused for
        // its content type instead.
        for (String uri : new String[] {url("/page"), url("/missing.mp3")}) {
            broadcasts.clear();
            startService("DOWNLOAD", uri);
            String message = last("ERROR").getStringExtra("com.velsalor.avb.extra.ERROR_MESSAGE");
            assertTrue(message, message.contains(uri.endsWith("page") ? "text/html" : "404"));
            assertEquals(uri, last("ERROR").getStringExtra("com.velsalor.avb.extra.FILE"));
            assertNull(last("DOWNLOADED"));
            assertEquals(CacheItem.CacheStatus.ERROR, service.getItem(uri).status);
            assertFalse(service.isCached(uri));
            assertFalse(new File(service.getPath(uri)).exists());
        }
    }

    @Test
    public void cancelOfARunningDownloadEndsCancelled() throws Exception {
        String uri = url("/slow.mp3");
        controller.withIntent(new Intent(PREFIX + "action.DOWNLOAD").putExtra(FROM_URI, uri)).startCommand(0, 1);
        // The downloader is run by hand on its own thread, because its handler blocks while the
        // slow server holds back the body.
        Intent request = shadowOf(app).getNextStartedService();
        ServiceController<FileDownloader> downloader = Robolectric.buildService(FileDownloader.class, request).create();
        Thread running = new Thread(() -> downloader.get().onHandleIntent(request));
        running.start();
        assertTrue(slowStarted.await(10, TimeUnit.SECONDS));

        service.cancelDownload(uri);
        // The cancel request reaches the downloader as a second start, with start id 2, while the
        // first intent is still being handled on the other thread.
        downloader.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        slowRelease.countDown();
        running.join(10000);
        downloader.destroy();
        // Broadcasts posted by the finished downloader are delivered only once the main looper is
        // idled.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(CacheItem.CacheStatus.CANCELLED, service.getItem(uri).status);
        assertEquals("CANCELLED", last("STATUS_CHANGE").getStringExtra("com.velsalor.avb.extra.STATUS"));
        assertNull(last("DOWNLOADED"));
        assertFalse(new File(service.getPath(uri)).exists());
        // Neither the finished file nor its .part download file may remain after a cancel.
        assertFalse(new File(service.getPath(uri) + ".part").exists());
    }

    @Test
    public void deleteRemovesTheFileAndSendsDeleted() {
        String uri = url("/song.mp3");
        startService("DOWNLOAD", uri);
        String path = service.getPath(uri);
        assertTrue(new File(path).exists());

        startService("DELETE", uri);
        assertFalse(new File(path).exists());
        assertEquals(path, last("DELETED").getStringExtra("com.velsalor.avb.extra.TO_PATH"));
        assertFalse(service.isCached(uri));
        // Deleting removes the file but keeps the record, so the item is known but no longer
        // cached.
        assertTrue(service.hasItem(uri));
    }

    @Test
    public void aMapSavedUnderAKeyLoadsAgainAndAMergeTakesTheOldFilesRecords() throws Exception {
        String old = url("/old.mp3");
        service.selectCache(INDEX_FILE);
        runStartedServices();
        service.setAvailable(old, true);
        service.setStatus(old, CacheItem.CacheStatus.READY);
        controller.withIntent(new Intent(PREFIX + "action.SAVE_CACHE")).startCommand(0, 1);
        // a record changed after the saver wrote, before it answers, is saved when the service goes
        String late = url("/late.mp3");
        Intent saving = shadowOf(app).getNextStartedService();
        Thread.sleep(5);
        // Running the saver directly, rather than through runStartedServices, leaves its reply
        // undelivered, so the change to late lands between the write and the reply.
        Robolectric.buildIntentService(AudioCacheSaver.class, saving).create().get().onHandleIntent(saving);
        service.setStatus(late, CacheItem.CacheStatus.READY);
        runStartedServices();
        assertEquals(INDEX_FILE, last("SAVED").getStringExtra("com.velsalor.avb.extra.FILENAME"));

        // as in a new process, the map comes from its file
        bindService();
        runStartedServices();
        // Clearing the registration makes selectCache read the map from its file instead of
        // reusing the registered one.
        AudioCacheService.registerCache(INDEX_FILE, null);
        service.selectCache(INDEX_FILE);
        runStartedServices();
        assertEquals(INDEX_FILE, last("LOADED").getStringExtra("com.velsalor.avb.extra.FILENAME"));
        assertTrue(service.isCached(old));
        assertTrue(service.hasItem(late));

        // the player screen merges the old index file into its own cache file
        AudioCacheService.registerCache(INDEX_FILE, null);
        bindService();
        String added = url("/new.mp3");
        String early = url("/early.mp3");
        // early is queued before the merge is requested and added after the new file is selected;
        // both must keep QUEUED once the old records are merged in.
        service.setStatus(early, CacheItem.CacheStatus.QUEUED);
        service.requestMerge(INDEX_FILE);
        service.selectCache(CACHE_FILE);
        service.setStatus(added, CacheItem.CacheStatus.QUEUED);
        runStartedServices();
        assertTrue(service.isCached(old));
        assertEquals(CacheItem.CacheStatus.QUEUED, service.getItem(added).status);
        assertEquals(CacheItem.CacheStatus.QUEUED, service.getItem(early).status);
        // After a merge the old index file is deleted, so a second request finds nothing to merge
        // and starts no helper.
        assertFalse(app.getFileStreamPath(INDEX_FILE).exists());
        service.requestMerge(INDEX_FILE);
        assertNull(shadowOf(app).getNextStartedService());
    }
}
