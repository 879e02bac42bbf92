/*
 * Runs SetRingtoneService directly under Robolectric with the same extras the screens send, then
 * checks the MediaStore entry that RingtoneManager reports as default and the local broadcast the
 * service sends back. setUp registers a LocalBroadcastManager receiver that records each broadcast
 * action, in order, into actions. setSound creates the service, runs its work synchronously and
 * then drains the main looper, so every assertion sees the finished state and the delivered
 * broadcast. The tests cover an asset for each of the three sound types, a file downloaded from a
 * local HTTP server, and a missing asset that must yield an error and no entry.
 */
package com.galrino.acc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

    /**
     * Every extra key and broadcast action is built from this prefix; a mismatch with the service
     * leaves the extras unread and the receiver silent.
     */
    private static final String PREFIX = "com.galrino.acc.SetRingtoneService.";
    /**
     * The order matches the types and directories arrays in the asset test, so the index passed as
     * flag in assertDefault names the one column that must be 1.
     */
    private static final String[] FLAGS = {MediaStore.Audio.AudioColumns.IS_RINGTONE,
            MediaStore.Audio.AudioColumns.IS_NOTIFICATION, MediaStore.Audio.AudioColumns.IS_ALARM};

    private Context context;
    /**
     * JUnit makes a new test instance per test method, so this list starts empty in each test and
     * actions.get(i) is the i-th broadcast of that test.
     */
    private final List<String> actions = new ArrayList<>();

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // Registered as the screens register their SetRingtoneReceiver.
        IntentFilter filter = new IntentFilter(PREFIX + "RINGTONE_SET");
        filter.addAction(PREFIX + "ERROR");
        // A broadcast with no categories matches this filter either way; adding the default
        // category lets it still match if the service's intent carries that category.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                actions.add(intent.getAction());
            }
        }, filter);
    }

    /** Runs the service on the intent the screens send, then delivers its broadcast. */
    private void setSound(AudioItem item, String folder, int type) {
        Intent intent = new Intent(context, SetRingtoneService.class);
        intent.putExtra(PREFIX + "AUDIO_ITEM", item);
        intent.putExtra(PREFIX + "AUDIO_FOLDER", folder);
        intent.putExtra(PREFIX + "RINGTONE_TYPE", type);
        // create() runs onCreate only; calling onHandleIntent directly does the work on the test
        // thread, so it has finished when this returns.
        Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
        // LocalBroadcastManager hands broadcasts to a main-looper handler, so without idling here
        // the receiver has not run and actions is still empty.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static byte[] read(InputStream in) throws Exception {
        try (InputStream s = in) {
            return s.readAllBytes();
        }
    }

    /** Checks the MediaStore entry set as default for the type: file, flags, title and bytes. */
    private void assertDefault(int type, String directory, String name, int flag, String title, byte[] bytes) throws Exception {
        // For a type the service never set this is null, and the query below would then fail.
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(context, type);
        try (Cursor c = context.getContentResolver().query(uri, null, null, null, null)) {
            // False when the default URI points at no row, such as an entry that was never
            // inserted or was removed.
            assertTrue(c.moveToFirst());
            // MediaStore may add a suffix to the name to keep it unique within the shared folder.
            File file = new File(c.getString(c.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA)));
            assertEquals(directory, file.getParentFile().getName());
            assertTrue(file.getName(), file.getName().startsWith(name));
            assertEquals(title, c.getString(c.getColumnIndexOrThrow(MediaStore.MediaColumns.TITLE)));
            for (int j = 0; j < FLAGS.length; j++) {
                // For flag 1 (notification) this expects IS_RINGTONE 0, IS_NOTIFICATION 1 and
                // IS_ALARM 0; the column name is the failure message.
                assertEquals(FLAGS[j], j == flag ? 1 : 0, c.getInt(c.getColumnIndexOrThrow(FLAGS[j])));
            }
        }
        // Reading back through the content URI proves the file bytes were copied, not just a row
        // inserted.
        assertArrayEquals(bytes, read(context.getContentResolver().openInputStream(uri)));
    }

    @Test
    public void assetBecomesDefaultForEachSoundType() throws Exception {
        AudioItem item = new AudioItem("Tone", null, "tone.wav", AudioItem.TrackType.ASSET);
        // The expected bytes come straight from the test assets, from the path the service should
        // build from folder and name.
        byte[] asset = read(context.getAssets().open("audio/tone.wav"));
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        String[] directories = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};

        // Each pass must add exactly one broadcast; i also picks the directory and flag, for
        // example i = 2 gives TYPE_ALARM, DIRECTORY_ALARMS and IS_ALARM.
        for (int i = 0; i < types.length; i++) {
            // The playlist folder is put before the asset path.
            setSound(item, "audio", types[i]);

            assertDefault(types[i], directories[i], "tone", i, "Tone", asset);
            assertEquals(PREFIX + "RINGTONE_SET", actions.get(i));
        }
    }

    @Test
    public void remoteFileIsDownloadedAndSet() throws Exception {
        byte[] body = "remote tone bytes".getBytes("UTF-8");
        // Port 0 lets the OS pick a free port, read back below; backlog 0 means the system
        // default.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/audio/song.mp3", exchange -> {
            // No audio type in the response: the name's is taken.
            exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
            // A fixed length of 17 bytes is sent, the size of the UTF-8 body.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/audio/song.mp3";
            setSound(new AudioItem("Song", null, url, AudioItem.TrackType.REMOTE_FILE), "", RingtoneManager.TYPE_NOTIFICATION);
        } finally {
            // setSound is synchronous, so the download is complete before the server stops.
            server.stop(0);
        }

        assertEquals(List.of(PREFIX + "RINGTONE_SET"), actions);
        // Index 1 is IS_NOTIFICATION; the file name must start with song, while the title comes
        // from the item.
        assertDefault(RingtoneManager.TYPE_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS, "song", 1, "Song", body);
    }

    @Test
    public void missingAssetGivesErrorAndLeavesDefault() {
        // No asset exists at this path, so opening it fails inside the service.
        setSound(new AudioItem("Gone", null, "audio/missing.wav", AudioItem.TrackType.ASSET), null, RingtoneManager.TYPE_ALARM);

        assertEquals(List.of(PREFIX + "ERROR"), actions);
        // Robolectric starts with no default alarm, so null shows the failure changed nothing.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_ALARM));
        // Querying the whole external audio table with count 0 shows no partial row was left
        // behind.
        try (Cursor c = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, null, null, null)) {
            assertEquals(0, c.getCount());
        }
    }
}
