/*
 * Tests the lookup tasks on their own: MetadataLoader reads a stream host's status page, while
 * AssetInfoLoader and RemoteInfoLoader read tags through MediaMetadataRetriever. A local
 * HttpServer returns one fixed page for any path and records the paths asked for; Robolectric's
 * ShadowMediaMetadataRetriever is primed with tags or an exception for each data source. finish
 * waits for a task's background work, then drains the main looper so its callback runs. The
 * callbacks append to events and store their value in delivered, which finish returns, so each
 * test checks both the call order and the delivered object.
 */
package com.galrino.acc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/** The lookup classes' own rules; the screens' track-info jobs are tested through the screens. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    /**
     * Kept in a field so stopServer runs even when a test fails; it stays null in tests that serve
     * nothing.
     */
    private HttpServer server;
    /**
     * Records request paths in order, showing which page the loader fetched rather than the URL it
     * was given.
     */
    private final List<String> requested = new ArrayList<>();
    private final List<String> events = new ArrayList<>();
    /**
     * Holds the last value any callback delivered; a callback that delivers null overwrites an
     * earlier result, as the last test relies on.
     */
    private final Object[] delivered = new Object[1];

    @After
    public void stopServer() {
        if (server != null) {
            server.stop(0);
        }
    }

    /** Serves the given page at every path and returns the server's base URL. */
    private String serve(final String page) throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // HttpServer picks the longest matching context, and "/" matches every path, so any page
        // the loader asks for gets this body.
        server.createContext("/", exchange -> {
            requested.add(exchange.getRequestURI().getPath());
            byte[] body = page.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private LoadResult load(String streamUrl) throws Exception {
        MetadataLoader loader = new MetadataLoader(new MetadataLoader.ResultListener() {
            @Override
            public void onResult(LoadResult result) {
                events.add("result");
                delivered[0] = result;
            }

            @Override
            public void onError(String url, int code) {
                events.add("error " + code + " " + url);
            }
        });
        // The returned value is whatever onResult stored, so a result only reaches the test
        // through the listener.
        return finish(loader.execute(streamUrl));
    }

    @SuppressWarnings("unchecked")
    private <T> T finish(AsyncTask<?, ?, ?> task) throws Exception {
        // get() blocks until the background work ends and rethrows its failure wrapped in
        // ExecutionException; the post-execute callback is still queued on the main looper.
        task.get();
        shadowOf(Looper.getMainLooper()).idle();
        // The cast is unchecked, so a wrong T shows up as a ClassCastException at the caller's
        // assignment.
        return (T) delivered[0];
    }

    @Test
    public void statusPageOfTheStreamsHostIsParsed() throws Exception {
        // The body holds six numbers and then a title that itself contains a comma and an entity;
        // the expected result shows that everything after the sixth comma is the title, with the
        // entity decoded.
        String base = serve("<HTML><meta http-equiv=\"Pragma\" content=\"no-cache\"></head><body>"
                + "12,1,40,100,25,128,Tom &amp; Jerry - Cat, Mouse</body></html>");

        // The stream URL's path is ;stream.mp3, yet the server sees /7.html, so the loader asks
        // for that page on the same host and port.
        LoadResult result = load(base + "/;stream.mp3");

        assertEquals(List.of("/7.html"), requested);
        assertEquals(List.of("result"), events);
        // In page order the values are 12 current, 1 status, 40 peak, 100 max, 25 unique and 128
        // bitrate listeners.
        assertEquals(12, result.currentListeners);
        assertEquals(1, result.streamStatus);
        assertEquals(40, result.peakListeners);
        assertEquals(100, result.maxListeners);
        assertEquals(25, result.uniqueListeners);
        assertEquals(128, result.bitrate);
        assertEquals("Tom & Jerry - Cat, Mouse", result.getSongTitle());
    }

    @Test
    public void pageWithoutSevenValuesIsErrorMinus3ThenEmptyResult() throws Exception {
        // Only five values here, so parsing must fail.
        String url = serve("<html><body>12,1,40,128,Song</body></html>") + "/";

        // assertSame works because empty() hands back one shared instance.
        assertSame(LoadResult.empty(), load(url));
        // The error comes first, with code -3 and the URL exactly as given, and onResult still
        // follows with the empty result.
        assertEquals(List.of("error -3 " + url, "result"), events);
    }

    @Test
    public void refusedConnectionIsErrorMinus1ThenEmptyResult() throws Exception {
        int port;
        // The socket binds an OS-chosen port and is closed when the try ends, so nothing should be
        // listening when the loader connects, giving code -1.
        try (ServerSocket socket = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"))) {
            port = socket.getLocalPort();
        }
        String url = "http://127.0.0.1:" + port + "/stream";

        assertSame(LoadResult.empty(), load(url));
        assertEquals(List.of("error -1 " + url, "result"), events);
        // The empty result's title is an empty string, not null.
        assertEquals("", LoadResult.empty().getSongTitle());
    }

    /**
     * Shared by both tag tests; it records each call and stores the TrackInfo, or null, for finish
     * to return.
     */
    private final TrackInfoCallback callback = info -> {
        events.add("info");
        delivered[0] = info;
    };

    @Test
    public void assetTagsAreReadThroughItsFileDescriptor() throws Exception {
        File file = File.createTempFile("track", ".mp3");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[64]);
        }
        // The descriptor covers 32 bytes starting at offset 16 of the 64-byte file.
        AssetFileDescriptor asset = new AssetFileDescriptor(
                ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 16, 32);
        // The shadow keys metadata by data source, so these tags are found only if the loader
        // passes the asset's descriptor together with its start offset and length.
        DataSource source = DataSource.toDataSource(asset.getFileDescriptor(), 16, 32);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Song");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");

        TrackInfo info = finish(new AssetInfoLoader(callback).execute(asset));

        assertEquals(List.of("info"), events);
        assertEquals("Song", info.title);
        assertEquals("Band", info.artist);
        assertEquals("Album", info.album);
        assertEquals("1999", info.year);
    }

    @Test
    public void remoteTagsAreReadByUrlAndAnUnreadableFileGivesNull() throws Exception {
        String url = "http://127.0.0.1/song.mp3";
        // Only the artist is primed, so title must come back null rather than a filled-in default.
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");
        // Makes setDataSource throw for this URL, standing for a file that cannot be read.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("http://127.0.0.1/bad.mp3"),
                new IllegalArgumentException("unreadable"));

        TrackInfo info = finish(new RemoteInfoLoader(callback).execute(url));
        assertEquals("Band", info.artist);
        assertNull(info.title);

        // The loader must catch the failure and still call back with null; events then shows two
        // calls.
        assertNull(finish(new RemoteInfoLoader(callback).execute("http://127.0.0.1/bad.mp3")));
        assertEquals(List.of("info", "info"), events);
    }
}
