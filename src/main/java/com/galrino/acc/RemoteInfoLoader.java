/*
 * Runs one tag lookup off the main thread: execute with the URL, doInBackground reads the tags
 * into a TrackInfo or null on failure, and onPostExecute hands that result to the callback.
 */
package com.galrino.acc;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a remote audio file by its URL. The callback gets the TrackInfo on the main
 * thread, or null when the file cannot be read.
 */
final class RemoteInfoLoader extends AsyncTask<String, Void, TrackInfo> implements TrackInfoTask {
    private final TrackInfoCallback callback;

    RemoteInfoLoader(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(String... urls) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The overload with a header map takes a network URI, and the empty map adds no
            // headers; only the first URL passed to execute is read.
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            return new TrackInfo(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo trackInfo) {
        callback.onTrackInfo(trackInfo);
    }
}
