/*
 * Downloads files one request at a time on the IntentService worker thread and reports each step
 * by local broadcast, each broadcast carrying the request's own extras. A CANCEL is recorded in
 * cancelTimes on the main thread the moment it arrives, and the worker checks that map before
 * connecting and between reads, so it can stop a running download as well as queued ones. Data
 * goes to a ".part" file that is renamed over the target only once complete, and the part file is
 * deleted on cancel or error.
 */
package com.galrino.acc;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH, one request after the other, and broadcasts DOWNLOADING,
 * PROGRESS, then DOWNLOADED, CANCELLED or ERROR, each with the extras of the request. The file is
 * written beside TO_PATH and takes its place only when complete. The CANCEL action, handled as
 * soon as it arrives, cancels the downloads of FROM_URI requested up to its TIMESTAMP, running or
 * still queued.
 */
public class FileDownloader extends IntentService
{
    /**
     * Bytes downloaded between two PROGRESS broadcasts, at least.
     */
    private static final int PROGRESS_STEP = 16 * 1024;

    //the TIMESTAMP of the latest CANCEL, by FROM_URI
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

    public FileDownloader()
    {
        // The name is given to the IntentService worker thread.
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // onStartCommand runs on the main thread before the intent is queued, so the cancel time
        // is recorded even while the worker is busy with the download it cancels.
        if (intent != null
                && "com.example.acc.FileDownloader.action.CANCEL".equals(intent.getAction()))
        {
            String key = intent.getStringExtra("com.example.acc.extra.FROM_URI");

            if (key != null)
            {
                // Without a TIMESTAMP the cancel time is Long.MAX_VALUE, which cancels every
                // request for that URI for the rest of this instance; a later CANCEL for the same
                // URI overwrites the time.
                cancelTimes.put(key, intent.getLongExtra("com.example.acc.extra.TIMESTAMP", Long.MAX_VALUE));
            }
        }

        // The cancel is queued as well, so the service stops only after it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if ("com.example.acc.FileDownloader.action.CANCEL".equals(intent.getAction()))
        {
            return;
        }

        String fromUri = intent.getStringExtra("com.example.acc.extra.FROM_URI");
        File target = new File(intent.getStringExtra("com.example.acc.extra.TO_PATH"));
        // For example, TO_PATH "/cache/a.mp3" is written as "/cache/a.mp3.part".
        File part = new File(target.getPath() + ".part");
        // A request without a TIMESTAMP reads 0, so any recorded cancel for its URI with a time of
        // 0 or more stops it.
        long timestamp = intent.getLongExtra("com.example.acc.extra.TIMESTAMP", 0);

        // Checked before connecting, so a queued request cancelled while waiting opens no
        // connection.
        if (isCancelled(fromUri, timestamp))
        {
            send("com.example.acc.FileDownloader.broadcast.CANCELLED", intent);
            return;
        }

        send("com.example.acc.FileDownloader.broadcast.DOWNLOADING", intent);

        HttpURLConnection connection = null;

        try
        {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();

            String accept = intent.getStringExtra("com.example.acc.extra.ACCEPT_HEADER");
            if (accept != null)
            {
                connection.setRequestProperty("Accept", accept);
            }

            int code = connection.getResponseCode();
            // Integer division keeps any 2xx code, so 200 and 206 pass while 304 and 404 are
            // reported as errors.
            if (code / 100 != 2)
            {
                sendError(intent, fromUri + ": HTTP " + code);
                return;
            }

            String contentType = connection.getContentType();
            // Parameters are cut off and case folded, so "Audio/MPEG; charset=x" is compared as
            // "audio/mpeg"; a missing header becomes "".
            String mimeType = contentType != null ? contentType.split(";")[0].trim().toLowerCase() : "";
            ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.example.acc.extra.UNACCEPTABLE_MIME_TYPES");
            if (unacceptable != null
                    && unacceptable.contains(mimeType))
            {
                sendError(intent, fromUri + ": " + mimeType);
                return;
            }

            // -1 when the server sends no length; sendProgress then leaves TOTAL_BYTES out.
            long total = connection.getContentLengthLong();
            long done = 0;
            long reported = 0;
            boolean cancelled = false;

            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(part);

            try
            {
                byte[] buffer = new byte[8192];
                int count;

                while ((count = in.read(buffer)) != -1)
                {
                    // Checked after each read, so the chunk just read when a cancel is seen is
                    // discarded and never written.
                    if (isCancelled(fromUri, timestamp))
                    {
                        cancelled = true;
                        break;
                    }

                    out.write(buffer, 0, count);
                    done += count;

                    // With 8192-byte reads and a 16384-byte step, progress goes out every second
                    // full read; shorter reads simply take longer to reach the step.
                    if (done - reported >= PROGRESS_STEP)
                    {
                        sendProgress(intent, done, total);
                        reported = done;
                    }
                }
            }
            finally
            {
                // Both streams are closed even when a read or write throws, before the catch below
                // deletes the part file.
                out.close();
                in.close();
            }

            if (cancelled)
            {
                part.delete();
                send("com.example.acc.FileDownloader.broadcast.CANCELLED", intent);
                return;
            }

            // Reports the remainder the step left out, so the last PROGRESS always shows the full
            // byte count.
            if (done > reported)
            {
                sendProgress(intent, done, total);
            }

            if (target.exists())
            {
                // The old target is removed first because File.renameTo may fail when its
                // destination exists.
                target.delete();
            }

            if (!part.renameTo(target))
            {
                throw new IOException("Unable to write " + target);
            }

            send("com.example.acc.FileDownloader.broadcast.DOWNLOADED", intent);
        }
        catch (IOException e)
        {
            // Any I/O error, including a failed rename, removes the part file and reports the
            // error text; a target from an earlier download is only deleted once the new file is
            // complete.
            part.delete();
            sendError(intent, e.toString());
        }
        finally
        {
            if (connection != null)
            {
                // Disconnect runs on every path out of the try, including the early returns for a
                // bad status or MIME type.
                connection.disconnect();
            }
        }
    }

    private boolean isCancelled(String fromUri, long timestamp)
    {
        Long cancelTime = cancelTimes.get(fromUri);

        // For example, a cancel at 200 stops requests stamped 150 or 200 but not one stamped 250,
        // so a new request made after the cancel still runs.
        return cancelTime != null
                && cancelTime >= timestamp;
    }

    private void sendProgress(Intent request, long done, long total)
    {
        Intent i = broadcast("com.example.acc.FileDownloader.broadcast.PROGRESS", request);
        i.putExtra("com.example.acc.extra.PROGRESS_BYTES", done);

        if (total >= 0)
        {
            // Receivers must handle a PROGRESS without TOTAL_BYTES when the length is unknown.
            i.putExtra("com.example.acc.extra.TOTAL_BYTES", total);
        }

        LocalBroadcastManager.getInstance(this).sendBroadcast(i);
    }

    private void sendError(Intent request, String message)
    {
        Intent i = broadcast("com.example.acc.FileDownloader.broadcast.ERROR", request);
        i.putExtra("com.example.acc.extra.ERROR_MESSAGE", message);

        LocalBroadcastManager.getInstance(this).sendBroadcast(i);
    }

    private void send(String action, Intent request)
    {
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast(action, request));
    }

    private static Intent broadcast(String action, Intent request)
    {
        Intent i = new Intent(action);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        // Copying all request extras lets each receiver match a broadcast to its request by
        // FROM_URI, TO_PATH or TIMESTAMP.
        i.putExtras(request);

        return i;
    }
}
