/*
 * Reads an asset's tags off the main thread. doInBackground points a MediaMetadataRetriever at the
 * asset's byte range and builds a TrackInfo from it, then onPostExecute hands the result to the
 * callback on the main thread.
 */
package com.galrino.acc;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Reads the tags of an asset through its AssetFileDescriptor, which it closes. The callback gets
 * the TrackInfo on the main thread, or null when the asset cannot be read.
 */
final class AssetInfoLoader extends AsyncTask<AssetFileDescriptor, Void, TrackInfo> implements TrackInfoTask {
    private final TrackInfoCallback callback;

    AssetInfoLoader(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... descriptors) {
        // Only the first descriptor is read, so execute must be given at least one.
        AssetFileDescriptor descriptor = descriptors[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Offset and length select the asset's bytes inside the larger file that the
            // descriptor refers to.
            retriever.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(),
                    descriptor.getLength());
            return new TrackInfo(retriever);
        } catch (RuntimeException e) {
            // Unreadable or unsupported data surfaces as a runtime exception, which becomes a null
            // result.
            return null;
        } finally {
            try {
                // Runs on both the success and the failure path, releasing the retriever and then
                // closing the descriptor that was handed in.
                retriever.release();
                descriptor.close();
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
