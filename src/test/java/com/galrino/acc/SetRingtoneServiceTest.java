package com.galrino.acc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

    private static final String PREFIX = "com.galrino.acc.SetRingtoneService.";

    private Context context;
    private final List<String> actions = new ArrayList<>();

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // Registered as the screens register their SetRingtoneReceiver.
        IntentFilter filter = new IntentFilter(PREFIX + "RINGTONE_SET");
        filter.addAction(PREFIX + "ERROR");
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
        Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private ShadowContentResolver resolver() {
        return shadowOf(context.getContentResolver());
    }

    private static byte[] read(InputStream in) throws Exception {
        try (InputStream s = in) {
            return s.readAllBytes();
        }
    }

    @Test
    public void assetBecomesDefaultForEachSoundType() throws Exception {
        // The app ships no asset, so one of the framework's assets stands in for a track in a
        // playlist folder.
        AudioItem item = new AudioItem("Tone", null, "README.md", AudioItem.TrackType.ASSET);
        byte[] asset = read(context.getAssets().open("geoid_map/README.md"));
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        String[] folders = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
        String[] flags = {MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION, MediaStore.Audio.AudioColumns.IS_ALARM};

        for (int i = 0; i < types.length; i++) {
            resolver().setNextDatabaseIdForInserts(100 + i);
            setSound(item, "geoid_map", types[i]);

            List<ShadowContentResolver.InsertStatement> inserts = resolver().getInsertStatements();
            ShadowContentResolver.InsertStatement insert = inserts.get(inserts.size() - 1);
            ContentValues values = insert.getContentValues();
            File file = new File(Environment.getExternalStoragePublicDirectory(folders[i]), "README.md");
            assertEquals(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, insert.getUri());
            assertEquals(file.getAbsolutePath(), values.getAsString(MediaStore.MediaColumns.DATA));
            assertEquals("Tone", values.getAsString(MediaStore.MediaColumns.TITLE));
            for (int j = 0; j < flags.length; j++) {
                assertEquals(flags[j], i == j, values.getAsBoolean(flags[j]));
            }
            assertArrayEquals(asset, Files.readAllBytes(file.toPath()));

            assertEquals(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, 100 + i),
                    RingtoneManager.getActualDefaultRingtoneUri(context, types[i]));
            assertEquals(PREFIX + "RINGTONE_SET", actions.get(i));
        }
    }

    @Test
    public void remoteFileIsDownloadedAndSet() throws Exception {
        byte[] body = "remote tone bytes".getBytes("UTF-8");
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/tones/chime.mp3", exchange -> {
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/tones/chime.mp3";
            setSound(new AudioItem("Chime", null, url, AudioItem.TrackType.REMOTE_FILE), "", RingtoneManager.TYPE_NOTIFICATION);
        } finally {
            server.stop(0);
        }

        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_NOTIFICATIONS), "chime.mp3");
        assertArrayEquals(body, Files.readAllBytes(file.toPath()));
        assertEquals(PREFIX + "RINGTONE_SET", actions.get(0));
        assertEquals(file.getAbsolutePath(), resolver().getInsertStatements().get(0).getContentValues().getAsString(MediaStore.MediaColumns.DATA));
    }

    @Test
    public void missingAssetGivesErrorAndLeavesDefault() {
        setSound(new AudioItem("Gone", null, "missing.mp3", AudioItem.TrackType.ASSET), null, RingtoneManager.TYPE_ALARM);

        assertEquals(List.of(PREFIX + "ERROR"), actions);
        assertEquals(0, resolver().getInsertStatements().size());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_ALARM));
    }
}
