/*
 * Runs AudioCacheService under Robolectric against a local HTTP server and drives each cache job
 * from start to finish. An intent or a direct call on the service queues the work. The test then
 * takes the next started helper service (loader, downloader or saver) from the shadow application
 * and starts it itself. Finally it idles the main looper until a recorded local broadcast or a
 * status change shows the job is done. setUp resets the static registry, starts a server with
 * three routes, registers a broadcast recorder and creates the service with its cache file already
 * loaded, so every test begins from a loaded map.
 */
package com.galrino.acc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The cache jobs, each started by an intent to AudioCacheService; the test plays the system's
 * part by starting each helper service that AudioCacheService starts.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Passed as the FILENAME extra and to selectCache, so the loader and the saver read and write
     * the same app file.
     */
    private static final String CACHE_FILE = "audio_cache.dat";
    /**
     * Filled in setUp with (byte) i, so the content repeats every 256 bytes and a byte-for-byte
     * compare detects shifted or truncated writes.
     */
    private static final byte[] TRACK = new byte[40000];

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Holds the broadcast actions with their common prefix stripped, in order of arrival; they are
     * appended only when waitFor idles the main looper.
     */
    private final List<String> broadcasts = new ArrayList<>();
    private HttpServer server;
    private String base;
    /**
     * mapSurvivesRestart replaces this controller; tearDown destroys whichever one is current.
     */
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;
    private BroadcastReceiver recorder;

    @Before
    public void setUp() throws Exception {
        // Downloads are queued only with mounted storage; nothingIsQueuedWithoutStorage switches
        // it to removed.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // the registry is static: a new process starts without maps
        AudioCacheService.registerCache(CACHE_FILE, null);
        for (int i = 0; i < TRACK.length; i++) {
            TRACK[i] = (byte) i;
        }
        // Port 0 lets the system pick a free port, and a backlog of 0 selects the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/track.mp3", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
            // A fixed length of 40000 gives the client an exact Content-Length for the whole
            // track.
            exchange.sendResponseHeaders(200, TRACK.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(TRACK);
            }
        });
        server.createContext("/page.html", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "text/html; charset=utf-8");
            // A length of 0 makes the response chunked, and the body is closed empty;
            // htmlPageIsNotCached expects this content type to end in ERROR.
            exchange.sendResponseHeaders(200, 0);
            exchange.getResponseBody().close();
        });
        // 16 KB every 20 ms, long enough to be cancelled
        server.createContext("/slow.mp3", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
            // Declares 16,384,000 bytes; at 20 ms per 16 KB chunk the full body takes about 20 s,
            // so the cancel test always interrupts it mid-transfer.
            exchange.sendResponseHeaders(200, 1000 * 16384);
            try (OutputStream out = exchange.getResponseBody()) {
                for (int i = 0; i < 1000; i++) {
                    out.write(new byte[16384]);
                    out.flush();
                    Thread.sleep(20);
                }
            } catch (Exception e) {
                // the client went away
            }
        });
        server.start();
        // The port is read only after binding, because port 0 was requested.
        base = "http://127.0.0.1:" + server.getAddress().getPort();

        recorder = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Only the first "com.example.acc." is removed, so the assertions compare short
                // names such as "AudioCache.broadcast.SAVED".
                broadcasts.add(intent.getAction().replaceFirst("com.example.acc.", ""));
            }
        };
        IntentFilter filter = new IntentFilter("com.example.acc.FileDownloader.broadcast.PROGRESS");
        // An IntentFilter rejects any intent category it does not list, so broadcasts that carry
        // CATEGORY_DEFAULT still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String action : new String[] {"DOWNLOADED", "DELETED", "SAVED", "LOADED", "ERROR"}) {
            filter.addAction("com.example.acc.AudioCache.broadcast." + action);
        }
        // The loader's own LOADED action is separate from the service's;
        // anotherFileCanBeLoadedAgain waits on it.
        filter.addAction("com.example.acc.AudioCacheLoader.broadcast.LOADED");
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);

        startCacheService();
    }

    @After
    public void tearDown() {
        // LocalBroadcastManager is a singleton that outlives the test
        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
        // The service is destroyed while the server still runs.
        controller.destroy();
        server.stop(0);
    }

    /** Creates the service and selects the cache file, as a screen does once bound. */
    private void startCacheService() throws Exception {
        // create() runs only onCreate; the service gets no start command until send.
        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = controller.get();
        service.selectCache(CACHE_FILE);
        // selectCache must already have asked for an AudioCacheLoader; run checks this and starts
        // it.
        run(AudioCacheLoader.class);
        // Either LOADED or ERROR ends the wait; the load result itself is not asserted here.
        waitFor(() -> broadcasts.contains("AudioCache.broadcast.LOADED") || broadcasts.contains("AudioCache.broadcast.ERROR"));
    }

    private void send(String action, String key) {
        Intent intent = new Intent(action, null, app, AudioCacheService.class);
        intent.putExtra("com.example.acc.extra.FROM_URI", key);
        intent.putExtra("com.example.acc.extra.FILENAME", CACHE_FILE);
        // Every send uses start id 1 on the same service instance.
        controller.withIntent(intent).startCommand(0, 1);
    }

    /** Starts the service that AudioCacheService asked for next, which must be of that class. */
    private <S extends Service> ServiceController<S> run(Class<S> cls) {
        // Takes the oldest queued service intent; if nothing was started, it is null and
        // getComponent throws.
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        // A fresh instance receives the intent, so onCreate and onStartCommand run as the system
        // would run them.
        return Robolectric.buildService(cls, intent).create().startCommand(0, 1);
    }

    private void waitFor(Callable<Boolean> condition) throws Exception {
        // Tries at most 1000 rounds, roughly 10 s of sleeping: idling delivers posted broadcasts,
        // and sleeping lets the download and server threads make progress.
        for (int i = 0; i < 1000 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // Fails the test if the condition still does not hold after the last round.
        assertTrue(condition.call());
    }

    @Test
    public void downloadFetchesTrackIntoCacheAndSavesMap() throws Exception {
        String key = base + "/track.mp3";
        send("com.example.acc.AudioCache.action.DOWNLOAD", key);
        // The DOWNLOAD intent only queues the item; nothing is fetched until the downloader is
        // started.
        assertEquals(CacheItem.Status.QUEUED, service.getCacheItem(key).status);

        run(FileDownloader.class);
        waitFor(() -> broadcasts.contains("AudioCache.broadcast.DOWNLOADED"));

        CacheItem item = service.getCacheItem(key);
        assertEquals(CacheItem.Status.DOWNLOADED, item.status);
        assertTrue(item.downloaded);
        assertTrue(broadcasts.contains("FileDownloader.broadcast.PROGRESS"));
        // The file lies under the directory that a map built with a null argument reports.
        assertTrue(item.fileName.startsWith(new AudioCacheMap(null).getDirectory()));
        assertArrayEquals(TRACK, Files.readAllBytes(new File(item.fileName).toPath()));
        // The service has left the foreground once no download is running.
        assertTrue(shadowOf(service).isForegroundStopped());

        // the last download to end saves the map
        run(AudioCacheSaver.class);
        waitFor(() -> broadcasts.contains("AudioCache.broadcast.SAVED"));
        // A separate AudioCacheMap reads the saved file back, which proves the item was persisted
        // and not only held in memory.
        CacheItem saved = AudioCacheMap.load(app, CACHE_FILE).getItem(key);
        assertTrue(saved.downloaded);
        assertEquals(item.fileName, saved.fileName);
    }

    @Test
    public void cancelStopsRunningDownload() throws Exception {
        String key = base + "/slow.mp3";
        send("com.example.acc.AudioCache.action.DOWNLOAD", key);
        ServiceController<FileDownloader> downloader = run(FileDownloader.class);
        // Waiting for a progress broadcast makes sure the transfer is under way before the cancel.
        waitFor(() -> broadcasts.contains("FileDownloader.broadcast.PROGRESS"));
        assertEquals(CacheItem.Status.DOWNLOADING, service.getCacheItem(key).status);

        service.cancelDownload(key);
        // cancelDownload does not stop the downloader itself; it starts a CANCEL intent, which the
        // test hands to the same running downloader with start id 2.
        Intent cancel = shadowOf(app).getNextStartedService();
        assertEquals("com.example.acc.FileDownloader.action.CANCEL", cancel.getAction());
        downloader.withIntent(cancel).startCommand(0, 2);

        waitFor(() -> service.getCacheItem(key).status == CacheItem.Status.CANCELLED);
        String path = service.getFilePath(key);
        // Neither the final file nor its ".part" file is left behind.
        assertFalse(new File(path).exists());
        assertFalse(new File(path + ".part").exists());
        assertFalse(service.isCached(key));
    }

    @Test
    public void deleteRemovesCachedFile() throws Exception {
        String key = base + "/track.mp3";
        // Fakes a finished download without the network: it writes the track at the path the map
        // would create, then records that path and the downloaded flag.
        File file = new File(service.cacheMap.createFilePath(key));
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(TRACK);
        }
        service.cacheMap.setFilePath(key, file.getPath());
        service.setDownloadFlag(key, true);

        send("com.example.acc.AudioCache.action.DELETE", key);
        waitFor(() -> broadcasts.contains("AudioCache.broadcast.DELETED"));

        assertFalse(file.exists());
        assertFalse(service.isCached(key));
        // After the delete the item is still tracked and is back in READY.
        assertEquals(CacheItem.Status.READY, service.getCacheItem(key).status);
    }

    @Test
    public void mapSurvivesRestart() throws Exception {
        String key = base + "/track.mp3";
        // Three fields are set, saved through a SAVE_CACHE intent with no key and the saver, and
        // then the service is destroyed.
        service.setDownloadFlag(key, true);
        service.setProgress(key, 1234);
        service.setStatus(key, CacheItem.Status.STOPPED);
        send("com.example.acc.AudioCache.action.SAVE_CACHE", null);
        run(AudioCacheSaver.class);
        waitFor(() -> broadcasts.contains("AudioCache.broadcast.SAVED"));
        controller.destroy();

        // Acts like a fresh process: the registry is reset and the queued service intents and
        // recorded broadcasts are dropped, so the next run finds the new loader.
        AudioCacheService.registerCache(CACHE_FILE, null);
        shadowOf(app).clearStartedServices();
        broadcasts.clear();
        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = controller.get();
        // an item set before the file is selected is merged into the loaded map
        service.setStatus("other", CacheItem.Status.QUEUED);
        service.selectCache(CACHE_FILE);
        run(AudioCacheLoader.class);
        waitFor(() -> broadcasts.contains("AudioCache.broadcast.LOADED"));

        assertTrue(service.isTracked("other"));
        CacheItem item = service.getCacheItem(key);
        assertEquals(CacheItem.Status.STOPPED, item.status);
        assertTrue(item.downloaded);
        assertEquals(1234, item.progress);
    }

    @Test
    public void htmlPageIsNotCached() throws Exception {
        String key = base + "/page.html";
        send("com.example.acc.AudioCache.action.DOWNLOAD", key);
        run(FileDownloader.class);

        // Completion is seen through the ERROR status, not through a broadcast.
        waitFor(() -> service.getCacheItem(key).status == CacheItem.Status.ERROR);
        assertFalse(service.isCached(key));
        assertFalse(new File(service.getFilePath(key)).exists());
    }

    @Test
    public void nothingIsQueuedWithoutStorage() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        String key = base + "/track.mp3";
        send("com.example.acc.AudioCache.action.DOWNLOAD", key);

        assertFalse(service.isTracked(key));
        // No helper service was started at all.
        assertEquals(null, shadowOf(app).getNextStartedService());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void anotherFileCanBeLoadedAgain() throws Exception {
        // Writes an empty map to other.dat so that loading it succeeds.
        new AudioCacheMap(null).save(app, "other.dat");
        Intent load = new Intent("com.example.acc.AudioCache.action.LOAD_CACHE", null, app, AudioCacheService.class);
        load.putExtra("com.example.acc.extra.FILENAME", "other.dat");
        // A second load of the same file must still produce the loader's LOADED broadcast.
        for (int i = 0; i < 2; i++) {
            broadcasts.clear();
            controller.withIntent(load).startCommand(0, 1);
            run(AudioCacheLoader.class);
            waitFor(() -> broadcasts.contains("AudioCacheLoader.broadcast.LOADED"));
        }
    }

    @Test
    public void preloadedFileIsMergedAndDeleted() throws Exception {
        String key = base + "/track.mp3";
        // Saves an old map whose entry for key has a path and the downloaded flag, while the
        // current map holds a PAUSED status for the same key plus a second key.
        AudioCacheMap old = new AudioCacheMap(null);
        old.setFilePath(key, "/cache/old.mp3");
        old.setDownloadFlag(key, true);
        old.save(app, "old.dat");
        service.setStatus(key, CacheItem.Status.PAUSED);
        service.setStatus("other", CacheItem.Status.QUEUED);

        service.preloadCache("old.dat");
        run(AudioCacheLoader.class);
        // The merge is seen as finished when the old file has been deleted.
        waitFor(() -> !app.getFileStreamPath("old.dat").exists());

        // the current map's items win; a download only the preloaded map knows of is kept
        CacheItem item = service.getCacheItem(key);
        assertEquals(CacheItem.Status.PAUSED, item.status);
        assertTrue(item.downloaded);
        assertEquals("/cache/old.mp3", item.fileName);
        assertTrue(service.isTracked("other"));
        assertEquals(null, AudioCacheService.findCache("old.dat"));
    }
}
